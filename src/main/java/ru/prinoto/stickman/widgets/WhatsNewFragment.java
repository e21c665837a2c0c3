package ru.prinoto.stickman.widgets;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;

/** Tells what the current version brings. */
public class WhatsNewFragment extends Fragment {

    private static final String TAG = "WhatsNewFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(getActivity());
        title.setTextSize(20);
        title.setText(getString(R.string.whats_new_title, version == null ? "" : version));
        root.addView(title);

        TextView body = new TextView(getActivity());
        body.setText(R.string.whats_new_body);
        root.addView(body);
        return root;
    }
}
