/*
 * Draws the frames of a Scene as a row of small markers, split into pages ("windows") that fit the
 * view's width, and lets the user pick a frame by tapping a marker or by paging with nextPage and
 * prevPage. onLayout works out how many markers fit. updateFrames cuts the frame indices 0..N-1
 * into pages of that size, and refresh finds the page holding the scene's current frame and the x
 * centres used for hit testing. Selections go through setActiveFrameIndex, which turns a position
 * within the page into an absolute frame index and reports it to the listener. When the context
 * implements IRangeDialog and BuildType.isKDDI() is false, a double tap near a marker opens that
 * range dialog for the scene.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.units.Scene;

/**
 * Custom view, providing frames picking
 */
public class SeekFramesBar extends ImageView {

    /**
     * Frame indices of the page being shown. It is one entry of mWindows, and mCurWindowIndex is
     * its position in that list.
     */
    private int[] mCurWindow;
    private int mCurWindowIndex;
    private Bitmap mFrame, mFrameHl;
    protected Bitmap mFrameSel;
    /**
     * Centre x of each marker slot of the current page. refresh fills it and findNearestIndexByX
     * searches it, so refresh must run before touches are handled.
     */
    private int[] mIndexXes;

    /**
     * Vertical offset that centres the marker bitmaps within the height of the frame_navig_btn
     * dimension; init sets it.
     */
    protected int FRAMES_OFFSET_Y;
    protected int FRAMES_DISTANCE = ScrProps.scale(12);
    /**
     * Markers per page. onLayout recomputes it from the width and never lets it go below 1.
     */
    protected int WINDOW_SIZE = 1;
    protected final int FRAMES_OFFSET_X = ScrProps.scale(5);

    private OnSeekBarChangeListener mCallback;
    private GestureDetector mGestureDetector;

    protected Paint mPaint = new Paint();

    protected Scene mScene;

    /**
     * Absolute frame index last reported to the listener.
     */
    private int mActiveFrameIndex = 0;
    private List<int[]> mWindows = new LinkedList<int[]>();

    /**
     * setScene sets this; while it is true, each layout rebuilds the pages and calls refresh.
     */
    boolean updateOnLayout = true;

    public boolean mAllowGestures = true;

