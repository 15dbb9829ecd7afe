package com.valdetra.datacapture.sftext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The layer of the text view that sits over the preview.
 */
public class OverlayView extends View {

    /**
     * With only this constructor, the view is created from layouts.
     */
    public OverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
