/*
 * Describes a chat action with a label, icon, caption, action key and package resource. Its
 * dependency lists, MIME type and interceptor are all null, and both intent hooks leave the intent
 * unchanged.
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

public class LineChatAction extends ShareAction {

    public LineChatAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "LineChat";
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_line_26;
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_line;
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
    public List<ResolverDependency> getPreconditions() {
        // Each of these three dependency getters returns null rather than a list.
        return null;
    }

    @Override
    public List<TargetDependency> getRules() {
        return null;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        return null;
    }

    @Override
    protected Integer getPackageRes() {
        // The package name comes from a string resource, as in the other app-backed actions.
        return R.string.label_line_package;
    }

    @Override
    public String getMimeType() {
        // With no MIME type, this action gives no data kind to look up among a contact's entries.
        return null;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_line_profile;
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.lorem_ipsum);
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {

    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {

    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
