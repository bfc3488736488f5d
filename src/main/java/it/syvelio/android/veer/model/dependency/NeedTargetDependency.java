/*
 * A rule met when the action finds at least one target on the contact. Otherwise it produces
 * styled text naming the contact and the profile kind the action needs. That text is optionally
 * followed by a call-to-action linked to an intent from ContactIntents.forContact. A null contact
 * is queued as an error and yields false or empty text rather than throwing. Parts of the text
 * that can't be located are left plain and reported under TAG_504.
 */
package it.syvelio.android.veer.model.dependency;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.intents.ContactIntents;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.text.TextStyler;
import it.syvelio.android.veer.text.link.IntentLinkSpan;
import it.syvelio.android.veer.util.ErrorReporting.PendingErrors;

/**
 * A {@link NeedTargetDependency} is satisfied when the contact has at least one target
 * for the action.
 */
public class NeedTargetDependency extends TargetDependency {

    /**
     * Fixed at construction; it only decides whether the call-to-action sentence is appended and
     * linked, and WhatsappAction passes false to leave it out.
     */
    private boolean withCallToAction;

    public NeedTargetDependency(boolean withCallToAction) {
        this.withCallToAction = withCallToAction;
    }

    @Override
    public boolean isSatisfied(Context context, ShareAction action, Contact contact) {
        if (contact != null) {
            // Any non-empty list from the action's own targets lookup satisfies the rule.
            return action.targets(contact).size() > 0;
        } else {
            //We'll report the error and return "false"
            PendingErrors.queue("NeedTargetDependency", new Exception("Contact parameter is required."));
            // Only queued for a later report, not flushed at once like the TAG_504 misses below.
            return false;
        }
    }

    @Override
    public CharSequence getMessage(Context context, ShareAction action, Contact contact) {
        if (contact != null) {

            // The action's profile label, e.g. WhatsappAction's label for a WhatsApp account.
            String actionProfileLabel = context.getString(action.getProfileLabelRes());

            String calltoAction = null;
            if (withCallToAction) {
                calltoAction = context.getString(R.string.label_dependency_needtarget_calltoaction);
            }

            //Creating special text to show a clickable link.
            SpannableStringBuilder result;
            if (calltoAction != null) {
                // The call-to-action is appended after one space, then text between ° delimiters
                // gets the primary color.
                result = TextStyler.colorDelimited(
                        context.getString(R.string.label_dependency_needtarget, contact.displayName, actionProfileLabel) + " " + calltoAction,
                        '\u00b0',
                        TextStyler.getPrimaryTextColor(context));
            } else {
                result = TextStyler.colorDelimited(
                        context.getString(R.string.label_dependency_needtarget, contact.displayName, actionProfileLabel),
                        '\u00b0',
                        TextStyler.getPrimaryTextColor(context));
            }

            //Now we'll find the indexes of the displayName/actionProfileLabel/calltoAction parts and add
            //the appropriate spans. If we can't find them for some reason, we'll send a report
            //and leave the text without link or primary coloring.
            if (contact.displayName != null) {
                // The null check above is needed because indexOf(null) throws; only the first
                // occurrence of the name is colored.
                int displayNameIndex = result.toString().indexOf(contact.displayName);
                if (displayNameIndex != -1) {
                    result.setSpan(
                            new ForegroundColorSpan(TextStyler.getPrimaryTextColor(context)),
                            displayNameIndex,
                            displayNameIndex + contact.displayName.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    PendingErrors.reportAndFlush(context, "TAG_504", new Exception("Can't find indexOf " + contact.displayName + " in " + result.toString()));
                }
            }

            // Searched in the builder's current text, so the offsets match the builder the span is
            // set on.
            int actionProfileLabelIndex = result.toString().indexOf(actionProfileLabel);
            if (actionProfileLabelIndex != -1) {
                result.setSpan(
                        new ForegroundColorSpan(TextStyler.getPrimaryTextColor(context)),
                        actionProfileLabelIndex,
                        actionProfileLabelIndex + actionProfileLabel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                PendingErrors.reportAndFlush(context, "TAG_504", new Exception("Can't find indexOf " + actionProfileLabel + " in " + result.toString()));
            }

            if (calltoAction != null) {
                // Only the call-to-action becomes clickable; the other two parts are only colored.
                int calltoActionIndex = result.toString().indexOf(calltoAction);
                if (calltoActionIndex != -1) {
                    result.setSpan(
                            new IntentLinkSpan(ContactIntents.forContact(context, contact)),
                            calltoActionIndex,
                            calltoActionIndex + calltoAction.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    PendingErrors.reportAndFlush(context, "TAG_504", new Exception("Can't find indexOf " + calltoAction + " in " + result.toString()));
                }
            }

            return result;
        } else {
            PendingErrors.queue("NeedTargetDependency", new Exception("Contact parameter is required."));
            // Empty text, never null, for a missing contact.
            return "";
        }
    }


}
