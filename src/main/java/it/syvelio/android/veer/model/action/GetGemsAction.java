/*
 * Describes a chat action for a messenger's profile entries in contacts, gated on that app being
 * present. getDescription builds a localized text in which a call-to-action phrase becomes a link
 * that opens the system sync settings. Targets come from contact data of the profile MIME type.
 * The intent is a VIEW on a contacts data URI with that type, and setTargetData then sets the
 * target's own value as the data.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.GetGemsApp;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.text.link.IntentLinkSpan;
import it.syvelio.android.veer.util.ErrorReporting;

import java.util.ArrayList;
import java.util.List;

public class GetGemsAction extends ShareAction {
    public GetGemsAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "GetGems";
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_getgems_26;
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_getgems;
    }

    @Override
    public String getActionKey() {
        return "action_im";
    }

    @Override
    public boolean supportsFavorite() {
        return true;
    }

    @Override
    protected Integer getPackageRes() {
        return R.string.label_getgems_package;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_telegram_account;
    }

    @Override
    public CharSequence getDescription(Context context) {
        // IntentLinkSpan starts this intent when the linked phrase is clicked. The action string
        // opens the platform's sync settings screen.
        Intent intent = new Intent("android.settings.SYNC_SETTINGS");
        String phrase = context.getString(R.string.label_action_description_getgems_calltoaction);
        // The phrase is passed as a format argument, so where it appears in the result depends on
        // the localized template.
        String description = context.getString(R.string.label_action_description_getgems_chat,
                phrase);
        // Example: the phrase "sync" in "Turn on sync now" gives start 8, and the span covers [8,
        // 12).
        int start = description.indexOf(phrase);
        if (start != -1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(description);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the phrase outside
            // the link.
            ssb.setSpan(
                    new IntentLinkSpan(intent),
                    start,
                    start + phrase.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } else {
            Exception e = new Exception("Can't find indexOf " + phrase + " in " + description);
            ErrorReporting.PendingErrors.reportAndFlush(context, "TAG_510", e);
            return description;
        }
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        List<ResolverDependency> dep = new ArrayList<>();
        dep.add(new GetGemsApp());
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
        // Returns null, not an empty list, so this action supplies no validity checks for target
        // values.
        return null;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        // A fixed contacts data URI with row id 0; setTargetData later sets the target's value as
        // the data instead.
        intent.setData(Uri.parse("content://com.android.contacts/data/0"));
        intent.setType("vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
