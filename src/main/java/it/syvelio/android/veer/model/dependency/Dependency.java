package it.syvelio.android.veer.model.dependency;

import android.content.Context;

import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;

/**
 * Represents any required condition an action needs to meet in order to behave properly.
 */
public abstract class Dependency {

    /**
     * Each subclass pairs this check with getMessage; the shown subclasses never return a null
     * message.
     */
    public abstract boolean isSatisfied(Context context, ShareAction action, Contact contact);

    public abstract CharSequence getMessage(Context context, ShareAction action, Contact contact);
}
