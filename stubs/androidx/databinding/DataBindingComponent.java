/*
 * Stand-in for AndroidX data binding's component type (the data binding runtime is not served
 * here): what a binding mapper is handed when it builds bindings.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
