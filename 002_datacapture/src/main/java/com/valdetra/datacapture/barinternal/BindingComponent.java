package com.valdetra.datacapture.barinternal;

/**
 * Component passed to the data binding mapper.
 */
public interface BindingComponent {
}
