/*
 * Builds a camera screen as a FrameLayout that stacks a camera preview, an overlay, a centered
 * message and a small bottom-right label, with each later child drawn over the earlier ones. The
 * message starts hidden. setExpiredVisibility later shows it with new text or hides it, and posts
 * that change to the UI thread. Callers reach the preview and the overlay through the getters to
 * attach a camera stream and drawing.
 */
package com.valdetra.datacapture.sfdocument;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.valdetra.ui.ViewFinderView;
import com.valdetra.ui.ar.ArOverlayView;

public class SFCameraView extends FrameLayout {

    private PreviewView previewView;
    private ViewFinderView viewFinderView;
    private ArOverlayView arOverlayView;
    private TextView textView;
    private TextView copyright;


    public SFCameraView(Context context) {
        this(context, null);
    }

    public SFCameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        previewView = new PreviewView(context, attributeSet);
        viewFinderView = new ViewFinderView(context, attributeSet);
        arOverlayView = new ArOverlayView(context, attributeSet);
        //Expired Message
        textView = new TextView(context, attributeSet);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setPadding(20, 0, 20, 0);
        textView.setTextColor(Color.parseColor("#C0C0C0"));
        textView.setText("The Valdetra SDK licence validation failed. Your licence key has expired!");

        //Copyright
        copyright = new TextView(context, attributeSet);
        copyright.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
        copyright.setTextSize(10);
        copyright.setTextColor(Color.parseColor("#FFFFFF"));
        copyright.setPadding(0, 0, 20, 20);
        copyright.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        copyright.setText("VALDETRA");

        // This one params object goes to all four children, so each fills the frame and is
        // centered. Drawing order then comes only from the order of addView: preview at the
        // bottom, then overlay, message and label.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(previewView, params);
        addView(arOverlayView, params);
        addView(textView, params);
        addView(copyright, params);
        // The message is set to GONE after it is added, so it takes no space and is not drawn
        // until setExpiredVisibility(true, ...) is called.
        textView.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);


    }

    public SFCameraView(Context context, AttributeSet attributeSet, int defStyle) {
        // The defStyle argument is ignored; the view is built as with two arguments.
        this(context, attributeSet);
    }

    /**
     * The view's context must be an Activity, because it is cast to one to reach runOnUiThread. A
     * null isVisible throws when it is unboxed. The change runs at once when called on the UI
     * thread and is queued otherwise, so a camera or analysis thread may call this. When hiding,
     * the previous text is kept.
     */
    public void setExpiredVisibility(Boolean isVisible, String message){
        ((Activity)textView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible){
                    textView.setText(message);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        });
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public ArOverlayView getArOverlayView() {
        return arOverlayView;
    }
}
