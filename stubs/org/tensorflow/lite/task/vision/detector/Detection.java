/*
 * Stand-in for TensorFlow Lite's detection result: a box in the input image's pixels and its
 * categories, best first.
 */
package org.tensorflow.lite.task.vision.detector;

import android.graphics.RectF;

import java.util.List;

import org.tensorflow.lite.support.label.Category;

public final class Detection {

    private final RectF boundingBox;
    private final List<Category> categories;

    private Detection(RectF boundingBox, List<Category> categories) {
        this.boundingBox = boundingBox;
        this.categories = categories;
    }

    public static Detection create(RectF boundingBox, List<Category> categories) {
        return new Detection(boundingBox, categories);
    }

    public RectF getBoundingBox() {
        return boundingBox;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
