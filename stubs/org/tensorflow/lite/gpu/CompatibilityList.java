/*
 * Stand-in for TensorFlow Lite's GPU delegate support check: there is no GPU delegate here.
 */
package org.tensorflow.lite.gpu;

public class CompatibilityList {

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }
}
