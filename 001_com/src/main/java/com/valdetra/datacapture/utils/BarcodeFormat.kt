package com.valdetra.datacapture.utils

/**
 * The symbologies a barcode scan reports.
 */
enum class BarcodeFormat {
    /**
     * Entries added anywhere but the end change the ordinals of later ones.
     */
    QR_CODE,
    EAN_13,
    EAN_8,
    CODE_128,
    CODE_39,
    CODE_93,
    UPC_E,
    CODABAR,
    UPC_A,
    ITF,
    PDF_417,
    DATA_MATRIX,
    AZTEC
}
