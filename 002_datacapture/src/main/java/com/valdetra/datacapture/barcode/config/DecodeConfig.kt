/*
 * Decode modes handed to BarcodeAnalyzer when a scan session is created.
 */
package com.valdetra.datacapture.barcode.config

enum class DecodeConfig {
    QRCODE,
    BARCODE,
    ANY,BATCH_INVENTORY,ONE_OF_MANY,PIVOT_VIEW
}
