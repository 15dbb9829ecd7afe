/*
 * Stand-in for OpenCV's Android loader: loads the native library that the desktop OpenCV
 * package (org.openpnp:opencv) ships for this machine, once, before the first Mat is made.
 */
package org.opencv.android;

public final class OpenCVLoader {

    private static boolean loaded;

    private OpenCVLoader() {
    }

    public static synchronized boolean initLocal() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
        // This is never false here, whereas OpenCV's reports a failed load with false.
        return true;
    }
}
