/*
 * Debug activity whose buttons drive and inspect the expansion flow by hand. The init button opens
 * ExpansionCheckingActivity when there is no version mapping or the mapped file is missing, and
 * otherwise starts unpacking if the unpacked marker is absent. Other buttons delete the saved
 * expansion files, the stored mapping preference or the exp_test folder on external storage, and
 * one logs all of them. A local receiver reports the unpacking-ready broadcast as a title and a
 * toast.
 */
package ru.prinoto.stickman.expansion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.expansion.downloader.Helpers;
import com.lansatro.animation2.R;

import java.io.File;

public class QuickCheckerActivity extends Activity {
    /**
     * Public and mutable; gates the extra mapping and unpacking logs below.
     */
    public static boolean DEBUG = true;
    
    private BroadcastReceiver mUnpackedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onObbIsReady();
        }
    };

    private void init() {
        // Reaching the else branch means the mapping is not -1 and its file exists, so
        // obbIsUnpacked will not throw here.
        if (needToUpdateObb()) {
            Intent i = new Intent(this, ExpansionCheckingActivity.class);
            startActivity(i);
        } else {
            if (!obbIsUnpacked()) {
                startUnpackingTask();
                setTitle("Unpacking..");
            }
        }
    }
    
    /**
     * Returns true for a missing mapping (-1) or when the mapped version's file is not on disk,
     * which are the two cases that need a download.
     */
    private boolean needToUpdateObb() {
        if (DEBUG) {
            Log.d("_OBB", "checking obb mapping for " + Helpers.getAppVersion());
            Helpers.printObbMapping(this);
        }
        int obb = Helpers.checkOBBMapping(this);
        if (obb == -1) { // no mapping yet
            return true;
        }
        
        if (!Helpers.getObbByVersion(this, obb).exists()) { // OBB file is missing
            return true;
        }
        
        return false;
    }
    
    
    
    /**
     * Throws IllegalStateException when no mapping exists; it is only called after needToUpdateObb
     * has ruled that out.
     */
    private boolean obbIsUnpacked() {
        int obb = Helpers.checkOBBMapping(this);
        if (obb == -1) {
            throw new IllegalStateException();
        }
        return UnpackService.isExpansionFileUnpacked(obb);
    }

    
    private void onObbIsReady() {
        setTitle("OBB is unpacked");
        Toast.makeText(this, "OBB is unpacked", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the mapping again and passes its version and the file's absolute path to
     * Helpers.startObbUnpackingService.
     */
    private void startUnpackingTask() {
        int version = Helpers.checkOBBMapping(this);
        File f = Helpers.getObbByVersion(this, version);
        String path = f.getAbsolutePath();
        
        if (DEBUG) Log.d("_OBB", "starting unpacking task for v" + version);
        Helpers.startObbUnpackingService(this, version, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.obb_debug);
        findViewById(R.id.debug_init).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });
        
        findViewById(R.id.debug_delete_obb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the direct entries of the save folder; listFiles returns null when
                // the folder is missing, and failed deletes are ignored.
                File obbdir = new File(Helpers.getSaveFilePath(getApplicationContext()));
                File[] obbs = obbdir.listFiles();
                if (obbs != null) {
                    for (File obb : obbs) {
                        Log.e("_OBB", "deleting " + obb.getName());
                        obb.delete();
                    }
                }
            }
        });
        

        findViewById(R.id.debug_delete_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the key is gone before the click handler
                // returns.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().remove(ExpansionCheckingActivity.VERSIONS_KEY).commit();
            }
        });

        findViewById(R.id.debug_delete_sd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File sddir = new File(Environment.getExternalStorageDirectory(), "exp_test");
                File[] items = sddir.listFiles();
                // File.delete does not remove non-empty subfolders, so only files and empty
                // folders inside exp_test are removed.
                if (items != null && items.length != 0) {
                    for (File item : items) {
                        item.delete();
                    }
                }
            }
        });

        findViewById(R.id.debug_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string "-" stands in for a missing mapping key.
                String mapping = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString(ExpansionCheckingActivity.VERSIONS_KEY, "-");

                Log.i("STATE", "mapping " + mapping);

                Log.i("_OBB", "OBB dir:");
                File obbdir = new File(Helpers.getSaveFilePath(QuickCheckerActivity.this));
                File[] obbs = obbdir.listFiles();
                if (obbs != null && obbs.length != 0) {
                    for (File obb : obbs) {
                        // Size is divided by 1000, so a 2,500,000-byte file logs as 2500.0.
                        Log.i("_OBB", obb.getName() + " " + obb.length() / 1000f);
                    }
                } else {
                    Log.i("_OBB", "is empty");
                }

                Log.i("_OBB", "SD dir:");
                File sddir = new File(Environment.getExternalStorageDirectory(), "exp_test");
                File[] items = sddir.listFiles();
                if (items != null && items.length != 0) {
                    for (File item : items) {
                        Log.i("_OBB", item.getName());
                    }
                } else {
                    Log.i("_OBB", "is empty");
                }
            }
        });
        
        
        // Registered in onCreate and removed in onDestroy, so the receiver lives for the whole
        // activity.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mUnpackedReceiver, new IntentFilter(UnpackService.ACTION_OBB_UNPACKING_READY));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnpackedReceiver);
    }
}
