/*
 * Opens a Tango chat with a target profile through a view intent on the contacts data URI, typed
 * with a Tango profile MIME type. A single TangoApp dependency forms the precondition list, the
 * package resource names the Tango app, and no permission interceptor is returned. configureIntent
 * sets the action, placeholder data and type, after which setTargetData puts the target's value in
 * as the data URI. The description is a plain string with no link, unlike the Skype actions.
 * TangoCallAction follows the same pattern with a different MIME type, key and icon.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TangoApp;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class TangoChatAction extends ShareAction {

    public TangoChatAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_tango_chat);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // A new list on every call, containing one TangoApp dependency.
        ret.add(new TangoApp());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // False, like the other app-based actions.
        ret.add(new NeedTargetDependency(false));
        return ret;
    }

    @Override
    protected Integer getPackageRes() {
        return R.string.label_tango_package;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        String uri = ContactsContract.Data.CONTENT_URI.toString();
        // Appends "/0" to the contacts data URI.
        intent.setData(Uri.parse(uri+"/0"));
        // Written out here rather than taken from getMimeType; both hold the same string and must
        // be edited together.
        intent.setType("vnd.android.cursor.item/vnd.com.sgiggle.android.profile");
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // Parses the whole target value as the data URI, with no prefix added.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }

    @Override
    public String getName() {
        return "TangoChat";
    }

    @Override
    public String getActionKey() {
        // "action_im" is shared with SkypeChatAction and TelegramAction.
        return "action_im";
    }

    @Override
    public int getActionLabel() {
        // The same label as TangoCallAction; the chat caption and icon mark the difference.
        return R.string.label_action_tango;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_tango_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_tango_profile;
    }

    @Override
    public String getMimeType() {
        // Matches the literal in configureIntent; keep the two identical.
        return "vnd.android.cursor.item/vnd.com.sgiggle.android.profile";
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
