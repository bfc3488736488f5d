/*
 * Describes the action that composes an email to a contact's address. Its fixed overrides give the
 * email MIME type used to pick targets, a single entry in each dependency list and no package
 * resource. configureIntent builds a SENDTO intent on a bare mailto: URI with NEW_TASK and, when a
 * context is given, adds a body that ends in a localized signature. setTargetData then sets the
 * recipient.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.EmailDependency;
import it.syvelio.android.veer.model.dependency.NeedTargetDependency;
import it.syvelio.android.veer.model.dependency.NoResolversDependency;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class EmailAction extends ShareAction {

    public EmailAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Email";
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_empty;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_email_26;
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_email;
    }

    @Override
    public String getActionKey() {
        return "action_compose";
    }

    @Override
    public boolean supportsFavorite() {
        return false;
    }

    @Override
    public Integer getPackageRes() {
        return null;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/email_v2";
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_an_email;
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_email);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        // A new list is built on each call, so callers can keep or modify it without affecting
        // other callers.
        List<ResolverDependency> dep = new ArrayList<>();
        dep.add(new NoResolversDependency());
        return dep;
    }

    @Override
    public List<TargetDependency> getRules() {
        List<TargetDependency> dep = new ArrayList<>();
        dep.add(new NeedTargetDependency(true));
        return dep;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        List<TargetValidityDependency> dep = new ArrayList<>();
        dep.add(new EmailDependency());
        return dep;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        // SENDTO with a mailto: URI matches apps by the URI scheme, unlike SEND, which matches by
        // MIME type.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The signature comes from a string resource, so without a context the text extra is left
        // out and only the action, data and flags are set.
        if (context != null) {
            // Five newline characters come before the signature, so it sits several lines below
            // the start of the body, where the user's text begins.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n" +
                    context.getString(R.string.label_sent_from_veer_launcher));
        }
    }

    /**
     * fromParts stores the address as the scheme-specific part. Characters such as "?" or "#" are
     * encoded, so they cannot start a query or a fragment. The same address is also placed in
     * EXTRA_EMAIL, as the one-element array that extra holds.
     */
    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        intent.setData(Uri.fromParts("mailto", target.getValue(), null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{target.getValue()});
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
