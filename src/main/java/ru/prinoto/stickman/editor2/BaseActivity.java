/*
 * Applies a shared window setup on creation and screens layout <fragment> tags during inflation: a
 * tag whose class resolves to a non-support Fragment type gets null so the platform builds it, and
 * every other view goes to FragmentActivity.
 */
package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.lansatro.commons.utils.UIUtils;

public abstract class BaseActivity extends FragmentActivity {

    protected int mStartAnimOrientation = 0;
    protected int mFinishAnimOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
    }

    /**
     * support-v4 r7 takes every layout <fragment> for a support Fragment; native ones (SlotsFragment in
     * landing_editor) are left to the platform, as later support libraries do.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            String cls = attrs.getAttributeValue(null, "class");
            if (cls == null) {
                cls = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
            try {
                // Loading with initialize false runs no static initializers; if the class can't be
                // found, the trace is printed and inflation falls through to super.
                if (cls != null && !Fragment.class.isAssignableFrom(Class.forName(cls, false, getClassLoader()))) {
                    return null;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onCreateView(name, context, attrs);
    }

}
