/*
 * Picks the first screen at launch. After initializing VeerPreference it opens the walkthrough on
 * first run and the configuration screen otherwise, then finishes so it does not stay in the back
 * stack.
 */
package it.syvelio.android.veer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.syvelio.android.veer.controller.VeerPreference;

public class RoutingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VeerPreference.initialize(getApplicationContext(), false);

        Intent intent = VeerPreference.isFirstRun(getApplicationContext()) ?
                new Intent(this, WalkthroughActivity.class) :
                new Intent(this, ConfigurationActivity.class);
        startActivity(intent);

        finish();
    }
}
