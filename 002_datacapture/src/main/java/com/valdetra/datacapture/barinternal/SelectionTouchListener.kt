/*
 * In one-of-many mode, a finger-down on the preview toggles the selection of the decoded barcode
 * under the touch point. The listener hit-tests the AR objects' bounding boxes, then removes an
 * already-selected result or beeps and adds a new one. It reports that change and then the whole
 * selection to the scan callback.
 */
package com.valdetra.datacapture.barinternal

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.valdetra.datacapture.model.OneOFManyCodesScanResults

internal class SelectionTouchListener(
    private val barcodeAnalyzer: BarcodeAnalyzer
) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            if (barcodeAnalyzer.oneOfMany) {
                val x = event.x
                val y = event.y
                var result: OneOFManyCodesScanResults? = null
                // When boxes overlap, the first AR object in list order whose box contains the
                // point is chosen.
                val index = barcodeAnalyzer.arObjects.indexOfFirst { arObject->
                    arObject.boundingBox.contains(x,y)
                }
                if (index >= 0) {
                    result = barcodeAnalyzer.arObjects[index].decodedResult
                }
                if (result != null) {
                    //To handle one of many result here
                    val oneOfManyResults = barcodeAnalyzer.oneOfManyResults
                    // Membership uses the list's equality check, so a second tap on the same code
                    // removes it.
                    if (oneOfManyResults.contains(result)) {
                        oneOfManyResults.remove(result)
                        barcodeAnalyzer.scanResultCallback?.onOneofManyCodeRemoved(result)
                    } else {
                        barcodeAnalyzer.beepManager?.playBeepSoundAndVibrate()
                        oneOfManyResults.add(result)
                        barcodeAnalyzer.scanResultCallback?.onOneofManyCodeSelected(result)
                    }
                    barcodeAnalyzer.scanResultCallback?.onOneOfManyCodeResult(oneOfManyResults)
                }
            }
        }
        // The event is passed on to the view's own handling, and false is returned when there is
        // no view.
        return v?.onTouchEvent(event) ?: false
    }
}
