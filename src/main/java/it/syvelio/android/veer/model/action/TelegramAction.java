/*
 * Opens a Telegram conversation with a target account through a view intent on the contacts data
 * URI, typed with a Telegram profile MIME type. The precondition list holds only a TelegramApp
 * dependency, the package resource names the Telegram app, and no permission interceptor is
 * returned. configureIntent builds the intent skeleton with a new-task flag, and setTargetData
 * puts the target's value in as the data URI. The description is a plain string resource, and the
 * action supports favorites.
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
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.dependency.TelegramApp;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class TelegramAction extends ShareAction {
    public TelegramAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_telegram);
    }



    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // Fresh list per call whose only item is a TelegramApp resolver dependency.
        ret.add(new TelegramApp());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // False, matching the other app-based actions; only the phone actions pass true.
        ret.add(new NeedTargetDependency(false));
        return ret;
    }

    @Override
    protected Integer getPackageRes() {
        return R.string.label_telegram_package;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        String uri = ContactsContract.Data.CONTENT_URI.toString();
        // The contacts data URI with "/0" appended.
        intent.setData(Uri.parse(uri+"/0"));
        // Same string as getMimeType returns, written out a second time; edit both together.
        intent.setType("vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile");
        // Lets the intent start from a non-Activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // The target value is parsed unchanged as the complete data URI.
        intent.setData(Uri.parse(target.getValue()));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }

    @Override
    public String getName() {
        return "Telegram";
    }

    @Override
    public String getActionKey() {
        // Shares "action_im" with the Skype and Tango chat actions; getName is what distinguishes
        // them.
        return "action_im";
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_telegram;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_telegram_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_telegram_account;
    }

    @Override
    public String getMimeType() {
        // Duplicates the type literal in configureIntent.
        return "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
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
