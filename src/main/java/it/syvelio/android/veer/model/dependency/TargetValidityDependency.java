package it.syvelio.android.veer.model.dependency;

import android.content.Context;

import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.target.VeerTarget;

/**
 * Represents a dependency that a target has to meet.
 * Such dependencies are returned by {@link ShareAction#getCallbacks()}.
 */
public abstract class TargetValidityDependency extends Dependency {


    /**
     * Validity is judged per target through isValidTarget. These overrides only fill the
     * Dependency contract: always satisfied, with an empty message.
     */
    @Deprecated
    @Override
    public boolean isSatisfied(Context context, ShareAction action, Contact contact) {
        return true;
    }

    @Deprecated
    @Override
    public CharSequence getMessage(Context context, ShareAction action, Contact contact) {
        return "";
    }

    /**
     * Checks if a target input is valid.
     *
     * @param context of the Activity, mainly for use in returning errors
     * @param action  for which the check validity
     * @param contact for which to check validity
     * @param target  user input that may be valid or not.
     * @return true if valid, false otherwise
     */
    public abstract boolean isValidTarget(Context context, ShareAction action, Contact contact, VeerTarget target);

    /**
     * Returns a hint on how to fix the data that doesn't pass validation.
     */
    public abstract CharSequence getInvalidMessage(Context context, ShareAction action, Contact contact, VeerTarget target);

}
