package ru.prinoto.stickman.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.FullPreviewOld;
import ru.prinoto.stickman.StickmanApp;

/** The "Watch" tab of the landing screen: the demo and saved scenes, a tap plays one. */
public class WatchFragment extends Fragment {

    private static final String TAG = "WatchFragment";

    private ArrayAdapter<String> mAdapter;
    private List<String> mFiles = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        TextView empty = new TextView(getActivity());
        empty.setText(R.string.watch_empty);
        list.setEmptyView(empty);

        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(mFiles.get(position));
            }
        });
        FrameLayout root = new FrameLayout(getActivity());
        root.addView(empty);
        root.addView(list);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /** Demo scenes and the user's saves, by name; internal (~) and autosaved ones are left out. */
    public void update() {
        String[] list = new File(StickmanApp.SAVED_DIR).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(StickmanApp.EXT_SAVED) && !filename.startsWith("~")
                        && !filename.startsWith("aaa_autosaved");
            }
        });
        if (list == null) {
            list = new String[] {};
        }
        Arrays.sort(list);

        mFiles.clear();
        mFiles.addAll(Arrays.asList(list));
        if (mAdapter != null) {
            mAdapter.clear();
            for (String f : mFiles) {
                mAdapter.add(f.substring(0, f.length() - StickmanApp.EXT_SAVED.length()));
            }
        }
    }

    private void play(String fileName) {
        Log.d(TAG, "watch " + fileName);
        Intent i = new Intent(getActivity(), FullPreviewOld.class);
        i.putExtra(FullPreviewOld.EXTRA_FULL_PATH, new File(StickmanApp.SAVED_DIR, fileName).getAbsolutePath());
        i.putExtra(FullPreviewOld.EXTRA_AUTOEXIT, true);
        startActivity(i);
    }
}
