/*
 * Describes the WhatsApp chat action for a contact. It is offered only when the WhatsApp package
 * is installed and the contact has at least one target for it. It opens that target through a view
 * intent typed with the WhatsApp profile MIME type. Favorites, target validity callbacks and a
 * permission interceptor are all switched off.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.dependency.WhatsappApp;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class WhatsappAction extends ShareAction {

    public WhatsappAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Whatsapp";
    }

    @Override
    public String getActionKey() {
        return "action_im";
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_whatsapp;
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_whatsapp_chat);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        List<ResolverDependency> preconditions = new ArrayList<ResolverDependency>();
        // The single precondition, WhatsappApp, checks that the package is installed and, if it is
        // missing, gives a message linking to its store page.
        preconditions.add(new WhatsappApp());
        return preconditions;
    }

    @Override
    public List<TargetDependency> getRules() {
        List<TargetDependency> rules = new ArrayList<TargetDependency>();
        // false leaves the call-to-action link out of the missing-target message, so the message
        // only names the contact and the account label.
        rules.add(new NeedTargetDependency(false));
        return rules;
    }

    @Override
    protected Integer getPackageRes() {
        // Same string resource that WhatsappApp checks, so the precondition and the package used
        // here stay in step.
        return R.string.label_whatsapp_package;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_whatsapp_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_whatsapp_account;
    }

    @Override
    public String getMimeType() {
        // Same string that configureIntent sets as the intent type.
        return "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("content://com.android.contacts/data/" + 0));
        intent.setType("vnd.android.cursor.item/vnd.com.whatsapp.profile");
        // setFlags replaces any flags already on the intent; NEW_TASK is what lets a non-Activity
        // context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public boolean supportsFavorite() {
        return false;
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // The target value must already be a full URI string, because it is parsed and used as-is.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // No validity callbacks are defined for WhatsApp targets.
        return null;
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
