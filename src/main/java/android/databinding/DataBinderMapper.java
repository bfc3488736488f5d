/*
 * Resolves data-binding layouts in two steps that must list the same fifteen layouts. getLayoutId
 * turns a root view's tag into a layout resource id, and getDataBinder builds the matching binding
 * object over the inflated root for that id. convertBrIdToString turns a bindable property id into
 * its name by indexing the BR_NAMES table. No state is kept between calls, since every lookup
 * reads only constants.
 */
package android.databinding;

import android.view.View;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.binding.ActionAdvancedOptionBinding;
import it.syvelio.android.veer.binding.ActionBinding;
import it.syvelio.android.veer.binding.ActionDetailsBinding;
import it.syvelio.android.veer.binding.ActionPickBinding;
import it.syvelio.android.veer.binding.AppWidgetContactConfigureDialogBinding;
import it.syvelio.android.veer.binding.ColorSwatchItemBinding;
import it.syvelio.android.veer.binding.ContactBinding;
import it.syvelio.android.veer.binding.ContactDetailsBinding;
import it.syvelio.android.veer.binding.ContactDetailsItemBinding;
import it.syvelio.android.veer.binding.InAppPurchaseItemBinding;
import it.syvelio.android.veer.binding.PremiumSlotsPackDialogBinding;
import it.syvelio.android.veer.binding.ProblemBinding;
import it.syvelio.android.veer.binding.SphereBinding;
import it.syvelio.android.veer.binding.VeerConfigActionItemBinding;
import it.syvelio.android.veer.binding.VisibilityOptionsDialogBinding;

/**
 * Maps each bound layout to its binding class, for DataBindingUtil. A layout's root carries the
 * tag "layout/&lt;name&gt;_0".
 */
public class DataBinderMapper {

    /**
     * The app's minSdkVersion. At 14 or more, ViewDataBinding keeps bindings in view tags by id.
     */
    public static final int TARGET_MIN_SDK = 16;

    /**
     * Names of the BR property ids, indexed by id.
     */
    private static final String[] BR_NAMES = new String[]{
            "_all",
            "action",
            "color",
            "captionRes",
            "color",
            "contact",
            "detailColor",
            "incompatibleColor",
            "iconRes",
            "actionLabel",
            "veerColor",
            "label",
            "product",
            "style",
            "swatchColor",
            "usePhoto"};

    public DataBinderMapper() {
    }

    /**
     * Compares the id against each bound layout in turn and wraps the root view in that layout's
     * binding class; the binding's own constructor maps the views. The pairing does not follow the
     * layout name: activity_actiondetails gets ActionBinding, activity_contactdetails gets
     * SphereBinding and fragment_dialog_launchmodehandle gets VisibilityOptionsDialogBinding. A
     * typed inflate method that casts to a different class would fail.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_actiondetails) {
            return new ActionBinding(bindingComponent, view);
        } else if (layoutId == R.layout.activity_contactdetails) {
            return new SphereBinding(bindingComponent, view);
        } else if (layoutId == R.layout.fragment_contactdetails) {
            return new ContactDetailsBinding(bindingComponent, view);
        } else if (layoutId == R.layout.fragment_actiondetails) {
            return new ActionDetailsBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_veerconfig_action) {
            return new VeerConfigActionItemBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_veerconfig_action_pick) {
            return new ActionPickBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_veerconfig_contact) {
            return new ContactBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_veerconfig_contactdetails) {
            return new ContactDetailsItemBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_veerconfig_problem) {
            return new ProblemBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_veerconfig_actionadvancedoption) {
            return new ActionAdvancedOptionBinding(bindingComponent, view);
        } else if (layoutId == R.layout.listitem_inappurchase) {
            return new InAppPurchaseItemBinding(bindingComponent, view);
        } else if (layoutId == R.layout.griditem_colorswatch) {
            return new ColorSwatchItemBinding(bindingComponent, view);
        } else if (layoutId == R.layout.fragment_dialog_appwidget_contact_configure) {
            return new AppWidgetContactConfigureDialogBinding(bindingComponent, view);
        } else if (layoutId == R.layout.fragment_dialog_premium_slotspack) {
            return new PremiumSlotsPackDialogBinding(bindingComponent, view);
        } else if (layoutId == R.layout.fragment_dialog_launchmodehandle) {
            return new VisibilityOptionsDialogBinding(bindingComponent, view);
        }
        // Reached by every id not matched above, including 0 from an unknown tag, so callers must
        // handle null.
        return null;
    }

    /**
     * No bound layout has a merge root, so there is never more than one root view to bind.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Maps the tag written on a bound layout's root back to its resource id by exact string match.
     * For example "layout/griditem_colorswatch_0" gives R.layout.griditem_colorswatch, which
     * getDataBinder then turns into a ColorSwatchItemBinding. A tag with another suffix, such as
     * "_1", or a layout not listed here is unmatched.
     */
    public int getLayoutId(String tag) {
        // A view without a tag is not a bound root, so 0 is returned, which no resource id uses.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_actiondetails_0":
                return R.layout.activity_actiondetails;
            case "layout/activity_contactdetails_0":
                return R.layout.activity_contactdetails;
            case "layout/fragment_contactdetails_0":
                return R.layout.fragment_contactdetails;
            case "layout/fragment_actiondetails_0":
                return R.layout.fragment_actiondetails;
            case "layout/listitem_veerconfig_action_0":
                return R.layout.listitem_veerconfig_action;
            case "layout/listitem_veerconfig_action_pick_0":
                return R.layout.listitem_veerconfig_action_pick;
            case "layout/listitem_veerconfig_contact_0":
                return R.layout.listitem_veerconfig_contact;
            case "layout/listitem_veerconfig_contactdetails_0":
                return R.layout.listitem_veerconfig_contactdetails;
            case "layout/listitem_veerconfig_problem_0":
                return R.layout.listitem_veerconfig_problem;
            case "layout/listitem_veerconfig_actionadvancedoption_0":
                return R.layout.listitem_veerconfig_actionadvancedoption;
            case "layout/listitem_inappurchase_0":
                return R.layout.listitem_inappurchase;
            case "layout/griditem_colorswatch_0":
                return R.layout.griditem_colorswatch;
            case "layout/fragment_dialog_appwidget_contact_configure_0":
                return R.layout.fragment_dialog_appwidget_contact_configure;
            case "layout/fragment_dialog_premium_slotspack_0":
                return R.layout.fragment_dialog_premium_slotspack;
            case "layout/fragment_dialog_launchmodehandle_0":
                return R.layout.fragment_dialog_launchmodehandle;
        }
        // Unknown tags also give 0, and getDataBinder returns null for 0.
        return 0;
    }

    /**
     * Bounds-checked lookup in BR_NAMES: id 5 gives "contact", while -1, or 16 (the table's
     * length), gives null instead of throwing. The ids match the ones the bindings use, so 1 is
     * "action", 3 is "captionRes", 8 is "iconRes" and 9 is "actionLabel".
     */
    public String convertBrIdToString(int id) {
        if (id < 0 || id >= BR_NAMES.length) {
            return null;
        }
        return BR_NAMES[id];
    }
}
