package com.valdetra.datacapture.barinternal;

import android.graphics.RectF;
import android.util.Size;

import com.valdetra.ui.ar.ArObject;
import com.valdetra.ui.ar.ArObjectTracker;

import org.jetbrains.annotations.Nullable;

/**
 * Translates frame dimensions into view dimensions.
 */
public final class ViewSizeTracker extends ArObjectTracker {

  public final int width;
  public final int height;
  public final boolean mirrored;

  public ViewSizeTracker(int width, int height, boolean mirrored) {
    this.width = width;
    this.height = height;
    this.mirrored = mirrored;
  }

  @Override
  public final void processObject(@Nullable ArObject ao) {
    // A null object is forwarded to the superclass unchanged.
    if (ao == null) {
      super.processObject((ArObject) null);
      return;
    }

    // Only validates the rotation; the rotated source size is not used.
    switch (ao.getSourceRotationDegrees()) {
      case 0:
      case 180:
        ao.getSourceSize();
        break;
      case 90:
      case 270:
        new Size(ao.getSourceSize().getHeight(), ao.getSourceSize().getWidth());
        break;
      default:
        throw new IllegalArgumentException("Unsupported rotation. Must be 0, 90, 180 or 270");
    }

    RectF boundingBox = ao.getBoundingBox();
    if (mirrored) {
      // width / 2 is integer division before widening to float, so width 1081 gives 540.
      float centerX = width / 2;
      // Each edge is reflected about centerX, and the reflected right edge becomes the left one:
      // with a center of 540, x = 100 becomes 980.
      float left = boundingBox.left;
      boundingBox.left = centerX + (centerX - boundingBox.right);
      boundingBox.right = centerX - (left - centerX);
    }

    // All other components are kept. Only the source size is replaced by the view size.
    super.processObject(new ArObject(
        ao.component1(),
        boundingBox,
        new Size(width, height),
        ao.component4(),
        ao.component5(),
        ao.component6()
    ));
  }
}
