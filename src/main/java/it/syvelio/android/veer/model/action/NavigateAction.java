/*
 * Describes the action that shows a contact's postal address in a map app. Its overrides give the
 * postal-address MIME type used to pick targets, one resolver and one target dependency, and no
 * validity callbacks. configureIntent builds a VIEW intent on a bare geo: URI with NEW_TASK, and
 * setTargetData turns the address into a geo query URI.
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
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;
import java.util.List;

public class NavigateAction extends ShareAction {

    public NavigateAction(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Navigate";
    }

    @Override
    public int getCaptionRes() {
        return R.string.label_action_caption_empty;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_map_26;
    }

    @Override
    public int getActionLabel() {
        return R.string.label_action_navigate;
    }

    @Override
    public String getActionKey() {
        return "action_navigation";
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
        return "vnd.android.cursor.item/postal-address_v2";
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_postal;
    }

    @Override
    public CharSequence getDescription(Context context) {
        return context.getString(R.string.label_action_description_navigate);
    }

    @Override
    public List<ResolverDependency> getPreconditions() {
        // A new list on every call, holding a single resolver dependency.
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
        // Returns null, so no validity check is supplied for address values.
        return null;
    }

    /**
     * The annotation only silences the IDE spell checker for the geo strings; it has no effect at
     * run time.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void configureIntent(Context context, Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        // Only the scheme is set here. setTargetData later replaces this with a URI that carries
        // the address as a query.
        intent.setData(Uri.parse("geo:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Uses the geo query form: fixed coordinates 0,0 with the value passed in "q".
     * Uri.encode encodes the value, so "a b" becomes "geo:0,0?q=a%20b".
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void setTargetData(Intent intent, VeerTarget target) {
        // Encoding keeps characters such as "&" or "#" inside the q value, so they cannot end the
        // query or start a fragment.
        intent.setData(Uri.parse("geo:0,0?q="
                + Uri.encode(target.getValue())));
    }

    @Override
    public PermissionDependency getInterceptor() {
        return null;
    }
}
