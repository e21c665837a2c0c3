/*
 * Shows a WhatsNewFragment full screen, inside a FrameLayout built in code with no layout file.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.widgets.WhatsNewFragment;

public class TestActivity extends BaseRoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WhatsNewFragment f = new WhatsNewFragment();
        FrameLayout mainView = new FrameLayout(this);
        mainView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The container needs an id so the fragment transaction below can place the fragment in
        // it; R.id.gift_id is reused for that purpose.
        mainView.setId(R.id.gift_id);
        setContentView(mainView);
        getSupportFragmentManager().beginTransaction().add(R.id.gift_id, f).commit();
    }
}
