package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.StickmanView;

/** The frame operations panel of MainActivity2: add, copy, paste, delete a frame, pick a range. */
public class FrameOpsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FrameOpsFragment";

    private StickmanView mStickmanView;
    private TextView mCaption;
    private View mPaste;
    private View mDelete;

    public void init(StickmanView sview) {
        mStickmanView = sview;
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.animator_frame_ops, container, false);
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mCaption = (TextView) v.findViewById(R.id.frame_ops_caption);
        mPaste = v.findViewById(R.id.frame_ops_paste);
        mDelete = v.findViewById(R.id.frame_ops_delete);
        int[] buttons = {
                R.id.frame_ops_add,
                R.id.frame_ops_copy,
                R.id.frame_ops_paste,
                R.id.frame_ops_delete,
                R.id.frame_ops_range
        };
        for (int id : buttons) {
            v.findViewById(id).setOnClickListener(this);
        }
        updateUI();
        return v;
    }

    @Override
    public void onClick(View v) {
        MainActivity2 host = (MainActivity2) getActivity();
        if (host == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.frame_ops_add:
            host.addFrame();
            break;
        case R.id.frame_ops_copy:
            host.copyFrame();
            break;
        case R.id.frame_ops_paste:
            host.pasteFrame();
            break;
        case R.id.frame_ops_delete:
            host.deleteFrame();
            break;
        case R.id.frame_ops_range:
            host.showRangeDialog(SceneManager.getInstance().getCurrentScene(), new Bundle());
            break;
        }

        Log.d(TAG, "frame op done, frames: " + SceneManager.getInstance().getCurrentScene().getFramesNumber());
        host.updateWidgets(); // refreshes this panel too
    }

    /** Shows the current frame and which operations are possible now. */
    public void updateUI() {
        if (mCaption == null) {
            return;
        }

        Scene scene = SceneManager.getInstance().getCurrentScene();
        mCaption.setText(getString(R.string.frame_ops_caption, scene.getCurrentIndex() + 1, scene.getFramesNumber()));
        mPaste.setEnabled(SceneManager.getInstance().hasFrameToPaste());
        mDelete.setEnabled(SceneManager.getInstance().canDelete());
        if (mStickmanView != null) {
            mStickmanView.invalidate();
        }
    }
}
