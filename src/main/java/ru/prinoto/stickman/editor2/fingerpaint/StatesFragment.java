package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.prinoto.stickman.editor2.skeleton.BonePicture;

/**
 * The states (frames) of the bone picture being drawn: a tap makes a state active, "+" copies the active
 * one, a long press opens the activity's context menu (tag = state id). Changes broadcast "pic_state_changed".
 */
public class StatesFragment extends Fragment {

    private BonePicture mPicture;
    private LinearLayout mRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scroll = new HorizontalScrollView(getActivity());
        mRow = new LinearLayout(getActivity());
        scroll.addView(mRow);
        update();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        mRow = null;
        super.onDestroyView();
    }

    public void setPicture(BonePicture picture) {
        mPicture = picture;
        update();
    }

    public void selectState(int state) {
        if (mPicture == null || !mPicture.mFrames.containsKey(state)) {
            return;
        }
        mPicture.mActiveState = state;
        update();
        Context ctx = getActivity() != null ? getActivity() : StaticContextHolder.mCtx;
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(FingerPaint.ACTION_STATE_CHANGED));
    }

    public void update() {
        if (mRow == null || mPicture == null) {
            return;
        }
        mRow.removeAllViews();
        int size = ScrProps.scale(64);
        int margin = ScrProps.scale(3);

        List<Integer> states = new ArrayList<Integer>(mPicture.mFrames.keySet());
        Collections.sort(states);
        for (final Integer state : states) {
            ImageView tile = new ImageView(getActivity());
            tile.setImageBitmap(makeThumb(mPicture.mFrames.get(state), size));
            boolean active = state == mPicture.mActiveState;
            tile.setBackgroundColor(active ? Color.parseColor("#ffaf3b") : Color.parseColor("#e0e0e0"));
            tile.setPadding(margin, margin, margin, margin);
            tile.setTag(state);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectState(state);
                }
            });
            getActivity().registerForContextMenu(tile);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            mRow.addView(tile, lp);
        }

        Button add = new Button(getActivity());
        add.setText(R.string.editor_add_state);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int from = mPicture.mFrames.containsKey(mPicture.mActiveState)
                        ? mPicture.mActiveState : mPicture.firstState();
                selectState(mPicture.copyFrameOfState(from));
            }
        });
        mRow.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));
    }

    /** the frame's drawing (its commands, or its bitmap) fitted into a square */
    private static Bitmap makeThumb(BonePicture.PictureFrame frame, int size) {
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(thumb);
        RectF bb;
        boolean vector = frame.mCommands != null && !frame.mCommands.mList.isEmpty();
        if (vector) {
            bb = frame.mCommands.getCommandsBB(true);
        } else if (frame.mBitmap != null) {
            bb = new RectF(0, 0, frame.mBitmap.getWidth(), frame.mBitmap.getHeight());
        } else {
            return thumb;
        }
        float scale = size / Math.max(Math.max(bb.width(), bb.height()), 1f);
        Matrix m = new Matrix();
        m.setTranslate(-bb.left, -bb.top);
        m.postScale(scale, scale);
        m.postTranslate((size - bb.width() * scale) / 2, (size - bb.height() * scale) / 2);
        if (vector) {
            c.setMatrix(m);
            FingerDrawView.drawCommands(c, null, frame.mCommands);
        } else {
            c.drawBitmap(frame.mBitmap, m, null);
        }
        return thumb;
    }
}
