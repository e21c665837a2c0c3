/*
 * Overlay view explaining the Bezier crop tool: it inflates R.layout.demo_bezier into itself,
 * styles the explanation text and the OK button, and plays an animation loaded from
 * R.drawable.demo_bez. The OK button is public so the host can attach its own click handling.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.utils.Constants;

public class DemoBezier extends RelativeLayout {

    public Button mOkay;

    public DemoBezier(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.demo_bezier, this, true);

        mOkay = (Button) findViewById(R.id.got_it);
        final ImageView demoShow = (ImageView) findViewById(R.id.demo_show);

        TextView mExplain = (TextView) findViewById(R.id.explain);
        mExplain.setTypeface(Fonts.getTypeface(Typeface.BOLD));
        mOkay.setBackgroundColor(Constants.CROP_BEZIER_COLOR);

        try {
            // The drawable is built from its XML and cast to AnimationDrawable; any failure is
            // printed and the image view is left without the animation.
            AnimationDrawable ani = (AnimationDrawable) Drawable.createFromXml(getResources(), getResources().getXml(R.drawable.demo_bez));
            demoShow.setImageDrawable(ani);
            ani.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
