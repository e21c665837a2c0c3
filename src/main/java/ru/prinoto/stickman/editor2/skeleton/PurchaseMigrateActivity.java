/*
 * Asks IAPUtils what kind of Stickman install is present and answers most states with a toast. For
 * a free install it sends a request for that app's purchases and waits for the answer broadcast.
 * The receiver is registered in onCreate and unregistered in onDestroy, so an answer is handled
 * only while this activity exists. Each SKU in the answer gets its own onPurchaseReceived call.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ru.prinoto.stickman.editor2.utils.IAPUtils;

/**
 * Requests purchases from an installed Stickman app and receives the answer
 */
public class PurchaseMigrateActivity extends Activity {
  private static final String TAG = "skeleton.PurchaseMigra";
  
  private IAPReceiver mIAPReceiver = new IAPReceiver();
  
  private void onNoPurchases() {
    Toast.makeText(this, "no purchases", Toast.LENGTH_SHORT).show();
    
  }
  
  private void onPurchaseReceived(String iap) {
    Toast.makeText(this, "lalala! " + iap, Toast.LENGTH_SHORT).show();
    
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered before the request below is sent, so an answer that arrives right away is not
    // missed.
    registerReceiver(mIAPReceiver, new IntentFilter("ru.prinoto.stickman.iap.answer"));    
    
    IAPUtils.STICKMAN_STATE state = IAPUtils.isStickmanInstalled();
    
    switch (state) {
    case NONE: {
      Toast.makeText(this, "no stickman", Toast.LENGTH_SHORT).show();
      break;
    }
    case FREE: {
      IAPUtils.sendMigrateIAPRequest();
      // wait for response
      break;
    }
    case PAID: {
      IAPUtils.migrateFromPaid(new Runnable() {
        
        @Override
        public void run() {
          throw new IllegalStateException();
        }
      });
      break;
    }
    case TOO_OLD: {
      Toast.makeText(this, "too old!", Toast.LENGTH_SHORT).show();
      break;
    }
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(mIAPReceiver);
  }
  
  private class IAPReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.e(TAG, "purchases from Stickman: " + (intent.hasExtra("iaps")));
      // A missing iaps extra and an empty array both end in onNoPurchases.
      if (intent.hasExtra("iaps")) {
        String arr[] = intent.getStringArrayExtra("iaps");
        if (arr.length == 0) {
          PurchaseMigrateActivity.this.onNoPurchases();
        } else {
          for (String iap : arr) {
            Log.e(TAG, "sku: "+iap);
            PurchaseMigrateActivity.this.onPurchaseReceived(iap);
          }
        }
      } else {
        PurchaseMigrateActivity.this.onNoPurchases();
      }
    }
  }
}
