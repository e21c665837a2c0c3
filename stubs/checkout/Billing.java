/*
 * Stand-in for checkout.Billing (Solovyev's Android Checkout billing library, repackaged), which is not
 * served. Billing is not rebuilt: this only keeps its configuration; nothing is ever bought.
 */
package checkout;

import android.content.Context;

public final class Billing {
    private static final String TAG = "Billing";

    public interface Configuration {
        String getPublicKey();
    }

    public static abstract class DefaultConfiguration implements Configuration {
    }

    private final Context mContext;
    private final Configuration mConfiguration;

    public Billing(Context context, Configuration configuration) {
        // called from a field initializer of the Application: the context is only kept
        mContext = context;
        mConfiguration = configuration;
    }
}