    /**
     * progress is an absolute frame index. fromUser is true for taps and paging, and false when
     * refresh re-reports the scene's frame.
     */
    public interface OnSeekBarChangeListener {
        //user progress (with fingers or programmatically)
        void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser);
    }

    private class SeekBarGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        public void onLongPress(MotionEvent e) {

        }

        /**
         * Opens the range dialog only when the second tap lands within 20 px of a marker;
         * otherwise it returns false and onTouchEvent handles the event. The cast holds because
         * init creates the detector only for an IRangeDialog context.
         */
        public boolean onDoubleTap(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (findNearestIndexByX((int) e.getX(0)) != -1) {
                        IRangeDialog rangeActivity = (IRangeDialog) getContext();
                        Bundle rangeParams = new Bundle();
                        rangeActivity.showRangeDialog(mScene, rangeParams);
                    } else {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    break;

                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    return true;
            }

            return true;

        }

    }

    private boolean contains(int[] list, int obj) {
        return indexOf(list, obj) != -1;
    }

    /**
     * Page slot i shows frame mCurWindowIndex*WINDOW_SIZE+i. The scene's current frame gets the
     * selected bitmap, frames inside the active range get a blue rectangle the size of the
     * highlight bitmap, and the rest get the plain bitmap. It falls back to the first page, so
     * updateFrames must have run first.
     */
    private void drawFrames(Canvas canvas) {
        // paint frames
        if (mScene != null) {
            if (mCurWindow == null) {
                mCurWindow = mWindows.get(0);
            }
            for (int i = 0; i < mCurWindow.length; i++) {

                int index = mCurWindowIndex * WINDOW_SIZE + i;
                Bitmap bmp;
                if (mScene.getCurrentIndex() == index) {
                    bmp = mFrameSel;
                } else {
                    int[] activeRange = mScene.getActiveRange();
                    boolean inRange = index >= activeRange[0]
                            && index <= activeRange[1];

                    if (inRange) {
                        bmp = mFrameHl;
                    } else
                        bmp = mFrame;
                }

                // i is below the page length, which is at most WINDOW_SIZE, so i % WINDOW_SIZE
                // equals i. For example, with an unscaled offset of 5 and distance of 12, slot 3
                // starts at x=41.
                int x = FRAMES_OFFSET_X + FRAMES_DISTANCE * (i % WINDOW_SIZE);
                int y = FRAMES_OFFSET_Y;
                if (bmp == mFrameHl) {
                    mPaint.setColor(Color.BLUE);
                    canvas.drawRect(x, y, x + bmp.getWidth(), y + bmp.getHeight(), mPaint);
                } else {
                    canvas.drawBitmap(bmp, x, y, mPaint);
                }

            }
        }
    }

    /**
     * Scans for the slot whose centre is closest to x and returns its position within the page, or
     * -1 when even the closest is over 20 px away; ties keep the earlier slot. For example,
     * centres 11, 23, 35 and x=30 give differences 19, 7, 5, so the result is slot 2.
     */
    private int findNearestIndexByX(int x) {
        int lowestDif = Integer.MAX_VALUE;
        int lowestIndex = -1;
        for (int i = 0; i < mIndexXes.length; i++) {
            int curx = mIndexXes[i];
            int dif = Math.abs(curx - x);
            if (dif < lowestDif) {
                lowestDif = dif;
                lowestIndex = i;
            }
        }

        if (lowestDif > 20)
            lowestIndex = -1;

        return lowestIndex;

    }

    /**
     * Returns the index of {@code item} in the list, -1 denotes missing item.
     */
    private static int indexOf(int[] data, int item) {
        return indexOf(data, item, 0);
    }

    /**
     * Returns the index of {@code item} starting at {@code offset} in the list, -1
     * denotes missing item.
     */
    private static int indexOf(int[] data, int item, int offset) {
        // Null data counts as not found, and a negative offset starts the search at 0.
        if (data == null) {
            return -1;
        }
        if (offset < 0) {
            offset = 0;
        }
        for (int i = offset; i < data.length; i++) {
            if (item == data[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns subtarray from {@code from} to {@code to} parameters (exclusively).
     */
    private static int[] subarray(int[] array, int from, int to) {
        // Bounds are clamped to the array, and an empty or inverted range yields an empty array;
        // only a null array gives null.
        if (array == null) {
            return null;
        }
        if (from < 0) {
            from = 0;
        }
        if (to > array.length) {
            to = array.length;
        }
        int size = to - from;
        if (size <= 0) {
            return new int[0];
        }
        int[] subarray = new int[size];
        System.arraycopy(array, from, subarray, 0, subarray.length);
        return subarray;
    }

    /**
     * Returns the screen coordinates of the selected marker's centre. The slot is the current
     * frame modulo WINDOW_SIZE, which matches drawFrames because pages start at multiples of
     * WINDOW_SIZE; for example, frame 17 with 15 markers per page sits in slot 2.
     */
    public int[] activePointPosition() {
        int[] res = new int[2];

        getLocationOnScreen(res);
        res[0] += FRAMES_OFFSET_X + FRAMES_DISTANCE
                * (mScene.getCurrentIndex() % WINDOW_SIZE) + mFrameSel
                .getWidth() / 2;
        res[1] += FRAMES_OFFSET_Y + mFrameSel.getHeight() / 2;

        return res;
    }

    protected void init(Context context) {
        mPaint.setAntiAlias(true);
        try {
            mFrameSel = BitmapFactory.decodeResource(getResources(),
                    R.drawable.frame_stick_sel);
            mFrame = BitmapFactory.decodeResource(getResources(),
                    R.drawable.frame_stick_notsel);
            mFrameHl = BitmapFactory.decodeResource(getResources(),
                    R.drawable.frame_stick_hl);

            float btnsize = getResources().getDimension(R.dimen.frame_navig_btn);
            // For example, a 48 px button and a 32 px marker give an offset of 8.
            FRAMES_OFFSET_Y = (int)((btnsize - mFrame.getHeight()) / 2f);

            // Without a detector, double taps are not recognised and onTouchEvent handles every
            // event itself.
            if (context instanceof IRangeDialog && !BuildType.isKDDI())
                mGestureDetector = new GestureDetector(getContext(),
                        new SeekBarGestureListener());

        } catch (Exception e) {
            // Any exception is only printed, and fields not yet assigned stay null.
            e.printStackTrace();
        }
    }

    public SeekFramesBar(Context context) {
        super(context);
        init(context);
    }

    public SeekFramesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * On the last page it selects that page's last slot, even when the page is only partly filled;
     * otherwise it moves to the next page and selects its first frame. The pages are rebuilt
     * afterwards, while mCurWindow keeps the array chosen here.
     */
    public void nextPage() {
        if (mCurWindow == null)
            return;
        int ind = mCurWindowIndex;
        if (ind == mWindows.size() - 1)
            setActiveFrameIndex(mCurWindow.length - 1, true); // last frame
            // here, even
            // if
            // it's not
            // full
            // window
        else {
            mCurWindow = mWindows.get(ind + 1);
            mCurWindowIndex = ind + 1;
            setActiveFrameIndex(0, true);
        }

        updateFrames();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode())
            drawFrames(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For example, a 200 px width with offset 5 and distance 12 fits (200-10)/12 = 15 markers;
        // a view narrower than one step still gets 1.
        WINDOW_SIZE = (int) ((getWidth() - FRAMES_OFFSET_X * 2) / (float) FRAMES_DISTANCE);
        WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;

        if (mScene != null && updateOnLayout && !isInEditMode()) {
            updateFrames();
            refresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event first. Any Throwable from it is swallowed and the
        // event is reported as consumed.
        try {

            if (mGestureDetector != null
                    && mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        } catch (Throwable dontcare) {

            return true;

        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int pos;
                // Returning false on ACTION_DOWN when no marker is near means the view gets no
                // further events of that gesture.
                if ((pos = findNearestIndexByX((int) event.getX())) != -1) {
                    setActiveFrameIndex(pos, true);
                } else
                    return false;
                break;

            case MotionEvent.ACTION_UP:

                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                return true;
        }

        return true;
    }

    /**
     * On the first page it stays put. Either way it selects slot 0 of the resulting page and then
     * rebuilds the pages.
     */
    public void prevPage() {
        if (mCurWindow == null)
            return;
        int ind = mCurWindowIndex;
        if (ind == 0)
            mCurWindow = mWindows.get(ind);
        else
            mCurWindow = mWindows.get(ind - 1);
        mCurWindowIndex = ind == 0 ? ind : ind - 1;

        setActiveFrameIndex(0, true);
        updateFrames();
    }

    /**
     * Rebuilds the pages, then makes current the page that contains the scene's current frame. If
     * no page contains it, the current page is cleared and neither the centres nor the listener
     * are updated.
     */
    public void refresh() {
        updateFrames();
        int frameIndex = mScene.getCurrentIndex();

        mCurWindow = null;
        for (int i = 0; i < mWindows.size(); ++i) {
            int[] window = mWindows.get(i);
            if (contains(window, frameIndex)) {
                mCurWindow = window;
                mCurWindowIndex = i;
                break;
            }
        }

        if (mCurWindow != null) {
            mIndexXes = new int[mCurWindow.length];
            for (int i = 0; i < mIndexXes.length; ++i) {
                // For example, with a 12 px selected bitmap, slot 2 is centred at 5+2*12+6 = 35.
                int x = FRAMES_OFFSET_X + i % WINDOW_SIZE * FRAMES_DISTANCE
                        + mFrameSel.getWidth() / 2;
                mIndexXes[i] = x;
            }

            // only update if have something to update
            mActiveFrameIndex = mScene.getCurrentIndex();
            setActiveFrameIndex(mActiveFrameIndex, false);
        }
    }

    /**
     * index is a slot within the current page and becomes absolute by adding the page's first
     * frame; for example, slot 2 of the page starting at 15 is frame 17. With no page, index is
     * used as given. The listener is notified on every call, even when the frame does not change.
     */
    public void setActiveFrameIndex(int index, boolean fromUser) {
        if (mCurWindow != null) {

            mActiveFrameIndex = mCurWindow[0] + index;
        } else
            mActiveFrameIndex = index;
        if (mCallback != null) {
            mCallback.onProgressChanged(this, mActiveFrameIndex, fromUser);
        }
        invalidate();

    }

    public void setOnSeekListener(OnSeekBarChangeListener callback) {
        this.mCallback = callback;
    }

    public void setScene(Scene s) {
        mScene = s;
        updateOnLayout = true;
    }

    /**
     * Splits 0..N-1 into consecutive pages of WINDOW_SIZE; the loop runs N/WINDOW_SIZE+1 times and
     * drops the empty tail. For example, N=10 with size 4 gives [0-3], [4-7], [8,9], while N=8
     * gives two pages. A scene with no frames leaves the list empty.
     */
    public void updateFrames() {

        final int N = mScene.getFramesNumber();
        int[] index = new int[N];
        for (int i = 0; i < index.length; ++i)
            index[i] = i;

        mWindows.clear();
        for (int w = 0; w < N / WINDOW_SIZE + 1; w++) {
            int[] curIndex = subarray(index, w * WINDOW_SIZE, (w + 1)
                    * WINDOW_SIZE);
            if (curIndex != null && curIndex.length != 0)
                mWindows.add(curIndex);
        }

        invalidate();

    }

}
