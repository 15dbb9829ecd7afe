/*
 * Stand-in for TensorFlow Lite's image processing options: the region of interest (empty: the
 * whole image) and the orientation of the image, as EXIF names it.
 */
package org.tensorflow.lite.task.core.vision;

import android.graphics.Rect;

public final class ImageProcessingOptions {

    public enum Orientation {
        TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT_TOP, RIGHT_TOP, RIGHT_BOTTOM, LEFT_BOTTOM
    }

    private final Rect roi;
    private final Orientation orientation;

    private ImageProcessingOptions(Rect roi, Orientation orientation) {
        this.roi = roi;
        this.orientation = orientation;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Rect getRoi() {
        return roi;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public static final class Builder {

        private Rect roi = new Rect();
        private Orientation orientation = Orientation.TOP_LEFT;

        public Builder setRoi(Rect roi) {
            this.roi = roi;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public ImageProcessingOptions build() {
            return new ImageProcessingOptions(roi, orientation);
        }
    }
}
