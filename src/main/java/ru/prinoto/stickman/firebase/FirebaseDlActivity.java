package ru.prinoto.stickman.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.lansatro.animation2.R;

/**
 * Pack updates come from the maker's content server, which is not part of this build:
 * the screen says that nothing could be fetched.
 */
public class FirebaseDlActivity extends Activity {

    private static final String TAG = "FirebaseDlActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "skip_checks=" + getIntent().getBooleanExtra("skip_checks", false)
                + ": no content server");
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(R.string.store_nothing_fetched);
        setContentView(text);
    }
}
