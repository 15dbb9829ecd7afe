/*
 * Builds an ID-card camera screen as a FrameLayout. A camera preview and a SurfaceView share the
 * full frame, and an overlay, a centered flip-card image and a hidden message are stacked above
 * them in that order. The constructor reads a rounded-corner flag and four corner colors from XML
 * attributes once, and the getters expose them. doFlipAnimation plays an animator on the flip
 * image and shows the image only while the animation runs. setExpiredVisibility swaps the message
 * text and its visibility.
 */
package com.valdetra.datacapture.sfidcard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.valdetra.datacapture.R;
import com.valdetra.ui.ar.ArOverlayView;

public class SFCameraView extends FrameLayout {

    //use this SurfaceView OR PreviewView to display the camera stream in the View.
    private SurfaceView surfaceView;
    private PreviewView previewView;
    private ArOverlayView arOverlayView;
    private ImageView img_card_flip;
    private TextView textView;
    /**
     * These initializers repeat the constructor's fallback values. The constructor overwrites each
     * of these five fields from the styled attributes.
     */
    private Boolean isBorderCornersRounded = false;
    private Integer mTopLeftColor = Color.parseColor("#2256DE");
    private Integer mTopRightColor = Color.parseColor("#FF543E");
    private Integer mBottomLeftColor = Color.parseColor("#FFAF4D");
    private Integer mBottomRightColor = Color.parseColor("#3098F1");

    public SFCameraView(Context context) {
        this(context, null);
    }

    public SFCameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        previewView = new PreviewView(context, attributeSet);
        surfaceView = new SurfaceView(context, attributeSet);
        arOverlayView = new ArOverlayView(context, attributeSet);

        //Customization (Color)
        TypedArray a = context.obtainStyledAttributes(attributeSet,R.styleable.SFCameraView);
        isBorderCornersRounded = a.getBoolean(R.styleable.SFCameraView_roundedCorner, false);
        mTopLeftColor = a.getColor(R.styleable.SFCameraView_topLeftCornerColor, Color.parseColor("#2256DE"));
        mTopRightColor = a.getColor(R.styleable.SFCameraView_topRightCornerColor, Color.parseColor("#FF543E"));
        mBottomLeftColor = a.getColor(R.styleable.SFCameraView_bottomLeftCornerColor, Color.parseColor("#FFAF4D"));
        mBottomRightColor = a.getColor(R.styleable.SFCameraView_bottomRightCornerColor, Color.parseColor("#3098F1"));
        a.recycle();

        //Expired Message
        textView = new TextView(context, attributeSet);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setPadding(20, 0, 20,0);
        textView.setTextColor(Color.parseColor("#C0C0C0"));
        textView.setText("The Valdetra SDK licence validation failed. Your licence key has expired!");

        //Flip Card Animation
        img_card_flip = new ImageView(context);
        // 150 sp is scaled to pixels by the display's scaled density and truncated. For example, a
        // scaled density of 2.0 gives 300 px per side. Because the unit is sp, the image also
        // grows with the user's font-size setting.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 150, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 150, getResources().getDisplayMetrics());
        img_card_flip.setImageResource(R.drawable.ic_flip_card);
        // Stays hidden until doFlipAnimation starts; from then on the animation listener toggles
        // it.
        img_card_flip.setVisibility(GONE);

        FrameLayout.LayoutParams flipParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // FrameLayout draws later children over earlier ones. The SurfaceView therefore covers the
        // preview, the overlay covers both, and the message covers the flip image. Only the flip
        // image keeps its fixed 150 sp square; the others fill the frame.
        addView(previewView, params);
        addView(surfaceView, params);
        addView(arOverlayView, params);
        addView(img_card_flip, flipParams);
        addView(textView, params);
        // The message is set to GONE after layout setup, so it stays invisible until
        // setExpiredVisibility(true, ...).
        textView.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);

    }

    public SFCameraView(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet);
    }

    /**
     * Each call inflates a new AnimatorSet from the flip resource, so overlapping calls run
     * separate animations on the same image. The cast requires the resource's root to be a set.
     * The image shows when the animation starts and hides at its end. A cancel also ends with
     * onAnimationEnd, so the image is hidden then too. Nothing here switches threads, so call this
     * on the UI thread.
     */
    public void doFlipAnimation(Context context){
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip);
        animatorSet.setTarget(img_card_flip);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                img_card_flip.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                img_card_flip.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Runs on the caller's thread and touches the view directly, so it must be called on the UI
     * thread. A null isVisible throws on unboxing. When hiding, the old text is kept.
     */
    public void setExpiredVisibility(Boolean isVisible, String message){

            if (isVisible){
                textView.setText(message);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public ArOverlayView getArOverlayView() {
        return arOverlayView;
    }


    public Boolean isBorderCornersRounded(){
        return isBorderCornersRounded;
    }

    /**
     * Each of the four color getters returns the ARGB value read in the constructor, boxed as an
     * Integer. No method in this class changes these values later.
     */
    public Integer mTopLeftColor(){
        return mTopLeftColor;
    }

    public Integer mTopRightColor(){
        return mTopRightColor;
    }

    public Integer mBottomLeftColor(){
        return mBottomLeftColor;
    }

    public Integer mBottomRightColor(){
        return mBottomRightColor;
    }



}
