package com.valdetra.datacapture.sfcamera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera-capture view: the text view's preview, scan window and expiry message, as its own
 * type so that a camera session is picked for it.
 */
public class SFCameraView extends com.valdetra.datacapture.sftext.SFCameraView {

    public SFCameraView(Context context) {
        super(context);
    }

    /**
     * Needed for the view to be inflated from layout XML.
     */
    public SFCameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
