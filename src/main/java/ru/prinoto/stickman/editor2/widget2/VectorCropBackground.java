/*
 * Picture mover view whose commit does nothing and whose setImageBitmap only stores the bitmap in
 * mImage and redraws.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class VectorCropBackground extends PictureMoverView {

  public VectorCropBackground(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void commit() {

  }

  @Override
  public void setImageBitmap(Bitmap pictureBitmap) {
    mImage = pictureBitmap;
    invalidate();
  }
}
