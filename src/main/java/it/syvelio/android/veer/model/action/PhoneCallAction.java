/*
 * Places a direct telephone call to a target number through the platform's ACTION_CALL intent.
 * configureIntent prepares a bare call intent with an empty "tel:" URI and a new-task flag, and
 * setTargetData puts the target's value after that scheme. ACTION_CALL dials without showing a
 * dialer first, so getInterceptor supplies a CALL_PHONE permission dependency. The precondition
 * and rule lists hold the same no-resolver and need-target entries as SmsAction, and the MIME type
 * and profile label come from PhoneTargetAction.
 */
package it.syvelio.android.veer.model.action;

import android.Manifest;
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

public class PhoneCallAction extends PhoneTargetAction {
    /**
     * Marked transient, so it is left out when the action is serialized; after that it is null
     * again, and getInterceptor builds a new one on its next call.
     */
    private transient PermissionDependency interceptor;

    public PhoneCallAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_phonecall);
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_CALL);
        // A number-less "tel:" URI that fills the data slot until setTargetData sets a URI
        // carrying the number.
        intent.setData(Uri.parse("tel:"));
        // The new-task flag lets the intent be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // The value is appended as it stands, with no encoding, so a target value of "+39061234"
        // gives the URI "tel:+39061234".
        intent.setData(Uri.parse("tel:"+target.getValue()));
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // A new list is built on each call, holding one NoResolversDependency.
        ret.add(new NoResolversDependency());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // The flag is true here, as in SmsAction, while the app-based actions pass false.
        ret.add(new NeedTargetDependency(true));
        return ret;
    }

    @Override
    public PermissionDependency getInterceptor() {
        // ACTION_CALL requires the CALL_PHONE runtime permission. The message resource is carried
        // together with it. One instance is kept, so its request count lasts between launches.
        if (interceptor == null) {
            interceptor = new PermissionDependency(new String[]{Manifest.permission.CALL_PHONE}, R.string.dialog_message_phonecallpermission);
        }
        return interceptor;
    }
    @Override
    public String getName() {
        return "PhoneCall";
    }

    @Override
    protected Integer getPackageRes() {
        return null;
    }

    @Override
    public String getActionKey() {
        // The key is shared with SkypeCallAction and TangoCallAction, so only getName tells these
        // three actions apart.
        return "action_audiocall";
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_phonecall;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_empty;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_phonecall_26;
    }

    @Override
    public boolean supportsFavorite() {
        // Favorites are off here, as in SmsAction, while the app-based actions return true.
        return false;
    }

}
