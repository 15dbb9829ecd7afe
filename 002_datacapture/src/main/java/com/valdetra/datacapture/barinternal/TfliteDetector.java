/*
 * Wraps a TensorFlow Lite object detector built from a model file and converts its output into
 * Detections.Detection values. The constructor caps results at ten and uses four threads, choosing
 * NNAPI on Android P and later, or the GPU delegate on older devices that support it. recognize
 * runs one bitmap through the detector, and reload rebuilds it from the same file and the retained
 * options builder.
 */
package com.valdetra.datacapture.barinternal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.detector.ObjectDetector;

/** A wrapper for Tflite object detection. */
public final class TfliteDetector implements Detections {

  /**
   * Kept so reload can rebuild the detector with the same result limit.
   */
  public final ObjectDetector.ObjectDetectorOptions.Builder optionsBuilder;
  public final File modelFile;
  public ObjectDetector detector;

  /**
   * The context is not used; only the file reaches the constructor.
   */
  public static Detections create(Context context, File modelFile) throws IOException {
    return new TfliteDetector(modelFile);
  }

  /**
   * Initializes a {@code Detector}.
   */
  public TfliteDetector(File filePath) throws IOException {
    modelFile = filePath;

    optionsBuilder = ObjectDetector.ObjectDetectorOptions.builder()
        .setMaxResults(10);
    BaseOptions.Builder baseOptionsBuilder = BaseOptions.builder().setNumThreads(4);

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      baseOptionsBuilder.useNnapi();
    } else {
      CompatibilityList compatList = new CompatibilityList();
      if (compatList.isDelegateSupportedOnThisDevice()) {
        // if the device has a supported GPU, add the GPU delegate
        baseOptionsBuilder.useGpu();
      }
    }
    // The delegate picked above is on the same builder as the four threads.
    optionsBuilder.setBaseOptions(baseOptionsBuilder.build());

    detector = ObjectDetector.createFromFileAndOptions(
        filePath, optionsBuilder.build());
  }

  @Override
  public final ArrayList<Detection> recognize(Bitmap bitmap){
    Trace.beginSection("recognizeImage");
    List<org.tensorflow.lite.task.vision.detector.Detection> results = detector.detect(TensorImage.fromBitmap(bitmap));

    final ArrayList<Detection> recognitions = new ArrayList<>();
    for (org.tensorflow.lite.task.vision.detector.Detection  result : results) {
      recognitions.add(
              new Detections.Detection("" + recognitions.size(),
                      result.getCategories().get(0).getLabel(),
                      result.getCategories().get(0).getScore(),
                      result.getBoundingBox()
                  ));
    }
    Trace.endSection();

    return recognitions;
  }


  public final void reload(){
    if (detector != null){
      // Replaces the base options with four threads and no delegate, so the rebuilt detector drops
      // NNAPI or GPU.
      optionsBuilder.setBaseOptions(BaseOptions.builder().setNumThreads(4).build());

    try {
        // The old detector is closed before the new one is built; exceptions are printed and not
        // rethrown.
        detector.close();
      detector = ObjectDetector.createFromFileAndOptions(
          modelFile, optionsBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  }
}
