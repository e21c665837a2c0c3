/*
 * Button styled in code as a bold white upgrade offer, with a label parsed from an HTML string
 * that makes PRO larger and bold.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lansatro.commons.utils.Fonts;

public class OfferPurchaseWidget extends Button {

  public OfferPurchaseWidget(Context context, AttributeSet attrs) { 
    super(context, attrs);
    setTypeface(Fonts.getTypeface(Typeface.BOLD), Typeface.NORMAL);
    // The whole string, tags included, is uppercased before Html.fromHtml parses it.
    setText(Html.fromHtml("Upgrade to <big><b>PRO</b></big> version to get unlimited number of slots".toUpperCase()));
    setTextColor(Color.parseColor("#ffffff"));
    // A plain number here is in scaled pixels.
    setTextSize(13);

    this.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
      }
    });
  }

}
