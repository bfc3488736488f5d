/*
 * Describes the action that opens a contact's website in a browser, as a ShareAction subclass
 * built from fixed overrides. These values give its name, key, icon, label and the website MIME
 * type used to pick targets, and each dependency list holds a single entry. configureIntent builds
 * a VIEW intent on a bare http: URI with FLAG_ACTIVITY_NEW_TASK, and setTargetData swaps in the
 * target's address, adding a scheme when it has none.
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
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.dependency.WebsiteDependency;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class BrowseAction extends ShareAction {

    public BrowseAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Browse";
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_empty;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_browse_26;
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_browse;
    }

    @Override
    public String getActionKey() {
        return "action_browse";
    }

    @Override
    public boolean supportsFavorite() {
        return false;
    }

    @Override
    protected Integer getPackageRes() {
        return null;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/website";
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_website;
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_browse);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        // Each call builds a new list, so a caller that changes the returned list does not affect
        // later calls.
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
        dep.add(new WebsiteDependency());
        return dep;
    }

    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http:"));
        // setFlags replaces any flags already on the intent rather than adding to them, so
        // NEW_TASK is the only flag left after this line.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        String uri = target.getValue();
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            uri = "http://" + uri;
        }
        // setData replaces whatever data the intent held, including the http: URI from
        // configureIntent.
        intent.setData(Uri.parse(uri));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
