package ru.prinoto.stickman;

import android.os.Bundle;

import com.lansatro.commons.utils.UIUtils;

import roboguice.activity.RoboFragmentActivity;

/** RoboGuice twin of editor2.BaseActivity. */
public abstract class BaseRoboActivity extends RoboFragmentActivity {

    protected int mStartAnimOrientation = 0;
    protected int mFinishAnimOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
    }

}
