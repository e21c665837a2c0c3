package ru.prinoto.stickman.editor2.pack;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.editor2.AppStatic;

/**
 * Packs the user's own figures into AnimatingTouch/<name>.atp, a pack other users can install
 */
public class CreatePackActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CreatePackActivity";
    public static final String OUT_DIR = "AnimatingTouch";

    private EditText mName;
    private ListView mItems;
    private TextView mStatus;
    private final List<File> mFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vector_create_pack);
        setTitle(R.string.vector_pack_title);

        mName = (EditText) findViewById(R.id.vector_pack_name);
        mItems = (ListView) findViewById(R.id.vector_pack_items);
        mStatus = (TextView) findViewById(R.id.vector_pack_status);
        findViewById(R.id.vector_pack_create).setOnClickListener(this);

        // own figures, without the editor's temporary files (~preview, ~undo)
        File[] files = new File(AppStatic.CUSTOM_ITEMS_DIR).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ati") && !name.startsWith("~");
            }
        });
        if (files != null) {
            Arrays.sort(files);
            mFiles.addAll(Arrays.asList(files));
        }

        List<String> names = new ArrayList<String>();
        for (File f : mFiles) {
            names.add(f.getName().replaceAll("\\.ati$", ""));
        }
        mItems.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.size(); i++) {
            mItems.setItemChecked(i, true);
        }
        if (mFiles.isEmpty()) {
            mStatus.setText(R.string.vector_pack_no_figures);
        }
    }

    @Override
    public void onClick(View v) {
        String name = mName.getText().toString().trim();
        if (name.length() == 0) {
            mStatus.setText(R.string.vector_pack_no_name);
            return;
        }

        List<File> chosen = new ArrayList<File>();
        SparseBooleanArray checked = mItems.getCheckedItemPositions();
        for (int i = 0; i < mFiles.size(); i++) {
            if (checked != null && checked.get(i)) {
                chosen.add(mFiles.get(i));
            }
        }
        if (chosen.isEmpty()) {
            mStatus.setText(R.string.vector_pack_no_items);
            return;
        }

        File out = new File(new File(Environment.getExternalStorageDirectory(), OUT_DIR),
                name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".atp");
        String message;
        try {
            PackBuilder.build(out, name, chosen);
            message = getString(R.string.vector_pack_created, out.getAbsolutePath());
        } catch (IOException e) {
            Log.d(TAG, "pack failed", e);
            out.delete();
            message = getString(R.string.vector_pack_failed, e.getMessage());
        }
        mStatus.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
