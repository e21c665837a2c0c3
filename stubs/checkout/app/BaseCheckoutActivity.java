/*
 * Stand-in for checkout.app.BaseCheckoutActivity (Android Checkout billing library, repackaged), which is
 * not served: a plain FragmentActivity, as billing is not rebuilt.
 */
package checkout.app;

import android.support.v4.app.FragmentActivity;

public class BaseCheckoutActivity extends FragmentActivity {
}
