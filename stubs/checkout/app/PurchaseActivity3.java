/*
 * Stand-in for checkout.app.PurchaseActivity3 (the purchase screen of the repackaged Android Checkout
 * library), which is not served. Billing is not rebuilt: it only says that purchases are not available;
 * Back closes it. Nothing is ever bought.
 */
package checkout.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.lansatro.animation2.R;

public class PurchaseActivity3 extends Activity {
    private static final String TAG = "PurchaseActivity3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "purchase requested: billing is not available");
        TextView text = new TextView(this);
        text.setId(R.id.stubs_purchase_message);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.stubs_purchase_unavailable);
        setContentView(text);
    }
}
