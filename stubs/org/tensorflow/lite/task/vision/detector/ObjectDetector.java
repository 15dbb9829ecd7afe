/*
 * Stand-in for TensorFlow Lite's object detector, over a placeholder model (see
 * standin.models.PlaceholderModel); there is no engine and the model's labels choose the work:
 * "qr_code"/"bar_code" boxes every barcode ZXing decodes in the image (standin.models.BarcodeFinder),
 * "char" boxes every character glyph (standin.models.Glyphs).
 */
package org.tensorflow.lite.task.vision.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;

import standin.models.BarcodeFinder;
import standin.models.Glyphs;
import standin.models.PlaceholderModel;

public class ObjectDetector implements Closeable {

    /** Score of each found code or glyph: what is found is there, unlike a model's guesses. */
    private static final float SCORE = 0.9f;
    private static final EnumSet<BarcodeFormat> SQUARE_CODES =
            EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC);

    private final PlaceholderModel.Kind kind;
    private final ObjectDetectorOptions options;

    private ObjectDetector(PlaceholderModel model, ObjectDetectorOptions options) {
        kind = model.kind();
        if (kind != PlaceholderModel.Kind.BARCODE_REGIONS && kind != PlaceholderModel.Kind.CHAR_BOXES) {
            throw new IllegalArgumentException("A model with the labels " + model.labels + " is no detector");
        }
        this.options = options;
    }

    public static ObjectDetector createFromFileAndOptions(File modelFile, ObjectDetectorOptions options)
            throws IOException {
        return new ObjectDetector(PlaceholderModel.fromFile(modelFile), options);
    }

    public static ObjectDetector createFromFileAndOptions(
            Context context, String modelPath, ObjectDetectorOptions options) throws IOException {
        return new ObjectDetector(PlaceholderModel.fromAsset(context, modelPath), options);
    }

    public List<Detection> detect(TensorImage image) {
        Bitmap bitmap = image.getBitmap();
        List<Detection> detections = new ArrayList<>();
        if (kind == PlaceholderModel.Kind.BARCODE_REGIONS) {
            for (Result code : BarcodeFinder.decodeAll(bitmap)) {
                String label = SQUARE_CODES.contains(code.getBarcodeFormat()) ? "qr_code" : "bar_code";
                detections.add(Detection.create(BarcodeFinder.box(code, bitmap.getWidth(), bitmap.getHeight()),
                        Collections.singletonList(new Category(label, SCORE))));
            }
        } else {
            for (RectF box : Glyphs.find(bitmap)) {
                detections.add(Detection.create(box, Collections.singletonList(new Category("char", SCORE))));
            }
        }
        // Every detection carries the fixed SCORE of 0.9, so a threshold of 0.95 drops all of them
        // and one of 0.5 keeps all of them, where a model's own scores would split them.
        detections.removeIf(detection -> detection.getCategories().get(0).getScore() < options.scoreThreshold);
        // As all scores tie, maxResults keeps the first found, in the order the finder reports
        // them (maxResults 2 over five glyphs keeps the first two), where the library keeps the
        // highest-scoring ones.
        return options.maxResults > 0 && detections.size() > options.maxResults
                ? new ArrayList<>(detections.subList(0, options.maxResults)) : detections;
    }

    /** Nothing to release: there is no engine. */
    @Override
    public void close() {
    }

    public static final class ObjectDetectorOptions {

        private final int maxResults;
        private final float scoreThreshold;

        private ObjectDetectorOptions(int maxResults, float scoreThreshold) {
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

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions(maxResults, scoreThreshold);
            }
        }
    }
}
