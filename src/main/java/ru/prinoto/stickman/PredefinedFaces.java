/*
 * Shows a dialog with a grid of face images taken from the app assets folder "faces/<sceneName>".
 * When a face is tapped, the dialog decodes that image, hands it to mHost.applyFace and closes.
 * The adapter lists the asset file names once, when it is built. Each thumbnail is decoded only
 * when its cell is first shown, and the result is cached by file name. The column count is set
 * once, after the first layout pass, from the root view's width.
 */
package ru.prinoto.stickman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PredefinedFaces extends Dialog {

    private GridView mGrid;
    private FacesAdapter mAdapter;
    private String mSceneName;
    /**
     * Must be assigned by the caller before any item is clicked, since the click handler
     * dereferences it.
     */
    SelectFaceFragment mHost;
    private static int THUMB_SIZE = ScrProps.scale(90);

    public PredefinedFaces(Context context, String sceneName) {
        super(context);
        mSceneName = sceneName;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.predefined_faces);

        mGrid = (GridView) findViewById(R.id.predefined_faces);

        mAdapter = new FacesAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setBackgroundColor(Color.WHITE);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Decodes the asset afresh rather than reusing the adapter's cached bitmap; the
                // chosen face is applied at offsets 0, 0.
                mHost.applyFace(mAdapter.getThumb(mAdapter.getItem(position).toString()), 0, 0);
                dismiss();
            }
        });

        final View root = findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Integer division drops the remainder: with a 90 px thumb, a 10 px gap and a 720
                // px root, the grid gets 7 columns.
                int ncol = root.getWidth() / (THUMB_SIZE + ScrProps.scale(10));
                mGrid.setNumColumns(ncol);
                // The listener removes itself so the column count is computed only on the first
                // layout.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    class FacesAdapter extends BaseAdapter {

        private List<String> mFaces = new LinkedList<String>();
        private Context mCtx = PredefinedFaces.this.getContext();
        private Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

        public FacesAdapter() {
            try {
                mFaces.clear();
                // If listing fails, mFaces stays empty and the grid shows no items.
                mFaces.addAll(Arrays.asList(mCtx.getAssets().list("faces/" + mSceneName)));
                // Removes the non-image descriptor so it never appears as a cell.
                mFaces.remove("faces.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private Bitmap getThumb(String name) {
            InputStream is = null;
            Bitmap b = null;
            try {
                is = mCtx.getAssets().open("faces/" + mSceneName + "/" + name);
                b = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }

            return b;
        }


        @Override
        public int getCount() {
            return mFaces.size();
        }

        @Override
        public Object getItem(int position) {
            return mFaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView v;
            if (convertView == null) {  // if it's not recycled, create a new one

                v = new ImageView(getContext());

            } else {
                v = (ImageView) convertView;
            }

            // Reapplied on every call because recycled views may come from any position.
            v.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
            Bitmap b;
            String key = getItem(position).toString();
            // Uses containsKey, so a failed decode is cached as null and not retried.
            if (mCache.containsKey(key)) {
                b = mCache.get(key);
            } else {
                b = getThumb(key);
                mCache.put(key, b);
            }
            v.setImageBitmap(b);
            return v;
        }
    }
}
