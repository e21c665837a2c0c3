/*
 * A side panel of four point buttons inflated from a layout, with the panel itself as the click
 * listener for each of them. Copy and delete clicks only post a ModelUpdated(true) event on the
 * default EventBus, and the next and previous clicks post nothing.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class SidePointTools extends FrameLayout implements View.OnClickListener {

    private Button mNextPoint, mPrevPoint, mCopy, mDelete;

    public SidePointTools(Context context) {
        super(context);
        initView();
    }

    public SidePointTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Both constructors call this, so the buttons are looked up only after the layout has been
     * inflated into this frame.
     */
    private void initView() {
        inflate(getContext(), R.layout.side_point_tool, this);

        mNextPoint = (Button) findViewById(R.id.point_next);
        mPrevPoint = (Button) findViewById(R.id.point_prev);
        mCopy = (Button) findViewById(R.id.point_copy);
        mDelete = (Button) findViewById(R.id.point_del);

        for (final View v : new View[]{ mNextPoint, mPrevPoint, mCopy, mDelete }) {
            v.setOnClickListener(this);
        }
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }


    @Override
    public void onClick(View view) {
        // Dispatch goes by view id, not by field, so any view with one of these ids that uses this
        // listener gets the same handling.
        int id = view.getId();
        if (id == R.id.point_next || id == R.id.point_prev) {
            // navigation buttons do nothing
        } else if (id == R.id.point_copy) {
            EventBus.getDefault().post(new ModelUpdated(true));
        } else if (id == R.id.point_del) {
            EventBus.getDefault().post(new ModelUpdated(true));
        }
    }

    public void updateWidgets() {
    }
}
