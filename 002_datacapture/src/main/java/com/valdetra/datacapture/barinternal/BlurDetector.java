/*
 * Wraps a TensorFlow Lite image classifier loaded from a bundled blur model and turns its output
 * for one bitmap into simple scored labels. The constructor builds the classifier once. classify
 * then crops the bitmap to a centred square, tells the classifier how the sensor rotated the
 * frame, runs inference and copies the first classification head into BlurResult objects. create
 * is the factory and returns the concrete BlurDetectorImpl subclass.
 */
package com.valdetra.datacapture.barinternal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Trace;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.core.vision.ImageProcessingOptions;
import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

/**
 * A classifier specialized to label images using TensorFlow Lite.
 */
public abstract class BlurDetector{
  
  /**
   * Built once in the constructor and shared by every classify call.
   */
  public final ImageClassifier classifier;

  public static BlurDetector create(Activity activity) throws IOException {
      return new BlurDetectorImpl(activity);
  }

    /**
     * Initializes a {@code Classifier}.
     */
    public BlurDetector(Activity activity) throws IOException {

      BaseOptions.Builder optionsBuilder = BaseOptions.builder();

      // toIndex(1) returns 0, which matches neither case, so no NNAPI or GPU delegate is requested
      // and inference runs on the CPU with four threads.
      switch (DelegateChoices.toIndex(1)){
        case 1:
          optionsBuilder.useNnapi();
          break;
        case 2:
          optionsBuilder.useGpu();
      }
      BaseOptions baseOptions = optionsBuilder.setNumThreads(4).build();
      final ImageClassifier.ImageClassifierOptions options =
          ImageClassifier.ImageClassifierOptions.builder()
              .setBaseOptions(baseOptions)
              .setMaxResults(3)
              .build();
      classifier =
          ImageClassifier.createFromFileAndOptions(activity, "efficientnet-lite0-blur-v1.3.tflite", options);

      // The same model file is mapped a second time only to read its metadata, whose input shape
      // is indexed at 1 and 2 for height and width.
      MappedByteBuffer buffer =
          FileUtil.loadMappedFile(activity, "efficientnet-lite0-blur-v1.3.tflite");
      MetadataExtractor metadataExtractor = new MetadataExtractor(buffer);

      int[] modelInputShape = metadataExtractor.getInputTensorShape(/*inputIndex=*/ 0);

      int inputImageHeight = modelInputShape[1];
      int inputImageWidth = modelInputShape[2];
    }


  /**
   * Runs inference and returns the classification results.
   */
  public final List<BlurResult> classify(Bitmap bitmap, int sensorOrientation){

    // Logs this method so that it can be analyzed with systrace.
    Trace.beginSection("recognizeImage");

    TensorImage tensorImage = TensorImage.fromBitmap(bitmap);

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int size = Math.min(width, height);

    ImageProcessingOptions.Orientation orientation;
    // Integer division buckets the angle: 90 gives 1 and TOP_RIGHT, 180 gives BOTTOM_RIGHT and 270
    // gives BOTTOM_LEFT, while 0, values under 90, negatives and 360 or more fall to TOP_LEFT.
    switch (sensorOrientation / 90) {
      case 1:
        orientation = ImageProcessingOptions.Orientation.TOP_RIGHT;
        break;
      case 2:
        orientation = ImageProcessingOptions.Orientation.BOTTOM_RIGHT;
        break;
      case 3:
        orientation = ImageProcessingOptions.Orientation.BOTTOM_LEFT;
        break;
      default:
        orientation = ImageProcessingOptions.Orientation.TOP_LEFT;
        break;
    }

    // The region is the largest centred square: a 640x480 bitmap gives size 480 and Rect(80, 0,
    // 560, 480).
    ImageProcessingOptions imageOptions =
        ImageProcessingOptions.builder()
            .setOrientation(orientation)
            // Set the ROI to the center of the image.
            .setRoi(
                new Rect(
                    /*left=*/ (width - size) / 2,
                    /*top=*/ (height - size) / 2,
                    /*right=*/ (width + size) / 2,
                    /*bottom=*/ (height + size) / 2))
            .build();

    // Runs the inference call.
    Trace.beginSection("runInference");
    long startTime = SystemClock.uptimeMillis();
    // The inner trace section times only this call; the outer one ends right after it, before the
    // results are copied.
    List<Classifications> results = classifier.classify(tensorImage, imageOptions);
    long endTime = SystemClock.uptimeMillis();
    Trace.endSection();

    Trace.endSection();

    final ArrayList<BlurResult> recognitions = new ArrayList<>();
    // Only the first classification head is read, so an empty results list throws
    // IndexOutOfBoundsException. Tag and label both come from the category label, and a null label
    // becomes the text "null" as the tag.
    for (Category category : results.get(0).getCategories()) {
      recognitions.add(
          new BlurResult(
                  "" + category.getLabel(), category.getLabel(), category.getScore()));
    }
    return recognitions;
  }

    /** A result returned by a Classifier describing what was recognized. */
    public static final class BlurResult {

        /**
         * The confidence score of this result.
         */
        public final Float score;

        /**
         * Optional bounding box for where the label is located
         */
        public RectF boundingBox;
        /**
         * Identifier of this result
         */
        public final String tag;
        /**
         * Label of the recognized category
         */
        public final String label;

        /**
         * boundingBox starts null because classification gives no location; it stays null unless a
         * caller sets it.
         */
        public BlurResult(
                final String id, final String title, final Float confidence) {
            tag = id;
            label = title;
            score = confidence;
            this.boundingBox = null;
        }

        @Override
        public final String toString() {
            // Each present part adds a trailing space that trim removes: tag "a", label "b" and
            // score 0.875 give "[a] b (87.5%)".
            String resultString = "";
            if (this.tag != null) {
                resultString += "[" + tag + "] ";
            }

            if (this.label != null) {
                resultString += label + " ";
            }

            if (this.score != null) {
                resultString += String.format("(%.1f%%) ", this.score * 100.0f);
            }

            if (this.boundingBox != null) {
                resultString += this.boundingBox + " ";
            }

            return resultString.trim();
        }


    }
}
