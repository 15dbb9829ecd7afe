package com.valdetra.datacapture.model

/**
 * What a barcode analyzer produces; the results themselves reach the app as [ScanResultSuccess].
 */
class BarcodeResult
