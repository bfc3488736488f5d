/*
 * Defines the Viber audio call action. Its targets are the contact's data rows of the Viber call
 * MIME type, and launching opens a row's value as a URI with ACTION_VIEW, pinned to the Viber
 * package named by a string resource. The ViberApp precondition and a single target rule gate it,
 * and it has no permission interceptor or validity callbacks.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ViberApp;
import it.syvelio.android.veer.model.target.VeerTarget;

public class ViberCallAction extends ShareAction {

	public ViberCallAction(final Context context) {
		super(context);
	}

	public CharSequence getDescription(final Context context) {
		return context.getString(R.string.label_action_description_viber_audio);
	}

	public java.util.List<ResolverDependency> getPreconditions() {
		java.util.ArrayList<ResolverDependency> preconditions = new java.util.ArrayList<>();
		// The only precondition; checkConditions fails, and launch throws, when it is not
		// satisfied.
		preconditions.add(new ViberApp());

		return preconditions;
	}

	public java.util.List<TargetDependency> getRules() {
		java.util.ArrayList<TargetDependency> rules = new java.util.ArrayList<>();
		rules.add(new NeedTargetDependency(false));

		return rules;
	}

	public java.util.List<TargetValidityDependency> getCallbacks() {
		// Null tells launch to skip target validity checks.
		return null;
	}

	public PermissionDependency getInterceptor() {
		// Null tells launch to request no permissions.
		return null;
	}

	protected Integer getPackageRes() {
		return R.string.label_viber_package;
	}

	/**
	 * Runs from the superclass constructor. Intent.setType clears data set before it, so the
	 * intent holds only this type until setTargetData's setData replaces it with the target URI,
	 * which in turn clears the type.
	 */
	protected void configureIntent(final Context context, final Intent intent) {
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("content://com.android.contacts/data/0"));
		intent.setType("vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call");
	}

	protected void setTargetData(Intent intent, VeerTarget target) {
		// Replaces the data with the contact row's value, which launch has already checked is
		// non-empty.
		intent.setData(Uri.parse(target.getValue()));
	}

	public String getName() {
		return "ViberCall";
	}

	public String getActionKey() {
		// Shared with the other audio call actions, ViberOut and WhatsappCall among them.
		return "action_audiocall";
	}

	public int getActionLabel() {
		return R.string.label_action_viber;
	}

	public int getCaptionRes() {
        return R.string.label_action_caption_call;
	}

    public int getIconRes() {
        return R.drawable.ic_action_viber_call_26;
    }

    public int getProfileLabelRes() {
        return R.string.label_target_viber_profile;
    }

	public String getMimeType() {
		// Equal to the type set in configureIntent; targets() uses it to select the contact's data
		// rows.
		return "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call";
	}

	public boolean supportsFavorite() {
		return true;
	}
}
