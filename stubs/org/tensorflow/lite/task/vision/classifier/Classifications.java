/*
 * Stand-in for TensorFlow Lite's classification result: the categories of one output head, best
 * first.
 */
package org.tensorflow.lite.task.vision.classifier;

import java.util.List;

import org.tensorflow.lite.support.label.Category;

public final class Classifications {

    private final List<Category> categories;
    private final int headIndex;

    private Classifications(List<Category> categories, int headIndex) {
        // The list is stored as given, not as the library's unmodifiable copy.
        this.categories = categories;
        this.headIndex = headIndex;
    }

    public static Classifications create(List<Category> categories, int headIndex) {
        return new Classifications(categories, headIndex);
    }

    public List<Category> getCategories() {
        return categories;
    }

    public int getHeadIndex() {
        return headIndex;
    }
}
