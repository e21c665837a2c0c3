package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.AdFragmentInterface;

/** The banner slot under the preview. Ads are not rebuilt: it stays empty. */
public class AdmobFragment extends Fragment implements AdFragmentInterface {

    private static final String TAG = "AdmobFragment";

    public static long mLastLoaded = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = new FrameLayout(getActivity());
        v.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void refresh() {
        Log.d(TAG, "refresh: no ad to show");
    }
}
