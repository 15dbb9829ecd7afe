/*
 * Holds one ML Kit barcode scanner client per process, created when the object is first accessed.
 * Every caller that reads barcodeScanner therefore shares the same client and options.
 */
package com.valdetra.datacapture.barinternal

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.ArrayList
import org.opencv.core.Mat
import org.opencv.objdetect.QRCodeDetector

object BarcodeScannerHolder {

    val barcodeScanner: BarcodeScanner

    private val barcodeResultList: MutableList<Barcode> = ArrayList()
    private val barcode2DList: ArrayList<Barcode> = ArrayList()
    private val barcodeList: ArrayList<Barcode> = ArrayList()
    private val sourceMat = Mat()
    private val qrCodeDetector: QRCodeDetector = QRCodeDetector()

    init {
        val barcodeScannerOptions = BarcodeScannerOptions.Builder()
            .enableAllPotentialBarcodes()
            .build()

        // enableAllPotentialBarcodes asks ML Kit to also report barcodes it found but could not
        // fully decode.
        barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)

    }

}
