/*
 * Stand-in for AndroidX data binding's base binding class (the data binding runtime is not served
 * here): the type a binding mapper answers with.
 */
package androidx.databinding;

public abstract class ViewDataBinding {
}
