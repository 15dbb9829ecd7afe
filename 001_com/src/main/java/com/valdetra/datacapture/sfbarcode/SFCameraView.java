package com.valdetra.datacapture.sfbarcode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The barcode camera view: the document view's preview, AR overlay and expiry message, as its
 * own type so that a barcode session is picked for it.
 */
public class SFCameraView extends com.valdetra.datacapture.sfdocument.SFCameraView {

    public SFCameraView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so it must stay for the view to be declared in XML.
     */
    public SFCameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
