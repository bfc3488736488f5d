/*
 * Shows one contact's details. start() puts the contact lookup key into the launching intent, and
 * onCreate reads it back and hands it to a newly added ContactDetailsFragment. bindContact pushes
 * a Contact into the layout's data binding.
 */
package it.syvelio.android.veer;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;

import it.syvelio.android.veer.binding.SphereBinding;
import it.syvelio.android.veer.model.contact.Contact;

public class ContactDetailsActivity extends VeerBaseActivity {

    /**
     * The extra name must match the one read in onCreate, or the fragment receives a null lookup
     * key.
     */
    public static void start(Context context, String lookupKey) {
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        intent.putExtra("e_clk", lookupKey);
        context.startActivity(intent);
    }

    private SphereBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_contactdetails);
        setSupportActionBar(binding.toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            String lookupKey = getIntent().getStringExtra("e_clk");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, ContactDetailsFragment.newInstance(lookupKey), "contactF").commit();
        }
    }

    public void bindContact(Contact contact) {
        binding.setItem(contact);
    }
}
