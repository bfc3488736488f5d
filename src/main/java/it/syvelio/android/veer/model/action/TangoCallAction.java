/*
 * Starts a Tango voice call with a target profile through a view intent on the contacts data URI,
 * carrying a fixed MIME type. The precondition list holds one TangoApp dependency, the package
 * resource names the Tango app, and no permission interceptor is returned. configureIntent sets
 * the action, data and type, and setTargetData puts the target's value in as the data URI. The
 * description is a plain string resource with no link. TangoChatAction has the same shape with its
 * own MIME type, key, caption and icon.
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

public class TangoCallAction extends ShareAction {

    public TangoCallAction(Context context) {
        super(context);
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_tango_audio);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        ArrayList<ResolverDependency> ret = new ArrayList<ResolverDependency>();
        // Fresh list per call; its single entry is a TangoApp resolver dependency.
        ret.add(new TangoApp());
        return ret;
    }

    @Override
    public List<TargetDependency> getRules() {
        ArrayList<TargetDependency> ret = new ArrayList<TargetDependency>();
        // False, as for the other app-based actions.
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
        // The contacts data URI with "/0" appended.
        intent.setData(Uri.parse(uri+"/0"));
        // This literal is the same string that getMimeType returns, so changing one means changing
        // the other to keep the intent and the reported type in step.
        intent.setType("com.android.htccontacts/chat_capability");
    }
    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // The target value is parsed unchanged as the whole data URI.
        intent.setData(Uri.parse(target.getValue()));
    }


    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }

    @Override
    public String getName() {
        return "TangoCall";
    }

    @Override
    public String getActionKey() {
        // The audio-call key, shared with PhoneCallAction and SkypeCallAction.
        return "action_audiocall";
    }

    @Override
    public int getActionLabel() {
        // Shared with TangoChatAction; the call caption sets this action apart.
        return R.string.label_action_tango;
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_call;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_tango_video_26;
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_tango_profile;
    }

    @Override
    public String getMimeType() {
        // This duplicates the literal in configureIntent; the two are not linked by code.
        return "com.android.htccontacts/chat_capability";
    }

    @Override
    public boolean supportsFavorite() {
        // Favorites are supported, as for every non-phone action shown.
        return true;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // Null: no target-validity callbacks.
        return null;
    }
}
