/*
 * Checks the id card, text and barcode camera views, built both from XML attributes and in code.
 * From attributes, the corner colour is read as given, and the text capture percentage comes back
 * as its complement. Each view's flip animation shows its single ImageView card hint, which is
 * hidden again once the main looper has moved on two seconds. setExpiredVisibility shows and hides
 * the expiry message in a direct child TextView. The second test checks that views built without
 * attributes show the message as well.
 */
package com.valdetra.datacapture.core

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.datacapture.R
import com.valdetra.datacapture.ScanTestSupport
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraViewsTest {

    /**
     * Lists direct children only, because the card hint and the message are looked for one level
     * below the view.
     */
    private fun children(view: ViewGroup) = (0 until view.childCount).map { view.getChildAt(it) }

    @Test
    fun idCardAndTextViewsFlipTheCardHintAndShowTheExpiryMessage() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.topLeftCornerColor, "#FF0000")
            .addAttribute(R.attr.textCaptureHeightPercentage, "30")
            .build()
        val idCard = com.valdetra.datacapture.sfidcard.SFCameraView(activity, attributes)
        val text = com.valdetra.datacapture.sftext.SFCameraView(activity, attributes)
        assertEquals(Color.RED, idCard.mTopLeftColor())
        // 30 given in the attributes comes back as 70, that is 100 - 30.
        assertEquals(70, text.textCaptureHeightPercentage())

        for ((view, flip) in listOf(idCard to idCard::doFlipAnimation, text to text::doFlipAnimation)) {
            // single() fails when a view has no ImageView child, or more than one, so the card
            // hint must stay its only image child.
            val card = children(view).filterIsInstance<ImageView>().single()
            flip(activity)
            assertEquals(View.VISIBLE, card.visibility)
            // The main looper is paused under Robolectric; moving it on two seconds runs the
            // delayed hide.
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
            assertEquals(View.GONE, card.visibility)
        }
        for ((view, show) in listOf(idCard to idCard::setExpiredVisibility, text to text::setExpiredVisibility)) {
            show(true, "expired")
            assertTrue(children(view).any { it is TextView && it.visibility == View.VISIBLE && it.text == "expired" })
            // Hiding passes an empty text, so the check accepts either a hidden message view or
            // one that no longer shows the old text.
            show(false, "")
            assertTrue(children(view).none { it is TextView && it.text == "expired" && it.visibility == View.VISIBLE })
        }
    }

    @Test
    fun viewsBuiltInCodeShowTheExpiryMessageToo() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val idCard = com.valdetra.datacapture.sfidcard.SFCameraView(activity)
        // The text view is built here through its three-argument constructor with no attribute
        // set, unlike the id card and barcode views.
        val text = com.valdetra.datacapture.sftext.SFCameraView(activity, null, 0)
        val barcode = com.valdetra.datacapture.sfbarcode.SFCameraView(activity)
        idCard.setExpiredVisibility(true, "expired")
        text.setExpiredVisibility(true, "expired")
        barcode.setExpiredVisibility(true, "expired")
        for (view in listOf(idCard, text, barcode)) {
            assertTrue(children(view).any { it is TextView && it.visibility == View.VISIBLE && it.text == "expired" })
        }
    }
}
