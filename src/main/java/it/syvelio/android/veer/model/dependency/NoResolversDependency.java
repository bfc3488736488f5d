package it.syvelio.android.veer.model.dependency;

import android.content.Context;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;

/**
 * Represents a dependency that it is met as long as the action has at least one resolver.
 */
public class NoResolversDependency extends ResolverDependency {

    @Override
    public CharSequence getMessage(Context context, ShareAction action, Contact contact) {
        return context.getString(R.string.label_dependency_noresolvers);
    }

    @Override
    public boolean isSatisfied(Context context, ShareAction action, Contact contact) {
        // Passes null as the second argument; an empty result leaves the dependency unmet.
        return !action.resolvePackages(context, null).isEmpty();
    }
}
