package com.valdetra.datacapture.textinternal

import java.util.Comparator

/** Compare the detection result box order. */
internal class ResultOrderComparator : Comparator<TextDetection.TextBox> {
  /**
   * Sorts boxes in ascending order of their order field.
   */
  override fun compare(o1: TextDetection.TextBox, o2: TextDetection.TextBox): Int {
    return o1.order - o2.order
  }
}
