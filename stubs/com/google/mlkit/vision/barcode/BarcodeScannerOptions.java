/*
 * Stand-in for ML Kit's barcode scanner options: the scanner reads every format ML Kit knows.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    private BarcodeScannerOptions() {
    }

    public static class Builder {

        /** ZXing reports only the codes it decodes, so there are no undecoded candidates to add. */
        public Builder enableAllPotentialBarcodes() {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
