/*
 * Stand-in for ru.prinoto.stickman.billing3.BillingProcessor (the anjlab in-app billing v3 library,
 * repackaged), which is not served. Billing is not rebuilt: it reports itself initialized (asynchronously,
 * on the main thread, as the library does) and owns nothing. Only a test may set owned products with
 * setOwnedProductsForTest(); the app never calls it.
 */
package ru.prinoto.stickman.billing3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingProcessor {
    private static final String TAG = "BillingProcessor";

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static final List<String> sOwnedForTest = new ArrayList<String>();

    private final IBillingHandler mHandler;
    private boolean mReleased;

    /** For tests only: the products the next listOwnedProducts() calls answer. */
    public static void setOwnedProductsForTest(String... productIds) {
        sOwnedForTest.clear();
        sOwnedForTest.addAll(Arrays.asList(productIds));
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        mHandler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased && mHandler != null) {
                    Log.d(TAG, "billing stand-in initialized, nothing owned");
                    mHandler.onBillingInitialized();
                }
            }
        });
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>(sOwnedForTest);
    }

    public void release() {
        mReleased = true;
    }
}
