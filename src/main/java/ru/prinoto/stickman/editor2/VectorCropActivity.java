package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.File;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

/**
 * The "cut" of FingerPaint: the user picks a photo and draws an outline around a part of it with a finger;
 * Done cuts the part out (AppStatic.sResult, outline in AppStatic.sResultBorder) and hands over to
 * CroppedSetupActivity with the same "edge_bundle".
 */
public class VectorCropActivity extends BaseActivity {

    private static final String TAG = "VectorCropActivity";
    public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
    static final int REQUEST_PHOTO = 1;

    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);
        if (getIntent().hasExtra(FingerPaint.EXTRA_TEMP_DIR)) {
            BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(FingerPaint.EXTRA_TEMP_DIR));
        }

        FrameLayout root = new FrameLayout(this);
        mCropView = new CropView(this);
        root.addView(mCropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView hint = new TextView(this);
        hint.setText(R.string.editor_crop_hint);
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(0x88000000);
        hint.setPadding(12, 12, 12, 12);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        Button done = new Button(this);
        done.setId(R.id.do_create_item);
        done.setText(R.string.editor_crop_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        root.addView(done, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        setContentView(root);

        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            try {
                startActivityForResult(pick, REQUEST_PHOTO);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO) {
            return;
        }
        Bitmap photo = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            photo = BitmapUtils.getReasonableBitmap(data.getData(), ScrProps.screenWidth, ScrProps.screenHeight,
                    Bitmap.Config.ARGB_8888);
        }
        if (photo == null) {
            Log.d(TAG, "no photo picked");
            finish();
            return;
        }
        mCropView.setImage(photo);
    }

    private void onDone() {
        if (!mCropView.cut()) {
            Toast.makeText(this, R.string.editor_crop_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CroppedSetupActivity.class);
        if (getIntent().hasExtra(EXTRA_EDGE_BUNDLE)) {
            intent.putExtra(EXTRA_EDGE_BUNDLE, getIntent().getBundleExtra(EXTRA_EDGE_BUNDLE));
        }
        if (getIntent().getBooleanExtra("extra_make_face", false)) {
            intent.putExtra(CroppedSetupActivity.EXTRA_RESULT_ACTION, "action_make_face");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Shows the photo fitted into the view and records the finger's outline.
     */
    static class CropView extends View {
        private Bitmap mImage;
        private final Matrix mImageMatrix = new Matrix();
        private final Path mOutline = new Path();
        private final Paint mOutlinePaint = new Paint();
        private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        CropView(Context context) {
            super(context);
            mOutlinePaint.setAntiAlias(true);
            mOutlinePaint.setStyle(Paint.Style.STROKE);
            mOutlinePaint.setStrokeWidth(4);
            mOutlinePaint.setColor(Color.parseColor("#ff2600"));
        }

        void setImage(Bitmap image) {
            mImage = image;
            mOutline.reset();
            fit();
            invalidate();
        }

        private void fit() {
            if (mImage == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float scale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
            mImageMatrix.setScale(scale, scale);
            mImageMatrix.postTranslate((getWidth() - mImage.getWidth() * scale) / 2,
                    (getHeight() - mImage.getHeight() * scale) / 2);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fit();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.DKGRAY);
            if (mImage != null) {
                canvas.drawBitmap(mImage, mImageMatrix, mImagePaint);
            }
            canvas.drawPath(mOutline, mOutlinePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mOutline.reset();
                    mOutline.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mOutline.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mOutline.lineTo(event.getX(), event.getY());
                    mOutline.close();
                    break;
            }
            invalidate();
            return true;
        }

        /** cuts the outlined part of the photo into AppStatic.sResult / sResultBorder */
        boolean cut() {
            if (mImage == null || mOutline.isEmpty()) {
                return false;
            }
            Matrix toImage = new Matrix();
            mImageMatrix.invert(toImage);
            Path border = new Path(mOutline);
            border.close();
            border.transform(toImage);

            RectF bounds = new RectF();
            border.computeBounds(bounds, true);
            if (!bounds.intersect(0, 0, mImage.getWidth(), mImage.getHeight())
                    || (int) bounds.width() < 1 || (int) bounds.height() < 1) {
                return false;
            }
            border.offset(-(int) bounds.left, -(int) bounds.top);

            Bitmap result = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            c.clipPath(border);
            c.drawBitmap(mImage, -(int) bounds.left, -(int) bounds.top, mImagePaint);

            AppStatic.sResult = result;
            AppStatic.sResultBorder = border;
            return true;
        }
    }
}
