package com.valdetra.datacapture.barinternal;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Represents default paints used when drawing text
 */
public final class TextPaints{
  // The paints use fixed colors; fillColor and outlineColor are not applied.
  public TextPaints(int fillColor, int outlineColor, float textSize){
    Paint fillPaint = new Paint();
    fillPaint.setTextSize(textSize);
    fillPaint.setColor(Color.WHITE);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(false);
    fillPaint.setAlpha(0xFF);

    Paint outlinePaint = new Paint();
    outlinePaint.setTextSize(textSize);
    outlinePaint.setColor(Color.BLACK);
    outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // The stroke is one eighth of the text size, so size 32 gives a width of 4.
    outlinePaint.setStrokeWidth(textSize / 8);
    outlinePaint.setAntiAlias(false);
    outlinePaint.setAlpha(0xFF);



  }

  public TextPaints(float textSize){
  // White fill and black outline match the fixed colors set in the main constructor.
  this(Color.WHITE, Color.BLACK, textSize);

  }
}
