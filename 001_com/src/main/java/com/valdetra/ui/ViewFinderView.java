package com.valdetra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view finder of the document view.
 */
public class ViewFinderView extends View {

    /**
     * Only the inflation constructor exists, so layouts create this view.
     */
    public ViewFinderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
