/*
 * Builds a text-capture camera screen as a FrameLayout. A preview, a SurfaceView, a centered
 * self-sized overlay, a flip-card image, a hidden message and a bottom-right label are stacked in
 * that order. The constructor reads a rounded-corner flag, four corner colors and two capture
 * percentages from XML once, and the getters hand them out; the percentage getters return them
 * inverted. onMeasure can shrink the view to a fixed aspect ratio. doFlipAnimation and
 * setExpiredVisibility toggle the flip image and the message.
 */
package com.valdetra.datacapture.sftext;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class SFCameraView extends FrameLayout {
    //use this SurfaceView OR PreviewView to display the camera stream in the View.
    private SurfaceView surfaceView;
    private PreviewView previewView;
    private OverlayView overlayView;
    private TextView textView;
    private TextView copyright;
    private Boolean isBorderCornersRounded = false;
    private ImageView img_card_flip;
    private Integer mTopLeftColor = Color.parseColor("#2256DE");
    private Integer mTopRightColor = Color.parseColor("#FF543E");
    private Integer mBottomLeftColor = Color.parseColor("#FFAF4D");
    private Integer mBottomRightColor = Color.parseColor("#3098F1");
    /**
     * Raw percentages from XML, defaulting to 0. The public getters return 100 minus these values,
     * not the values themselves.
     */
    private Integer textCaptureHeightPercentage = 0;
    private Integer textCaptureWidthPercentage = 0;
    /**
     * Aspect ratio applied in onMeasure. A zero in either field turns the ratio fitting off.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;


    public SFCameraView(Context context) {
        this(context, null);
    }

    public SFCameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        previewView = new PreviewView(context, attributeSet);
        surfaceView = new SurfaceView(context, attributeSet);
        overlayView = new OverlayView(context, attributeSet);

        //Customization (Color)
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SFCameraView);
        isBorderCornersRounded = a.getBoolean(R.styleable.SFCameraView_roundedCorner, false);
        mTopLeftColor = a.getColor(R.styleable.SFCameraView_topLeftCornerColor, Color.parseColor("#2256DE"));
        mTopRightColor = a.getColor(R.styleable.SFCameraView_topRightCornerColor, Color.parseColor("#FF543E"));
        mBottomLeftColor = a.getColor(R.styleable.SFCameraView_bottomLeftCornerColor, Color.parseColor("#FFAF4D"));
        mBottomRightColor = a.getColor(R.styleable.SFCameraView_bottomRightCornerColor, Color.parseColor("#3098F1"));
        // Read as plain integers with no range check, so a value above 100 makes the matching
        // getter return a negative number.
        textCaptureHeightPercentage = a.getInteger(R.styleable.SFCameraView_textCaptureHeightPercentage, 0);
        textCaptureWidthPercentage = a.getInteger(R.styleable.SFCameraView_textCaptureWidthPercentage, 0);
        a.recycle();

        //Expired Message
        textView = new TextView(context, attributeSet);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setPadding(20, 0, 20, 0);
        textView.setTextColor(Color.parseColor("#C0C0C0"));
        textView.setText("The Valdetra SDK licence validation failed. Your licence key has expired!");

        //Copyright
        copyright = new TextView(context, attributeSet);
        copyright.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        copyright.setTextSize(10);
        copyright.setTextColor(Color.parseColor("#FFFFFF"));
        copyright.setPadding(0, 0, 20, 20);
        copyright.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        copyright.setText("VALDETRA");

        //Flip Card Animation
        img_card_flip = new ImageView(context);
        // 150 sp converts to pixels through the scaled density and is truncated. A scaled density
        // of 3.0, for instance, gives 450 px per side.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 150, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 150, getResources().getDisplayMetrics());
        img_card_flip.setImageResource(R.drawable.ic_flip_card);
        img_card_flip.setVisibility(GONE);



        FrameLayout.LayoutParams flipParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        // Only the overlay wraps its content, so its size comes from its own measurement and it
        // sits centered rather than filling the frame.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Later children draw on top. The label is added last, so it sits above everything. It
        // fills the frame, but its BOTTOM|RIGHT gravity and 20 px right and bottom padding place
        // its text in the corner.
        addView(previewView, params);
        addView(surfaceView, params);
        addView(overlayView, overlayParams);
        addView(img_card_flip, flipParams);
        addView(textView, params);
        addView(copyright, params);
        // Set to GONE after being added, so the message is not drawn until
        // setExpiredVisibility(true, ...).
        textView.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);


    }

    public SFCameraView(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet);
    }


    /**
     * Inflates a new AnimatorSet on each call and targets the flip image. The listener shows the
     * image on start and hides it on end, and a cancel is followed by onAnimationEnd as well. Call
     * this on the UI thread, because the listener changes view visibility.
     */
    public void doFlipAnimation(Context context) {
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
     * Changes the message directly on the caller's thread, so the caller must be on the UI thread.
     * A null isVisible throws on unboxing.
     */
    public void setExpiredVisibility(Boolean isVisible, String message) {

        if (isVisible) {
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children against the original specs. The lines below
        // override only this view's own measured size, so the children are not re-measured to a
        // narrower box.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio set, the view takes the raw sizes from the specs. This holds even for an
        // AT_MOST or UNSPECIFIED spec, whose size can be 0.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Fits the largest box of the ratio inside the spec. For width 1080, height 1920 and
            // ratio 3:4, the check is 1920*3/4 = 1440. Since 1080 < 1440, the result is 1080 x
            // 1080*4/3 = 1440. Integer division truncates each side.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public OverlayView getArOverlayView() {
        return overlayView;
    }

    public Boolean isBorderCornersRounded() {
        return isBorderCornersRounded;
    }

    public Integer mTopLeftColor() {
        return mTopLeftColor;
    }

    public Integer mTopRightColor() {
        return mTopRightColor;
    }

    public Integer mBottomLeftColor() {
        return mBottomLeftColor;
    }

    public Integer mBottomRightColor() {
        return mBottomRightColor;
    }

    /**
     * Returns the complement of the attribute. The default of 0 gives 100, and an attribute of 30
     * gives 70.
     */
    public Integer textCaptureHeightPercentage() {
        return 100 - textCaptureHeightPercentage;
    }

    /**
     * Same inversion for the width attribute: 100 minus the XML value, so 25 yields 75.
     */
    public Integer textCaptureWidthPercentage() {
        return 100 - textCaptureWidthPercentage;
    }
}
