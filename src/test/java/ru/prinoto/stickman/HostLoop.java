package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: runs the services and opens the activities the app starts, as Android would. */
public class HostLoop {
    private static boolean sAssetsReady;
    private static boolean sListening;
    private static long sAssetsAt;

    /** Registers for the assets broadcast, as the landing screen does; call before the activity starts. */
    public static void listenForAssets() {
        sAssetsReady = false;
        sListening = true;
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sAssetsReady = true;
                sAssetsAt = System.currentTimeMillis();
            }
        }, new IntentFilter("stickman.assets"));
    }

    public static boolean assetsReady() {
        return sAssetsReady;
    }

    /** Starts the MAIN/LAUNCHER activity of the manifest as Android does and runs what the app starts. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a new process: the receivers of earlier tests' activities (never paused) must not get this one's broadcasts
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        java.lang.reflect.Field own = StickmanApp.class.getDeclaredField("mAssetsReceiver");
        own.setAccessible(true);
        LocalBroadcastManager.getInstance(app).registerReceiver((BroadcastReceiver) own.get(app),
                new IntentFilter(StickmanApp.ACTION_ASSETS)); // as StickmanApp.onCreate registered it
        listenForAssets();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(app, name);
        return settle(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get());
    }

    /** Runs started services and activities until nothing new happens; returns the activity on top. */
    public static Activity settle(Activity top) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        int startId = 0;
        while (System.currentTimeMillis() < end
                && (System.currentTimeMillis() - quietSince < 1500 || (sListening && !sAssetsReady))) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent s = app.getNextStartedService();
            Intent a = app.getNextStartedActivity();
            if (s != null) {
                Class<? extends Service> cls = Class.forName(resolve(s, true)).asSubclass(Service.class);
                Robolectric.buildService(cls, s).create().startCommand(0, ++startId);
            }
            if (a != null) {
                Class<? extends Activity> cls = Class.forName(resolve(a, false)).asSubclass(Activity.class);
                top = Robolectric.buildActivity(cls, a).setup().get();
            }
            if (s != null || a != null) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
            quietSince = Math.max(quietSince, sAssetsAt + 500); // what the assets broadcast starts runs on
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    private static String resolve(Intent i, boolean service) {
        ComponentName c = i.getComponent();
        if (c != null) {
            return c.getClassName();
        }
        Context ctx = RuntimeEnvironment.getApplication();
        ResolveInfo ri = service ? ctx.getPackageManager().resolveService(i, 0)
                : ctx.getPackageManager().resolveActivity(i, 0);
        return service ? ri.serviceInfo.name : ri.activityInfo.name;
    }
}
