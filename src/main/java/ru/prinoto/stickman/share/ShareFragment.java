package ru.prinoto.stickman.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.SceneManager;

/**
 * Lets the user pick the export format of the current scene and starts FramesGeneratorService.
 */
public class ShareFragment extends DialogFragment {

    private static final String TAG = "ShareFragment";

    static final String[] FORMATS = new String[]{
            FramesGeneratorService.FORMAT_VIDEO,
            FramesGeneratorService.FORMAT_GIF
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[]{
                getString(R.string.store_format_video),
                getString(R.string.store_format_gif)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_share_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startExport(FORMATS[which]);
                    }
                })
                .create();
    }

    private void startExport(String format) {
        // saves the current scene and names it
        Intent intent = SceneManager.getConvertingIntent();
        if (intent == null) {
            Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra(FramesGeneratorService.EXTRA_FORMAT, format);
        Log.d(TAG, "export as " + format);
        getActivity().startService(intent);
        Toast.makeText(getActivity(), R.string.export_processing, Toast.LENGTH_SHORT).show();
    }
}
