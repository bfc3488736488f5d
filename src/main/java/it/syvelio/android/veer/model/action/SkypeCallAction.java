/*
 * Starts a Skype voice call with a target account through a view intent on the contacts data URI,
 * typed with a Skype call MIME type. getDescription builds the help text and turns its
 * call-to-action phrase into a link that opens a URL taken from resources. configureIntent fills
 * the intent skeleton, setTargetData puts the target's value in as the data URI, and the
 * precondition list holds a single SkypeApp dependency; no permission interceptor is returned.
 * SkypeChatAction and SkypeVideoCallAction follow the same structure and differ in resources, MIME
 * type, name, key and error tag.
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

public class SkypeCallAction extends ShareAction {

    public SkypeCallAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        // The link's intent, not the call intent: it opens the URL read from the description-URL
        // string resource.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.label_action_description_skype_url)));

        String calltoaction = context.getString(R.string.label_action_description_skype_calltoaction);
        // The phrase is passed as the format argument, so it appears inside the description only
        // if the localized format string has a placeholder for it.
        String description = context.getString(R.string.label_action_description_skype_audio,calltoaction);

        // indexOf returns the first occurrence; for example, with calltoaction "get it" (6 chars)
        // in "Tap get it now", index is 4 and the link covers characters 4 to 10.
        int index = description.indexOf(calltoaction);
        if(index!=-1) {
            SpannableStringBuilder span=new SpannableStringBuilder(description);

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the phrase out of the
            // link.
            span.setSpan(new IntentLinkSpan(intent),index,index+calltoaction.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        } else {
            // When a localized string lacks the phrase, the problem is reported under this
            // action's own tag and the description is still returned, as plain unlinked text.
            PendingErrors.reportAndFlush(context, "TAG_507", new Exception("Can't find indexOf "+calltoaction+" in "+description));
            return description;
        }

    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // A fresh list on each call, whose only entry is a SkypeApp resolver dependency.
        ret.add(new SkypeApp());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // False, as for every app-based action shown; PhoneCallAction and SmsAction pass true.
        ret.add(new NeedTargetDependency(false));
        return ret;
    }

    @Override
    protected Integer getPackageRes() {
        // A string resource id; the phone and SMS actions return null here instead.
        return R.string.label_skype_package;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        String uri = ContactsContract.Data.CONTENT_URI.toString();
        intent.setData(Uri.parse(uri+"/0"));
        // Uses the same MIME string that getMimeType reports to callers, so the two cannot drift
        // apart.
        intent.setType(getMimeType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // The whole target value is parsed as the URI; unlike the phone actions, no scheme is put
        // in front of it.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }

    @Override
    public String getName() {
        return "SkypeCall";
    }

    @Override
    public String getActionKey() {
        // Same key as PhoneCallAction and TangoCallAction; getName is what tells them apart.
        return "action_audiocall";
    }

    @Override
    public int getActionLabel() {
        // This label is shared by all three Skype actions; getCaptionRes and getIconRes are what
        // differ.
        return R.string.label_action_skype;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_call;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_skype_call_26;
    }



    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_skype_account;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/com.skype.android.skypecall.action";
    }

    @Override
    public boolean supportsFavorite() {
        return true;
    }


    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // Null rather than an empty list: no target-validity callbacks.
        return null;
    }
}
