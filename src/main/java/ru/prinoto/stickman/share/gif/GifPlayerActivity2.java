package ru.prinoto.stickman.share.gif;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansatro.animation2.R;

import java.io.File;

/**
 * Plays an exported GIF and offers to share it. With share_only it goes straight to the chooser.
 */
public class GifPlayerActivity2 extends Activity {

    private static final String TAG = "GifPlayerActivity2";

    public static final String EXTRA_GIF_PATH = "gif_path";
    public static final String EXTRA_SHARE_ONLY = "share_only";

    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPath = getIntent().getStringExtra(EXTRA_GIF_PATH);
        if (TextUtils.isEmpty(mPath) || !new File(mPath).exists()) {
            Log.e(TAG, "no gif: " + mPath);
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_SHARE_ONLY, false)) {
            share();
            finish();
            return;
        }

        setContentView(R.layout.store_gif_player);
        ViewGroup frame = (ViewGroup) findViewById(R.id.store_gif_frame);
        Movie movie = Movie.decodeFile(mPath);
        View player;
        if (movie != null && movie.duration() > 0) {
            player = new GifView(this, movie);
        } else {
            // no animation decoder: show the first frame
            ImageView image = new ImageView(this);
            image.setImageBitmap(BitmapFactory.decodeFile(mPath));
            player = image;
        }
        frame.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        findViewById(R.id.store_gif_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mPath)));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.store_share_via)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.store_cannot_share, Toast.LENGTH_SHORT).show();
        }
    }

    private static class GifView extends View {
        private final Movie mMovie;
        private long mStart;

        GifView(Context context, Movie movie) {
            super(context);
            mMovie = movie;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            if (mStart == 0) {
                mStart = now;
            }
            mMovie.setTime((int) ((now - mStart) % mMovie.duration()));
            float scale = Math.min(getWidth() / (float) mMovie.width(),
                    getHeight() / (float) mMovie.height());
            canvas.save();
            canvas.translate((getWidth() - mMovie.width() * scale) / 2,
                    (getHeight() - mMovie.height() * scale) / 2);
            canvas.scale(scale, scale);
            mMovie.draw(canvas, 0, 0);
            canvas.restore();
            invalidate();
        }
    }
}
