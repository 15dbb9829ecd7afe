/*
 * Stand-in for TensorFlow Lite's image classifier, over a placeholder model (see
 * standin.models.PlaceholderModel); there is no engine and the model's labels choose the work:
 * "blurry"/"sharp" scores the sharpness of the image (how narrow its edges are), the 36 labels
 * 0-9, A-Z read the one character in the image (standin.models.GlyphReader).
 */
package org.tensorflow.lite.task.vision.classifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.core.vision.ImageProcessingOptions;

import standin.models.GlyphReader;
import standin.models.Glyphs;
import standin.models.PlaceholderModel;

public class ImageClassifier implements Closeable {

    /** Sharpness at which an image is as likely sharp as blurry: edges 4 pixels wide. */
    private static final float SHARPNESS_MIDPOINT = 0.5f;

    private final PlaceholderModel.Kind kind;
    private final ImageClassifierOptions options;

    private ImageClassifier(PlaceholderModel model, ImageClassifierOptions options) {
        kind = model.kind();
        // The labels alone decide what classify does, and a placeholder model with any other
        // labels throws here.
        if (kind != PlaceholderModel.Kind.BLUR && kind != PlaceholderModel.Kind.CHARS) {
            throw new IllegalArgumentException("A model with the labels " + model.labels + " is no classifier");
        }
        this.options = options;
    }

    public static ImageClassifier createFromFileAndOptions(
            Context context, String modelPath, ImageClassifierOptions options) throws IOException {
        return new ImageClassifier(PlaceholderModel.fromAsset(context, modelPath), options);
    }

    public static ImageClassifier createFromFileAndOptions(File modelFile, ImageClassifierOptions options)
            throws IOException {
        return new ImageClassifier(PlaceholderModel.fromFile(modelFile), options);
    }

    public List<Classifications> classify(TensorImage image) {
        return classify(image, ImageProcessingOptions.builder().build());
    }

    public List<Classifications> classify(TensorImage image, ImageProcessingOptions imageOptions) {
        Bitmap bitmap = upright(image.getBitmap(), imageOptions);
        List<Category> categories = new ArrayList<>();
        if (kind == PlaceholderModel.Kind.BLUR) {
            double sharpness = sharpness(bitmap);
            float sharp = (float) (sharpness / (sharpness + SHARPNESS_MIDPOINT));
            categories.add(new Category("sharp", sharp));
            categories.add(new Category("blurry", 1 - sharp));
        } else {
            Category character = GlyphReader.read(bitmap);
            if (character != null) {
                categories.add(character);
            }
        }
        categories.removeIf(category -> category.getScore() < options.scoreThreshold);
        categories.sort(Comparator.comparing(Category::getScore).reversed());
        if (options.maxResults > 0 && categories.size() > options.maxResults) {
            categories = new ArrayList<>(categories.subList(0, options.maxResults));
        }
        // This is always one head at index 0, with at most two categories for blur and at most one
        // for characters. TensorFlow Lite instead returns one Classifications per head of the
        // model.
        return Collections.singletonList(Classifications.create(categories, 0));
    }

    /** Nothing to release: there is no engine. */
    @Override
    public void close() {
    }

    /** The region of interest, turned upright from the orientation the options give. */
    private static Bitmap upright(Bitmap bitmap, ImageProcessingOptions imageOptions) {
        Rect roi = imageOptions.getRoi();
        if (!roi.isEmpty()) {
            bitmap = Bitmap.createBitmap(bitmap, roi.left, roi.top, roi.width(), roi.height());
        }
        Matrix matrix = new Matrix();
        switch (imageOptions.getOrientation()) {
            case TOP_RIGHT:
                matrix.postScale(-1, 1);
                break;
            case BOTTOM_RIGHT:
                matrix.postRotate(180);
                break;
            case BOTTOM_LEFT:
                matrix.postScale(1, -1);
                break;
            case LEFT_TOP:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case RIGHT_TOP:
                matrix.postRotate(90);
                break;
            case RIGHT_BOTTOM:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case LEFT_BOTTOM:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Summed size of the 4-neighbour Laplacian over summed size of the gradient of the grey image:
     * about 2 over the width in pixels of the image's edges, however many edges there are and
     * whatever their contrast; 0 in an image without edges.
     */
    private static double sharpness(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] grey = Glyphs.grey(bitmap);
        double laplacians = 0;
        double gradients = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                laplacians += Math.abs(grey[i - 1] + grey[i + 1] + grey[i - width] + grey[i + width] - 4 * grey[i]);
                gradients += Math.abs(grey[i + 1] - grey[i]) + Math.abs(grey[i + width] - grey[i]);
            }
        }
        return gradients == 0 ? 0 : laplacians / gradients;
    }

    public static final class ImageClassifierOptions {

        private final int maxResults;
        private final float scoreThreshold;

        private ImageClassifierOptions(int maxResults, float scoreThreshold) {
            this.maxResults = maxResults;
            this.scoreThreshold = scoreThreshold;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            private int maxResults = -1;
            private float scoreThreshold;

            /** There is no engine to tune: the base options change nothing. */
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setMaxResults(int maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public Builder setScoreThreshold(float scoreThreshold) {
                this.scoreThreshold = scoreThreshold;
                return this;
            }

            public ImageClassifierOptions build() {
                return new ImageClassifierOptions(maxResults, scoreThreshold);
            }
        }
    }
}
