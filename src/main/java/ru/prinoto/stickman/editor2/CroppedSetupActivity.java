/*
 * Lets the user finish a vector cut: the cut bitmap and its outline path are read from AppStatic,
 * shown in an ItemPreview over a checkerboard, and given a border whose width comes from a seek
 * bar and whose colour comes from a palette fragment that reports back through a local
 * "color_changed" broadcast. When the create button is pressed, the preview renders the item,
 * border and edge line into a bitmap cropped to their bounding box. That bitmap is packed into a
 * bundle with its offsets, edge id and length, and sent as a local broadcast before the activity
 * finishes. An incoming "edge_bundle" extra supplies the length and id of an edge being edited.
 */
package ru.prinoto.stickman.editor2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

/**
 * Provide an UI to finish the vector cut operation 
 *
 */
public class CroppedSetupActivity extends BaseActivity {
    /**
     * Intent extra naming the broadcast action the result is sent under; when it is absent or
     * empty, "vector_cut" is used instead.
     */
    public static final String EXTRA_RESULT_ACTION = "extra_result_action";

    public Path mBorderPath;
    
    public ItemPreview mPreview;

    /**
     * Edge id echoed back in the result; it stays 0 unless processEditEdge reads one, which falls
     * back to -1 when the bundle lacks the key.
     */
    private int mEdgeId;

    private RelativeLayout mColorContainer;

    private ImageButton mDoCreate;

    private ImageButton mColor;

    private SeekBar mSeekBorder;

    private PickerFragment mPickerFragment;

    private PaletteFragment mPaletteFragment;

    public Bitmap mCropped;

    /**
     * Set on the first palette opening, so the default half width and red border are applied only
     * once.
     */
    private boolean mColorFragUsed = false;

    /**
     * Divisor between preview pixels and output pixels; at 1 the sizes and pads pass through
     * unchanged.
     */
    private static float SCALE = 1.f;

