/*
 * Opens a text-message composer addressed to a target phone number through an ACTION_SENDTO intent
 * on the "smsto" scheme. It inherits the phone MIME type and profile label from PhoneTargetAction
 * and uses the same preconditions and rules as PhoneCallAction, but it returns no permission
 * interceptor, because ACTION_SENDTO only opens a composer and needs no runtime permission.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.NoResolversDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class SmsAction extends PhoneTargetAction {
    public SmsAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_sms);
    }



    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // A new list with one NoResolversDependency, as in PhoneCallAction.
        ret.add(new NoResolversDependency());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // True, matching PhoneCallAction; the app-based actions pass false.
        ret.add(new NeedTargetDependency(true));
        return ret;
    }

    @Override
    protected Integer getPackageRes() {
        // Null, so no package resource is given, unlike the app-based actions.
        return null;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_SENDTO);
        // An "smsto:" URI with no recipient, holding the data slot until setTargetData provides
        // one with the number.
        intent.setData(Uri.parse("smsto:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // fromParts encodes the value as the scheme-specific part, so spaces and reserved
        // characters stay inside the number; "555 1234" becomes "smsto:555%201234".
        intent.setData(Uri.fromParts("smsto",target.getValue(),null));
    }

    @Override
    public PermissionDependency getInterceptor() {
        // Null: opening the composer needs no runtime permission.
        return null;
    }

    @Override
    public String getName() {
        return "Sms";
    }

    @Override
    public String getActionKey() {
        // "action_compose" is also TwitterMentionAction's key; getName separates them.
        return "action_compose";
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_sms;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_empty;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_sms_26;
    }

    @Override
    public boolean supportsFavorite() {
        // No favorites, as with PhoneCallAction.
        return false;
    }

}
