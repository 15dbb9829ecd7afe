/*
 * Reports one scan outcome as three analytics events: a general "BARCODE" event, an event named
 * after the subscriber's analytics id, and a "VERSION" event. Each one carries the caller's total
 * string. The scan attempt supplies the barcode type, and its long-distance and low-light flags
 * add keys only when true.
 */
package com.valdetra.datacapture.barinternal

import com.microsoft.appcenter.analytics.Analytics
import com.valdetra.datacapture.barinternal.BarcodeAnalyzer.ScanAttempt

internal class AnalyticsReportJob(
    private val scanner: BarcodeAnalyzer,
    private val total: String,
    private val conditions: ScanAttempt
) {

    internal fun run() {
        // If the subscription response or its result is null, the method returns before any of the
        // three events is sent.
        val result = scanner.subscriptionResponse?.result ?: return
         val properties = HashMap<String, String?>()
         properties["USERS"] = result.analyticsId
         // Every value is "TOTAL " followed by total, so a total of "5" is stored as "TOTAL 5".
         properties["OVERALL RESULT"] = "TOTAL $total"
         properties["TYPE OF CODE"] = conditions.barcodeType

         if (conditions.longDistance) {
             properties["LONG DISTANCE"] = "TOTAL $total"
         }
         if (conditions.lowLight) {
             properties["LOW LIGHT"] = "TOTAL $total"
         }
         Analytics.trackEvent("BARCODE", properties)

        val reportAble = HashMap<String, String?>()
        reportAble["BARCODE"] = "Total Scan Performed"
        reportAble["BARCODE TYPE"] = conditions.barcodeType
        // A "qr_code" type is filed under the 2D key and every other type under the 1D key.
        if (conditions.barcodeType == "qr_code") {
            reportAble["BARCODE 2D CODE RESULT"] = "TOTAL $total"
        } else {
            reportAble["BARCODE 1D CODE RESULT"] = "TOTAL $total"
        }
        reportAble["BARCODE RESULT"] = "TOTAL $total"
        if (conditions.longDistance) {
            reportAble["LONG DISTANCE"] = "TOTAL $total"
        }
        if (conditions.lowLight) {
            reportAble["LOW LIGHT"] = "TOTAL $total"
        }
        reportAble["2.0.0 BARCODE"] = "TOTAL $total"
        // The event name is the analytics id itself, so each subscriber's counts are kept under an
        // event of its own.
        Analytics.trackEvent(result.analyticsId,reportAble)

        // Version List
       val versionList = HashMap<String, String>()
       versionList["2.0.0 BARCODE"] = "TOTAL $total"
       Analytics.trackEvent("VERSION", versionList)
    }
}
