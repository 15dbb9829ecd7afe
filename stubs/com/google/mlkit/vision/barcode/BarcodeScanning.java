/*
 * Stand-in for ML Kit's barcode scanner factory.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    /**
     * The options are ignored here, whereas ML Kit's limit the formats read.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner();
    }
}
