/*
 * Shows a background image in a cropping widget sized to the "w" and "h" extras and returns the
 * chosen crop as a JPEG file. onCreate picks the source from the extras: a content URI from the
 * intent data, or an embedded id that selects a common-pack SVG, an external pack zip or a bundled
 * PNG. The loaders leave the image in mBm (the SVG loader returns it), onCreate hands mBm to the
 * cropper, and onDestroy recycles it. The seek bar and the cropper share one linear scale mapping,
 * kept in step in both directions.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.widgets.AbstractCropper;
import ru.prinoto.stickman.widgets.BgCropper2;

public class BgCropActivity2 extends RoboActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String EXTRA_EMBEDDED = "embedded";
    public static final String EXTRA_EXTERNAL = "ext";
    public static final String EXTRA_SVG = "svg";
    public static final String LENGTH = "length";
    public static final String YPAD = "ypad";
    public static final String XPAD = "xpad";

    /**
     * Source image shared by the loaders, the cropper and onDestroy; it stays null when loading
     * fails, which makes onCreate finish.
     */
    private Bitmap mBm;

    private BgCropper2 mCropper;

    private ImageButton mApply;
    private ImageButton mBack;

    private int mWidth;
    private int mHeight;

    private SeekBar mScale;

    /**
     * Decodes the picked image with the target size as a hint; the helper's result, possibly null,
     * goes straight into mBm.
     */
    private void fromAlbums(Uri data) {
        mBm = BitmapUtils.getSafeOptimizedBitmap(this, data, mWidth, mHeight, false);
    }

    private void getEmbeddedPngBg(String scene,
                                  int w, int h) {
        try {
            // use raw assets
            Bitmap bm = BitmapFactory.decodeStream(getAssets().open(scene));
            // Scale needed to cover the target in both dimensions. Example: an 800×600 asset for
            // 1280×720 gives max(1.6, 1.2) = 1.6, raised by 10% to 1.76, so the result is
            // 1408×1056.
            float scale = Math.max(w / (float) bm.getWidth(), h
                    / (float) bm.getHeight());
            if (scale > 1) {
                scale *= 1.1f;
            }
            // Any scale above 1 has just been raised above 1.1, so resizing happens exactly when
            // the asset is smaller than the target in some dimension; assets already large enough
            // keep their full size.
            if (scale > 1.05f) {
                mBm = Bitmap.createScaledBitmap(bm,
                        (int) (bm.getWidth() * scale),
                        (int) (bm.getHeight() * scale), true);
                // The original is released once the scaled copy exists; in the other branch it
                // becomes mBm itself.
                bm.recycle();
            } else {
                mBm = bm;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rasterizes the SVG directly at the target size, so unlike the PNG loaders it needs no
     * scaling step; it returns the bitmap instead of setting mBm, and null on any failure.
     */
    private Bitmap getEmbeddedSvgBg(String scene,
                                    int w, int h) {
        try {
            // use svg
            Bitmap bm = SVGUtils
                    .rasterSVG(w, h, scene, Color.BLACK, 1f);
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void getExternalPngBg(String scene,
                                  int w, int h) {
        try {
            // Reads the bg.png entry from the pack zip, then applies the same cover-and-enlarge
            // rule as getEmbeddedPngBg.
            Bitmap bm = ZipUtils.getBitmap(scene, "bg.png");
            float scale = Math.max(w / (float) bm.getWidth(),
                    h / (float) bm.getHeight());
            if (scale > 1) {
                scale *= 1.1f;
            }
            if (scale > 1.05f) {
                mBm = Bitmap.createScaledBitmap(bm,
                        (int) (bm.getWidth() * scale),
                        (int) (bm.getHeight() * scale), true);
                bm.recycle();
            } else {
                mBm = bm;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bg_apply) {
            Bitmap bmRes = mCropper.crop();
            Intent data = new Intent();
            FileOutputStream fos = null;
            // Every apply writes to this one fixed file, overwriting the previous crop; only its
            // path goes back, under the "bm" extra.
            File bgFile = new File(StickmanApp.INTERNAL_UTIL, "~bg.jpg");
            try {
                fos = new FileOutputStream(bgFile);
                // On a failure the result is cancelled and the activity finishes before the toast;
                // the finally block still closes the stream on that early return.
                bmRes.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
                Toast.makeText(this, "Error 42 - cannot make a background", Toast.LENGTH_SHORT).show();
                return;
            } finally {
                IOUtils.closeQuietly(fos);
            }

            data.putExtra("bm", bgFile.getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        } else if (v.getId() == R.id.bg_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.bg_cropper);

        mCropper = (BgCropper2) findViewById(R.id.bg_cropper_widget);
        mApply = (ImageButton) findViewById(R.id.bg_apply);
        mBack = (ImageButton) findViewById(R.id.bg_cancel);
        mScale = (SeekBar) findViewById(R.id.bg_scale);

        mCropper.setBackgroundColor(Color.WHITE);

        mApply.setOnClickListener(this);
        mBack.setOnClickListener(this);

        mScale.setOnSeekBarChangeListener(this);

        // hide the cancel button and the scale bar
        mBack.setVisibility(View.GONE);
        mScale.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();

        int w = bundle.getInt("w");
        int h = bundle.getInt("h");

        mWidth = w;
        mHeight = h;

        // An embedded id takes precedence: the gallery branch runs only when "ext" is present and
        // "embedded" is absent. With neither, no image is set.
        if (bundle.containsKey(EXTRA_EXTERNAL) && !bundle.containsKey(EXTRA_EMBEDDED)) {
            Uri data = getIntent().getData();
            fromAlbums(data);
            if (mBm == null) {
                finish();
                return;
            }
            mCropper.setImageBitmap(mBm);
            mCropper.setCropSize(w, h);
        } else if (bundle.containsKey(EXTRA_EMBEDDED)) {

            String nonExt = bundle.getString(EXTRA_EMBEDDED);

            // The id has the form "pack:scene". The leading-colon test comes first, so ":a.b" is
            // still the common pack; otherwise any dot selects an external pack zip.
            boolean common = nonExt.startsWith(":"); // common pack
            boolean external = nonExt.contains("."); // external pack

            // An id without a colon throws IllegalStateException here and onCreate fails.
            Preconditions.checkState(nonExt.contains(":"));

            if (common) {
                /** from common pack assets **/
                String scene = BackgroundData.makePathToOwn("common",
                        nonExt.split(":")[1]) + "/bg.svg";
                String predefScene = scene;
                mBm = getEmbeddedSvgBg(predefScene, w, h);
            } else if (external) {
                /** from external pack **/
                String scene = BackgroundData.pathToExternalPackZip(nonExt);
                String predefScene = scene;
                getExternalPngBg(predefScene, w, h);
            } else {
                /** from bundled assets **/
                String scene = BackgroundData.makePathToOwn(
                        nonExt.split(":")[0], nonExt.split(":")[1])
                        + "/bg.png";
                String predefScene = scene;
                getEmbeddedPngBg(predefScene, w, h);
            }
            // Finishing here keeps a null bitmap away from the cropper when the chosen loader
            // failed.
            if (mBm == null) {
                finish();
                return;
            }
            mCropper.setImageBitmap(mBm);
            mCropper.setCropSize(w, h);
        }

        mCropper.setOnTransformListener(new AbstractCropper.OnTransformListener() {

            @Override
            public void onScale(float scale) {
                // Inverse of onProgressChanged: scale 1.0 maps to progress 40 and 2.0 to 90, so
                // the bar follows scaling done in the widget.
                mScale.setProgress((int)(scale * 50f - 10f));
            }

            @Override
            public void onRotate(float angle) {
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (mBm != null) {
            mBm.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (fromUser) {
            // Progress 0 gives scale 0.2 and 40 gives 1.0; only user moves are applied, so
            // setProgress from onScale does not feed back into the cropper.
            float scale = (progress + 10) / 50f;
            mCropper.scale(scale);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
