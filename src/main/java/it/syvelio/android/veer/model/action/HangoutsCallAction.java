/*
 * Describes a video-call action for contacts' social profile entries and lists two app
 * dependencies as preconditions. targets narrows the contact's entries of the profile MIME type to
 * those whose second value is "14". configureIntent aims a VIEW intent directly at a named
 * activity inside the package returned by resolvePackage, and setTargetData sets the target's
 * value as the data URI. getDescription turns a call-to-action phrase into a link to a URL read
 * from resources.
 */
package it.syvelio.android.veer.model.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.dependency.GooglePlusApp;
import it.syvelio.android.veer.model.dependency.HangoutsApp;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.text.link.IntentLinkSpan;
import it.syvelio.android.veer.util.ErrorReporting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HangoutsCallAction extends ShareAction {

    public HangoutsCallAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "HangoutsCall";
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_videocall;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_hangoutsvideo_26;
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_hangouts;
    }

    @Override
    public String getActionKey() {
        return "action_videocall";
    }

    @Override
    public boolean supportsFavorite() {
        return true;
    }

    @Override
    public Integer getPackageRes() {
        return R.string.label_hangouts_package;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/vnd.googleplus.profile.comm";
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_googleplus_account;
    }

    @Override
    public CharSequence getDescription(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link URL is a string resource, so it can differ per locale like the rest of the
        // text.
        intent.setData(Uri.parse(context.getString(R.string.label_action_description_hangouts_url)));

        String phrase = context.getString(R.string.label_action_description_hangouts_calltoaction);
        String description = context.getString(R.string.label_action_description_hangouts_video,
                phrase);
        // Example: the phrase "here" in "Tap here to start" gives start 4, so the link spans [4,
        // 8). A result of -1 means the template does not contain the phrase as written.
        int start = description.indexOf(phrase);
        if (start != -1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(description);
            ssb.setSpan(
                    new IntentLinkSpan(intent),
                    start,
                    start + phrase.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } else {
            // The report is tagged TAG_508, which keeps it apart from the chat action's TAG_509
            // for the same kind of failure.
            Exception e = new Exception("Can't find indexOf " + phrase + " in " + description);
            ErrorReporting.PendingErrors.reportAndFlush(context, "TAG_508", e);
            return description;
        }
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> dep = new ArrayList<>();
        dep.add(new HangoutsApp());
        dep.add(new GooglePlusApp());
        return dep;
    }

    @Override
    public List<TargetDependency> getRules() {
        List<TargetDependency> dep = new ArrayList<>();
        dep.add(new NeedTargetDependency(false));
        return dep;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // Returns null rather than an empty list, so no validity checks are supplied for target
        // values.
        return null;
    }

    @Override
    public ArrayList<VeerTarget> targets(Contact contact) {
        // findData returns the entries of this MIME type, and the loop then removes in place every
        // entry whose second value is not exactly "14". Entries whose second value is null are
        // removed too, because "14".equals(null) is false.
        ArrayList<VeerTarget> list = contact.findData(getMimeType());
        Iterator<VeerTarget> iter = list.iterator();
        while (iter.hasNext()) {
            if (!"14".equals(iter.next().getValue2())) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling list.remove would raise during the loop.
                iter.remove();
            }
        }
        return list;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        // An explicit component skips intent resolution, so only this activity in the resolved
        // package can receive the intent. If that package has no such activity, starting the
        // intent throws ActivityNotFoundException.
        intent.setComponent(new ComponentName(resolvePackage(context),
                "com.google.android.apps.hangouts.phone.BabelProfileActionActivity"));
        intent.setData(Uri.parse("content://com.android.contacts/data/0"));
        intent.setType("vnd.android.cursor.item/vnd.googleplus.profile.comm");
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // Uri.parse does no validation, so any stored value becomes the data URI as it is.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
