package ru.prinoto.stickman.editor2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lansatro.commons.utils.UIUtils;

public abstract class BaseActivity extends FragmentActivity {

    protected int mStartAnimOrientation = 0;
    protected int mFinishAnimOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
    }

}
