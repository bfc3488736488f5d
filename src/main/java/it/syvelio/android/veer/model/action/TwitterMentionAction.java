/*
 * Describes a Twitter mention action through its name, action key, label, caption, icon and
 * package resource, all fixed values. It extends ShareAction like the other app actions but
 * overrides only the identity and resource getters and the empty intent hooks shown here.
 * Favorites are enabled.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.List;

public class TwitterMentionAction extends ShareAction {

    public TwitterMentionAction(Context context) {
        super(context);

    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.lorem_ipsum);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        return null;
    }

    @Override
    public List<TargetDependency> getRules() {
        return null;
    }

    @Override
    protected Integer getPackageRes() {
        // A string resource id for the package, as in the other app-based actions.
        return R.string.label_twitter_package;
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
    }

    @Override
    public String getName() {
        // Unique among the action names shown, unlike the key.
        return "TwitterMention";
    }

    @Override
    public String getActionKey() {
        // The compose key, also used by SmsAction; getName separates them.
        return "action_compose";
    }

    @Override
    public int getActionLabel() {
        // The Twitter label, paired with the mention caption and the Twitter icon below.
        return R.string.label_action_twitter;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_mention;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_twitter_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_an_email;
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public boolean supportsFavorite() {
        // True, as for every non-phone action shown.
        return true;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // Null rather than an empty list: no target-validity callbacks.
        return null;
    }
}
