/*
 * Stand-in for kddi.push.util.NotificationUtil (the KDDI push library's notifications), which is not
 * served. Push is not rebuilt: the error is only logged.
 */
package kddi.push.util;

import android.content.Context;
import android.util.Log;

public final class NotificationUtil {
    private static final String TAG = "NotificationUtil";

    private NotificationUtil() {
    }

    public static void showErrorNotification(Context context, String message) {
        Log.w(TAG, "push error: " + message);
    }
}
