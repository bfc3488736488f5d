/*
 * Starts a Skype video call with a target account through a view intent on the contacts data URI,
 * typed with a Skype video-call MIME type. getDescription formats a help text around a
 * call-to-action phrase and wraps that phrase in a link to a URL from resources. When the phrase
 * cannot be found, it reports the problem and returns the unlinked text. configureIntent and
 * setTargetData build the intent from the MIME type and the target's value, a SkypeApp dependency
 * is the only precondition, and no permission interceptor is returned.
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

public class SkypeVideoCallAction extends ShareAction {

    public SkypeVideoCallAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        // The link target for the description: a view intent on the URL string resource, separate
        // from the video-call intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.label_action_description_skype_url)));

        String calltoaction = context.getString(R.string.label_action_description_skype_calltoaction);
        // The video description takes the phrase as its format argument; the link only appears if
        // the localized format places it in the text.
        String description = context.getString(R.string.label_action_description_skype_video,calltoaction);

        // Only the first match is linked; for calltoaction "app" in "Get the app", index is 8 and
        // the span is 8 to 11.
        int index = description.indexOf(calltoaction);
        if(index!=-1) {
            SpannableStringBuilder span=new SpannableStringBuilder(description);

            // Exclusive-exclusive flags stop text inserted at the span edges from joining the
            // link.
            span.setSpan(new IntentLinkSpan(intent),index,index+calltoaction.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        } else {
            // This tag differs from those in the call and chat actions, so a report shows which
            // description lacked the phrase; the plain string is still returned.
            PendingErrors.reportAndFlush(context, "TAG_505", new Exception("Can't find indexOf "+calltoaction+" in "+description));
            return description;
        }

    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // A new list on each call, holding just the SkypeApp resolver dependency.
        ret.add(new SkypeApp());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // False, matching the other app-based actions.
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
        // The contacts data URI with "/0" on the end.
        intent.setData(Uri.parse(uri+"/0"));
        // The MIME type comes from getMimeType, the value that distinguishes video from the call
        // and chat intents.
        intent.setType(getMimeType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // Parses the target value as the full data URI, with no scheme prefix.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }


    @Override
    public String getName() {
        return "SkypeVideoCall";
    }

    @Override
    public String getActionKey() {
        // "action_videocall" is used by no other action in these files.
        return "action_videocall";
    }

    @Override
    public int getActionLabel() {
        // The same label as the call and chat actions; the video caption and icon distinguish it.
        return R.string.label_action_skype;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_videocall;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_skype_video_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_skype_account;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/com.skype.android.videocall.action";
    }

    @Override
    public boolean supportsFavorite() {
        return true;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // Null: no target-validity callbacks.
        return null;
    }
}
