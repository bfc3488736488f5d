/*
 * Shows the details of one share action chosen by name: start() puts the name in the intent under
 * "e_aid", and onCreate reads it back, binds the matching ShareAction to the layout, tints its
 * icon with the accent color and adds an ActionDetailsFragment for the same name.
 */
package it.syvelio.android.veer;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import it.syvelio.android.veer.binding.ActionBinding;
import it.syvelio.android.veer.model.action.ShareAction;

public class ActionDetailsActivity extends VeerBaseActivity {

    public static void start(Context context, String actionName) {
        Intent intent = new Intent(context, ActionDetailsActivity.class);
        intent.putExtra("e_aid", actionName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_actiondetails);

        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String actionKey = getIntent().getStringExtra("e_aid");
        binding.setItem(ShareAction.forName(this, actionKey));
        binding.icon.setColorFilter(ContextCompat.getColor(this, R.color.veer_brand_accent));
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the "actionF" fragment itself and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, ActionDetailsFragment.newInstance(actionKey), "actionF").commit();
        }
    }
}
