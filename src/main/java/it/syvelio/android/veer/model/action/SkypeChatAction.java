/*
 * Opens a Skype chat with a target account through a view intent on the contacts data URI, typed
 * with a Skype chat MIME type. getDescription formats the help text around a call-to-action phrase
 * and links that phrase to a URL from resources, falling back to plain text with an error report
 * when the phrase is missing. configureIntent builds the intent skeleton and setTargetData puts
 * the target's value in as the data URI. A single SkypeApp dependency forms the precondition list,
 * and no permission interceptor is returned.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.SkypeApp;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.text.link.IntentLinkSpan;
import it.syvelio.android.veer.util.ErrorReporting.PendingErrors;

import java.util.ArrayList;
import java.util.List;

public class SkypeChatAction extends ShareAction {

    public SkypeChatAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        // This intent belongs to the link in the description and opens the URL string resource,
        // not the chat.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.label_action_description_skype_url)));

        String calltoaction = context.getString(R.string.label_action_description_skype_calltoaction);
        // The chat description is formatted with the phrase as its argument; the phrase shows up
        // only if the format string has a placeholder for it.
        String description = context.getString(R.string.label_action_description_skype_chat,calltoaction);

        // First occurrence only; with calltoaction "here" in "Install it here", index is 11 and
        // the span runs from 11 to 15.
        int index = description.indexOf(calltoaction);
        if(index!=-1) {
            SpannableStringBuilder span=new SpannableStringBuilder(description);

            // Exclusive on both ends, so text inserted right before or after the phrase does not
            // become part of the link.
            span.setSpan(new IntentLinkSpan(intent),index,index+calltoaction.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        } else {
            // A missing phrase is reported under a tag of its own, distinct from the call and
            // video actions, and the unlinked description is returned so the screen still has
            // text.
            PendingErrors.reportAndFlush(context, "TAG_506", new Exception("Can't find indexOf "+calltoaction+" in "+description));
            return description;
        }

    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // Fresh list per call with one SkypeApp resolver dependency.
        ret.add(new SkypeApp());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // False, like the other Skype, Tango and Telegram actions.
        ret.add(new NeedTargetDependency(false));
        return ret;
    }

    @Override
    protected Integer getPackageRes() {
        return R.string.label_skype_package;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        String uri = ContactsContract.Data.CONTENT_URI.toString();
        // The contacts data URI with "/0" appended.
        intent.setData(Uri.parse(uri+"/0"));
        // The type is read from getMimeType, so changing that method also changes the intent.
        intent.setType(getMimeType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // The target value must already be a complete URI string; it is parsed unchanged.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }

    @Override
    public String getName() {
        return "SkypeChat";
    }

    @Override
    public String getActionKey() {
        // The "action_im" key is shared with TangoChatAction and TelegramAction.
        return "action_im";
    }

    @Override
    public int getActionLabel() {
        // Shared with the other two Skype actions; the chat caption and icon set this one apart.
        return R.string.label_action_skype;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_skype_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_skype_account;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/com.skype.android.chat.action";
    }

    @Override
    public boolean supportsFavorite() {
        return true;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // No target-validity callbacks, reported as null.
        return null;
    }
}
