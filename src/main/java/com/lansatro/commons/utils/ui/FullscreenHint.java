package com.lansatro.commons.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.ScrProps;

/**
 * Full-screen hint overlay: dims the screen except a circle around the highlighted view or point,
 * with a text and a "do not show again" button. Hidden until show(); a tap on it hides it.
 */
public class FullscreenHint extends FrameLayout {

    private static final int DIM_COLOR = 0xb0000000;

    public Button mDoNotShow;
    private TextView mText;
    private LinearLayout mPanel;

    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int[] mLocation = new int[2];

    // the highlighted circle in screen coordinates
    private int mHoleX;
    private int mHoleY;
    private int mHoleRadius;

    public FullscreenHint(Context context) {
        super(context);
        init(context);
    }

    public FullscreenHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        mDimPaint.setColor(DIM_COLOR);
        mPath.setFillType(Path.FillType.EVEN_ODD);

        int pad = ScrProps.scale(16);
        mPanel = new LinearLayout(context);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        mPanel.setPadding(pad, pad, pad, pad);

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(20);
        mText.setGravity(Gravity.CENTER);
        mText.setCompoundDrawablePadding(pad / 2);
        mPanel.addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mDoNotShow = new Button(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        mPanel.addView(mDoNotShow, lp);

        addView(mPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        setVisibility(GONE);
    }

    /** The hint text and an optional icon drawable resource (0 for none) above it. */
    public void setContent(String text, int iconRes) {
        mText.setText(text);
        mText.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
    }

    /** Shows the hint around the anchor view. */
    public void show(View anchor) {
        int[] xy = new int[2];
        anchor.getLocationOnScreen(xy);
        mHoleRadius = Math.max(anchor.getWidth(), anchor.getHeight()) / 2 + ScrProps.scale(8);
        showAt(xy[0] + anchor.getWidth() / 2, xy[1] + anchor.getHeight() / 2);
    }

    /** Shows the hint around a point on screen. */
    public void show(int[] xyOnScreen) {
        mHoleRadius = ScrProps.scale(40);
        showAt(xyOnScreen[0], xyOnScreen[1]);
    }

    private void showAt(int x, int y) {
        mHoleX = x;
        mHoleY = y;
        // the text goes to the half of the screen without the highlight
        LayoutParams lp = (LayoutParams) mPanel.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL | (y < ScrProps.screenHeight / 2 ? Gravity.BOTTOM : Gravity.TOP);
        mPanel.setLayoutParams(lp);
        setVisibility(VISIBLE);
        bringToFront();
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationOnScreen(mLocation);
        mPath.reset();
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mHoleRadius > 0) {
            mPath.addCircle(mHoleX - mLocation[0], mHoleY - mLocation[1], mHoleRadius, Path.Direction.CW);
        }
        canvas.drawPath(mPath, mDimPaint);
        super.onDraw(canvas);
    }
}
