/*
 * Accepts an e-mail target only when the whole value matches Android's e-mail pattern. For a
 * failing value it builds a message naming the value and the expected kind, colored with the
 * primary text color. Its call-to-action is linked to an intent from ContactIntents.forContact.
 */
package it.syvelio.android.veer.model.dependency;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Patterns;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.intents.ContactIntents;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.text.TextStyler;
import it.syvelio.android.veer.text.link.IntentLinkSpan;
import it.syvelio.android.veer.util.ErrorReporting.PendingErrors;

/**
 * User input is accepted only if it is a valid e-mail
 */
public class EmailDependency extends TargetValidityDependency {
    @Override
    public CharSequence getInvalidMessage(Context context, ShareAction action, Contact contact, VeerTarget target) {

        String calltoAction = context.getString(R.string.label_dependency_validtarget_fixinab);

        String result = String.format(context.getString(R.string.label_dependency_validtarget),
                target.getDisplayValue(),
                context.getString(R.string.label_target_an_email),
                calltoAction);

        // Characters between ° delimiters get the primary text color; the call-to-action is then
        // searched in this builder's own text, so the span offsets fit it.
        SpannableStringBuilder spannable = TextStyler.colorDelimited(result, '\u00b0', TextStyler.getPrimaryTextColor(context));

        int calltoActionIndex = spannable.toString().indexOf(calltoAction);
        if (calltoActionIndex != -1) {
            spannable.setSpan(
                    new IntentLinkSpan(ContactIntents.forContact(context, contact)),
                    calltoActionIndex,
                    calltoActionIndex + calltoAction.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // On a miss the message is still returned, only without the link, and the error is
            // reported under TAG_503.
            PendingErrors.reportAndFlush(context, "TAG_503", new Exception("Can't find indexOf " + calltoAction + " in " + spannable.toString()));
        }
        return spannable;
    }

    @Override
    public boolean isValidTarget(Context context, ShareAction action, Contact contact, VeerTarget target) {
        String value = target.getValue();
        // matches() needs the entire value to be an address, so surrounding spaces fail, and a
        // null value throws.
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