    /**
     * Registered only between onStart and onStop, so colour picks made while stopped are not seen;
     * a missing extra falls back to opaque red.
     */
    private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("color_changed".equals(intent.getAction())) {
                int color = intent.getIntExtra("color_changed_extra", (int) 0xffff0000);
                onColorChanged(color, Paint.Style.STROKE);
            }
        }
    };

    private void broadcastResult() {
        String actionToSend = getIntent().getStringExtra(EXTRA_RESULT_ACTION);
        if (TextUtils.isEmpty(actionToSend)) {
            actionToSend = "vector_cut";
        }

        // getEdgeResult renders the bitmap and measures the pads from the preview's current
        // matrix, border width and edge length.
        SaveTools.Edge edge = mPreview.getEdgeResult();

        Bundle res = CustomUnitIO.packBonePictureData(edge.mBitmap, null, edge.mXPad, edge.mYPad, mEdgeId, edge.mLength);

        Intent i = new Intent(actionToSend);
        i.putExtra("edge_bundle", res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Copies the length into the preview, which positions the edge line and extends the result
     * box, and keeps the id for broadcastResult; defaults are 100 and -1.
     */
    private void processEditEdge() {
        Bundle edge = getIntent().getBundleExtra("edge_bundle");
        mPreview.mEdgeLength = edge.getInt("edge_length", 100);
        mEdgeId = edge.getInt("edge_id", -1);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open colour panel and only leaves the activity when the panel is
        // already hidden.
        if (mColorContainer.getVisibility() == View.VISIBLE) {
            mColorContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The style argument is ignored; only the colour is stored, and invalidate makes onDraw
     * repaint with it.
     */
    public void onColorChanged(int color, Paint.Style text) {
        mPreview.mBorderColor = color;
        mPreview.invalidate();
    }

    /**
     * Preview of a result item surrounded with an edge of changeable width and colour
     *
     */
    public static class ItemPreview extends PictureMoverView {
        private Bitmap mCropped;

        private Path mBorderPath;

        private Matrix mOpMatrix = new Matrix();
        private Paint mPaint = new Paint();
        private Paint mEdgePaint = new Paint();
        private Paint mBgPaint = new Paint();

        private int mBorderWidth = 0;
        private int mBorderColor = 0xffff0000;

        /**
         * Length in pixels of the horizontal edge line, centred in the view; 300 until an edited
         * edge supplies its own.
         */
        private int mEdgeLength = 300;

        private int mBmWidth, mBmHeight;

        /**
         * Union of four rectangles around the output area, painted grey last in onDraw to mark
         * what falls outside the result.
         */
        private Path mDimArea = new Path();

        private Paint mDimPaint = new Paint();

        private float[] mInitialOffset = new float[2];

        /**
         * Top-left of the output area on screen; because the area equals the screen size, both
         * work out to 0.
         */
        int mBmX, mBmY;

        public ItemPreview(Context context, AttributeSet attrs) {
            super(context, attrs);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setAntiAlias(true);

            mBmWidth = ScrProps.screenWidth;
            mBmHeight = ScrProps.screenHeight;

            mBmX = (ScrProps.screenWidth - mBmWidth) / 2;
            mBmY = (ScrProps.screenHeight - mBmHeight) / 2;

            mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
            mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(0, mBmY + mBmHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(mBmX + mBmWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);

            mDimPaint.setColor(Color.parseColor("#ff444444"));
            mDimPaint.setStyle(Paint.Style.FILL);

            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
            mBgPaint.setShader(new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        /**
         * Line starts half its length left of the view centre, e.g. width 1080 and length 300 give
         * x = 540 - 150 = 390, y at mid height.
         */
        private Point calcEdgeLineStart() {
            int x = getWidth() / 2 - mEdgeLength / 2;
            int y = getHeight() / 2;
            return new Point(x, y);
        }

        private void doDraw(Canvas c, Matrix m, boolean editMode) {
            mPaint.setColor(mBorderColor);
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setStyle(Paint.Style.STROKE);

            // The shared path is copied so that closing and transforming it leave the caller's
            // path untouched between draws.
            Path border = new Path(mBorderPath);
            border.close();
            border.transform(m);

            // The stroke is drawn before the bitmap, so the bitmap covers the inner half of the
            // centred stroke and only the outer half shows as a border.
            if (mBorderWidth != 0)
                c.drawPath(border, mPaint);
            c.drawBitmap(mCropped, m, null);

            // The edge line is a guide for the on-screen preview only; makeResultBitmap passes
            // false so it never reaches the saved bitmap.
            if (editMode && mEdgeLength != 0) {
                mEdgePaint.setColor(Color.BLACK);
                mEdgePaint.setStyle(Paint.Style.STROKE);
                mEdgePaint.setStrokeWidth(10);

                Point p = calcEdgeLineStart();
                c.drawLine(p.x, p.y, p.x + mEdgeLength, p.y, mEdgePaint);
            }

        }

        /**
         * Calculate the resulting BB of the path
         */
        private RectF getResultBB() {
            RectF box = new RectF(0, 0, mCropped.getWidth(), mCropped.getHeight());
            // Negative inset grows the box by the full border width on each side, which covers the
            // half of the centred stroke that lies outside the item.
            box.inset(-mBorderWidth, -mBorderWidth);
            // mapRect yields the axis-aligned bounds of the transformed box, so rotation or
            // scaling in the matrix still gives an enclosing rectangle.
            matrix().mapRect(box);

            Point p = calcEdgeLineStart();
            // Unioning the line's end points at p.y + 1 keeps the line's pixel row inside the box
            // even when the item lies elsewhere.
            box.union(p.x, p.y + 1); // don't use literal length here! it can be zero
            box.union(p.x + mEdgeLength, p.y + 1);

            // clip the looong edge
            RectF clip = new RectF(mBmX, mBmY, mBmX + mBmWidth, mBmY + mBmHeight);
            // RectF.intersect leaves the box unchanged when it does not overlap the clip at all.
            box.intersect(clip);

            return box;
        }

        /**
         * Scale to desired size, get a bitmap - total result. It will have correct transparency and size.
         */
        private SaveTools.Edge getEdgeResult() {
            SaveTools.Edge result = new SaveTools.Edge();

            RectF resultBB = getResultBB();
            Point p = calcEdgeLineStart();

            // makeResultBitmap computes the same box from the same state, so the bitmap and the
            // pads below agree.
            result.mBitmap = makeResultBitmap();

            // we draw the bitmap onto the original bones construction as top-left aligned NOT bounding-box aligned
            result.mXPad = (int) ((p.x - resultBB.left) / SCALE);
            result.mYPad = (int) ((p.y - resultBB.top) / SCALE);

            result.mLength = mEdgeLength;

            return result;
        }

        /**
         * Blank screen-sized bitmap cropped to the visible area.
         */
        private Bitmap getItemBitmap() {
            Bitmap whole = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            return Bitmap.createBitmap(whole, mBmX, mBmY, mBmX + mBmWidth, mBmY + mBmHeight);
        }

        /**
         * Draw into a smaller bitmap. The bitmap will have correct transparency in-bounds and
         * correct dimensions.
         */
        private Bitmap makeResultBitmap() {
            // Renders at screen size first because the matrix positions the item in screen
            // coordinates; the crop below then trims it to the result box.
            Bitmap whole = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(whole);

            doDraw(c, matrix(), false);

            RectF resultBB = getResultBB();
            // The int casts truncate the box edges, so fractional bounds lose up to one pixel.
            Bitmap res = Bitmap.createBitmap(whole, (int) resultBB.left, (int) resultBB.top, (int) resultBB.width(), (int) resultBB.height());

            // fit the size
            int newWidth = (int) (res.getWidth() / SCALE);
            int newHeight = (int) (res.getHeight() / SCALE);
            return Bitmap.createScaledBitmap(res, newWidth, newHeight, true);
        }

        @Override
        public void commit() {
        }

        @Override
        public void onDraw(Canvas c) {
            // area outside the screen
            c.drawColor(0xffffffff);

            if (!isInEditMode()) {
                c.drawPaint(mBgPaint);
                doDraw(c, matrix(), true);

                // the rest areas covered with gray
                c.drawPath(mDimArea, mDimPaint);
            }
        }
        
        /**
         * The same Matrix instance is reused, so each call overwrites the one returned by the
         * previous call.
         */
        private Matrix matrix() {
            mOpMatrix.reset();
            
            mOpMatrix.setTranslate(mInitialOffset[0], mInitialOffset[1]);
            // preConcat applies the inherited mMatrix to points first and the centring translation
            // after it.
            mOpMatrix.preConcat(mMatrix);
            
            return mOpMatrix;
        }

        /**
         * Must be called before the first draw; doDraw, getResultBB and makeResultBitmap all
         * dereference these fields.
         */
        public void setData(Bitmap cropped, Path border) {
            mCropped = cropped;
            mBorderPath = border;
            
            // Integer division centres the bitmap, e.g. screen 1080 and bitmap 400 give an offset
            // of 540 - 200 = 340.
            mInitialOffset[0] = ScrProps.screenWidth / 2 - (mCropped.getWidth() / 2);
            mInitialOffset[1] = ScrProps.screenHeight / 2 - (mCropped.getHeight() / 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.cut_item_setup);

        mPreview = (ItemPreview) findViewById(R.id.item_preview);

        // The cut result is passed through static fields, so a process restart that clears them
        // makes the activity finish immediately.
        mCropped = AppStatic.sResult;
        mBorderPath = AppStatic.sResultBorder;
        if (mCropped == null || mBorderPath == null) {
            finish();
            return;
        }

        mPreview.setData(mCropped, mBorderPath);

        mPickerFragment = new PickerFragment();
        mPaletteFragment = new PaletteFragment();
        // Only the palette fragment is attached, into the colour container that starts hidden.
        getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

        mSeekBorder = (SeekBar) findViewById(R.id.seek_border_width);
        mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the stroke width in pixels.
                onWidthChanged(progress);
            }
        });

        mColor = (ImageButton) findViewById(R.id.select_color);
        mColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPalette();

                if (!mColorFragUsed) {
                    // On the first opening the border jumps to half the seek bar maximum and to
                    // red, so a colour choice is visible at once.
                    int halfWidth = mSeekBorder.getMax() / 2;
                    mSeekBorder.setProgress(halfWidth);
                    onWidthChanged(halfWidth);

                    onColorChanged((int) 0xffff0000, Paint.Style.STROKE);
                }

                mColorFragUsed = true;
            }
        });

        mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
        mDoCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast is sent before finish, while the preview still holds its state.
                broadcastResult();

                finish();
            }
        });

        mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
        ImageButton closeColor = (ImageButton) findViewById(R.id.close_brush_sett);
        closeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mColorContainer.setVisibility(View.GONE);
            }
        });

        // Starts the palette on the preview's default red border colour.
        mPaletteFragment.setCurrentColor(mPreview.mBorderColor);

        // edit an existing edge?
        if (getIntent().hasExtra("edge_bundle")) {
            processEditEdge();
        }
        
        // Hidden at the end of setup, so the palette only shows once the colour button is pressed.
        mColorContainer.setVisibility(View.GONE);
        
        Analytics.screenView("croppedsetup");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("color_changed");
        // Pairs with the unregister in onStop, so colour events are handled only while the
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
    }

    public void onWidthChanged(int width) {
        // Applies the new width to both the on-screen stroke and the result box, which insets by
        // this amount.
        mPreview.mBorderWidth = width;
        mPreview.invalidate();
    }

    /**
     * Opening the panel is all this does; onBackPressed and the close button hide it again.
     */
    public void showPalette() {
        mColorContainer.setVisibility(View.VISIBLE);
    }
}
