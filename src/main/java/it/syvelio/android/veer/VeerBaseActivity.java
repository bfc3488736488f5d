/*
 * Base for the app's activities: it wraps each activity's context with Calligraphy's wrapper and,
 * while the activity is in the foreground, listens for the in-app billing purchases-updated
 * broadcast and has VeerPreference recheck purchases whenever it arrives.
 */
package it.syvelio.android.veer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import it.syvelio.android.veer.controller.VeerPreference;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class VeerBaseActivity extends AppCompatActivity {

  private IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
  private VeerBaseActivity.PurchaseReceiver purchaseReceiver = new VeerBaseActivity.PurchaseReceiver();

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override protected void onResume() {
    super.onResume();

    // Paired with unregistering in onPause, so the receiver is only active between resume and
    // pause.
    registerReceiver(this.purchaseReceiver, this.purchaseFilter);
  }

  @Override protected void onPause() {
    super.onPause();

    unregisterReceiver(this.purchaseReceiver);
  }

  private static final class PurchaseReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent ignoredIntent) {
      VeerPreference.checkPurchases(context);
    }

  }

}
