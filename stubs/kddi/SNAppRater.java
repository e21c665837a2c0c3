/*
 * Stand-in for kddi.SNAppRater (the KDDI store's rate-this-app prompt), which is not served. The store is
 * not rebuilt, so it never asks: onLaunch returns no dialog.
 */
package kddi;

import android.app.Activity;
import android.app.DialogFragment;

public final class SNAppRater {

    private SNAppRater() {
    }

    public static DialogFragment onLaunch(Activity activity) {
        return null;
    }
}
