/*
 * Concrete BlurDetector returned by create; it adds nothing and passes construction straight
 * through.
 */
package com.valdetra.datacapture.barinternal;

import android.app.Activity;

import java.io.IOException;

public final class BlurDetectorImpl extends BlurDetector{

  public BlurDetectorImpl(Activity activity) throws IOException {
    super(activity);
  }
}
