/*
 * Defines the shared launch logic for contact actions. Each subclass supplies an intent template,
 * the contact data MIME type that yields its targets, and lists of preconditions, rules, validity
 * callbacks and a permission interceptor. The constructor builds one intent per instance, and
 * queryActivities, findResolvedActivity and launch then reuse and change it, so the package and
 * data set by one call carry into the next. launch checks preconditions, picks a target by index
 * or by the contact's favorite, runs the interceptor and callbacks, and writes the target into the
 * intent. It then sends analytics events on how the target and package were chosen and starts the
 * activity.
 */
package it.syvelio.android.veer.model.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.databinding.BaseObservable;

import it.syvelio.android.veer.VeerApplication;
import it.syvelio.android.veer.VeerPanelActivity;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for share actions.
 */
public abstract class ShareAction extends BaseObservable implements Serializable {

    /**
     * The Intent used to share.
     */
    private final transient Intent intent = new Intent();
    /**
     * Set when a launch without an index cannot pick among several targets; the next launch on
     * this instance reports target_unresolved and clears it. Being transient, it is lost on
     * serialization.
     */
    private transient boolean unresolved = false;

    /**
     * Creates a share action.
     * <p>
     * When creating a share intent select first the package (to be shared with)
     * then the content (of the intent).
     * </p>
     */
    public ShareAction(final Context context) {
        // Runs before configureIntent, and both calls happen during superclass construction, so
        // getPackageRes and configureIntent must not rely on subclass instance fields, which are
        // still unset at this point.
        intent.setPackage(resolvePackage(context));
        configureIntent(context, intent);
    }

    /**
     * The intent is not written, so a deserialized action is replaced by a new one of the same
     * name, whose constructor builds the intent again.
     */
    protected Object readResolve() {
        // forName returns null for a name it does not know, and a null result from readResolve
        // makes deserialization yield null.
        return forName(VeerApplication.getAppContext(), getName());
    }

    /**
     * Builds a fresh instance of each listed action, each with its own intent, in the order
     * listed; the double-brace form makes an anonymous ArrayList subclass, which, being in a
     * static method, captures only context.
     */
    public static ArrayList<ShareAction> allActions(final Context context) {
        return new ArrayList<ShareAction>() {{
            add(new EmailAction(context));
            add(new NavigateAction(context));
            add(new PhoneCallAction(context));
            add(new SmsAction(context));
            add(new WhatsappAction(context));
            add(new WhatsappCallAction(context));
            add(new BrowseAction(context));
            add(new TelegramAction(context));
            add(new SkypeChatAction(context));
            add(new SkypeCallAction(context));
            add(new SkypeVideoCallAction(context));
            add(new HangoutsChatAction(context));
            add(new HangoutsCallAction(context));
            add(new WeChatChatAction(context));
            add(new WeChatCallAction(context));
            add(new ViberChatAction(context));
            add(new ViberCallAction(context));
            add(new ViberOutAction(context));
            add(new TangoChatAction(context));
            add(new TangoCallAction(context));
            add(new GetGemsAction(context));
        }};
    }

    public static String[] getNames() {
        return new String[]{
                "PhoneCall", "Sms", "Whatsapp", "Email"
        };
    }

    /**
     * Maps a name returned by a subclass's getName back to a new instance; calling equals on the
     * literal means a null name falls through every branch and returns null, as an unknown name
     * does.
     */
    public static ShareAction forName(Context context, String name) {
        if ("Email".equals(name)) {
            return new EmailAction(context);
        } else if ("Navigate".equals(name)) {
            return new NavigateAction(context);
        } else if ("PhoneCall".equals(name)) {
            return new PhoneCallAction(context);
        } else if ("Sms".equals(name)) {
            return new SmsAction(context);
        } else if ("Whatsapp".equals(name)) {
            return new WhatsappAction(context);
        } else if ("WhatsappCall".equals(name)) {
            return new WhatsappCallAction(context);
        } else if ("SkypeChat".equals(name)) {
            return new SkypeChatAction(context);
        } else if ("SkypeCall".equals(name)) {
            return new SkypeCallAction(context);
        } else if ("SkypeVideoCall".equals(name)) {
            return new SkypeVideoCallAction(context);
        } else if ("Browse".equals(name)) {
            return new BrowseAction(context);
        } else if ("HangoutsChat".equals(name)) {
            return new HangoutsChatAction(context);
        } else if ("HangoutsCall".equals(name)) {
            return new HangoutsCallAction(context);
        } else if ("Telegram".equals(name)) {
            return new TelegramAction(context);
        } else if ("TwitterMention".equals(name)) {
            return new TwitterMentionAction(context);
        } else if ("LineChat".equals(name)) {
            return new LineChatAction(context);
        } else if ("WeChatChat".equals(name)) {
            return new WeChatChatAction(context);
        } else if ("WeChatCall".equals(name)) {
            return new WeChatCallAction(context);
        } else if ("ViberChat".equals(name)) {
            return new ViberChatAction(context);
        } else if ("ViberCall".equals(name)) {
            return new ViberCallAction(context);
        } else if ("ViberOut".equals(name)) {
            return new ViberOutAction(context);
        } else if ("TangoChat".equals(name)) {
            return new TangoChatAction(context);
        } else if ("TangoCall".equals(name)) {
            return new TangoCallAction(context);
        } else if ("GetGems".equals(name)) {
            return new GetGemsAction(context);
        }

        return null;
    }

    public abstract CharSequence getDescription(Context context);

    public abstract String getName();

    /**
     * Called once from the constructor to set action, data, type and flags on the instance's
     * shared intent.
     */
    protected abstract void configureIntent(Context context, Intent intent);

    /**
     * Writes the chosen target into the intent after all checks in launch have passed and before
     * the package queries and startActivity.
     */
    protected abstract void setTargetData(Intent intent, VeerTarget target);

    public abstract String getActionKey();

    public abstract int getActionLabel();

    public abstract int getCaptionRes();

    public abstract int getIconRes();

    public abstract int getProfileLabelRes();

    /**
     * Selects which of the contact's data rows become targets, through targets().
     */
    public abstract String getMimeType();

    public abstract boolean supportsFavorite();

    /**
     * Every entry must be satisfied for checkConditions, and therefore launch, to go ahead.
     */
    public abstract java.util.List<ResolverDependency> getPreconditions();

    public abstract java.util.List<TargetDependency> getRules();

    /**
     * May return null, in which case launch performs no target validity checks.
     */
    public abstract java.util.List<TargetValidityDependency> getCallbacks();

    /**
     * May return null, in which case launch requests no permissions.
     */
    public abstract PermissionDependency getInterceptor();

    /**
     * A string resource holding the package name to pin, or null when any package may handle the
     * intent.
     */
    protected abstract Integer getPackageRes();

    /**
     * Returns the only target, or else the one whose value equals the contact's favorite for this
     * action's name. Example: targets a and b with favorite b return b; favorite null or c throws
     * IllegalStateException, which launch records in unresolved. No targets throw
     * IllegalArgumentException.
     */
    public VeerTarget resolveTarget(Contact contact) {
        ArrayList<VeerTarget> targets = targets(contact);
        if (targets.size() == 0) {
            throw new IllegalArgumentException();
        }

        if (targets.size() == 1) {
            return targets.get(0);
        }

        // resolve target using user preferences
        String resolvedTarget = contact.getFavoriteTarget(getName());
        if (resolvedTarget != null) {
            for (VeerTarget target: targets) {
                if (resolvedTarget.equals(target.getValue())) {
                    return target;
                }
            }
        }

        throw new IllegalStateException();
    }

    /**
     * The index must lie from 0 to size minus 1 of the current targets list; with three targets,
     * index 3 or -1 throws IllegalArgumentException.
     */
    public VeerTarget targetAt(Contact contact, int targetIndex) {
        ArrayList<VeerTarget> targets = targets(contact);
        if (targetIndex < 0 || targetIndex >= targets.size()) {
            throw new IllegalArgumentException();
        }

        return targets.get(targetIndex);
    }

    /**
     * Each call asks the contact again rather than caching, so an index refers to the list as it
     * is at that call.
     */
    public ArrayList<VeerTarget> targets(Contact contact) {
        return contact.findData(getMimeType());
    }

    /**
     * Stops at the first unmet precondition, and an empty list passes; no contact is passed here,
     * unlike in checkRules.
     */
    public boolean checkConditions(Context context) {
        for (ResolverDependency resolver: getPreconditions()) {
            if (!resolver.isSatisfied(context, this, null)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same first-failure logic as checkConditions, but each rule also receives the contact.
     */
    public boolean checkRules(Context context, Contact contact) {
        for (TargetDependency rule: getRules()) {
            if (!rule.isSatisfied(context, this, contact)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when getPackageRes is null, which launch reads as no package fixed by the
     * action.
     */
    protected String resolvePackage(final Context context) {
        final Integer res = getPackageRes();
        return (res != null) ? context.getString(res) : null;
    }

    public boolean hasPackage() {
        return getPackageRes() != null;
    }

    /**
     * Returns the activity that would handle the intent without asking, or null. When several
     * activities match with no default, the platform resolves to its chooser,
     * com.android.internal.app.ResolverActivity, which counts as no default here. The intent is
     * used as it stands, so its package must be set first.
     */
    public ResolveInfo findResolvedActivity(final PackageManager pm) {
        final ResolveInfo resolvedActivity = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return (resolvedActivity != null && resolvedActivity.activityInfo != null &&
                !"com.android.internal.app.ResolverActivity".equals(resolvedActivity.activityInfo.name)) ?
                resolvedActivity : null;
    }

    /**
     * Returns the preferred package if it handles the intent, otherwise the package of the
     * default activity or, if there is none, the packages of all matching activities.
     */
    public ArrayList<String> resolvePackages(Context context, String preferredPackage) {

        // Example with matches from p1 and p2: preferred p2 gives [p2]; no preferred match and a
        // default in p1 gives [p1]; no default gives [p1, p2]. No matching activities give an
        // empty list.
        final ArrayList<String> packages = new ArrayList<>();

        // Resolve activity
        List<ResolveInfo> activities = queryActivities(context);

        // Use the preferred package if one of the activities belongs to it.
        if (preferredPackage != null) {
            for (ResolveInfo activity: activities) {
                if (preferredPackage.equals(activity.activityInfo.packageName)) {
                    packages.add(preferredPackage);
                    return packages;
                }
            }
        }

        // Resolve package for activity.
        final ResolveInfo resolvedActivity = findResolvedActivity(context.getPackageManager());
        // findResolvedActivity reads the intent that queryActivities has just reset, so both see
        // the same package setting.
        if (resolvedActivity != null) {
            packages.add(resolvedActivity.activityInfo.packageName);
        } else {
            for (ResolveInfo info : activities) {
                packages.add(info.activityInfo.packageName);
            }
        }

        return packages;
    }

    /**
     * Rewrites the package on the shared intent each call when the action fixes one. Otherwise it
     * clears the favorite package a previous launch pinned.
     */
    public List<ResolveInfo> queryActivities(final Context context) {
        if (hasPackage()) {
            intent.setPackage(resolvePackage(context));
        } else {
            intent.setPackage(null);
        }
        // MATCH_DEFAULT_ONLY limits results to activities supporting CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Returns if the action is launched.
     */
    public boolean launch(VeerPanelActivity launcher, Contact contact, Integer targetIndex, int window) {
        // An unmet precondition throws instead of returning false.
        if (!checkConditions(launcher)) {
            throw new UnsupportedOperationException();
        }
        VeerTarget target;
        // An explicit index bypasses favorite resolution entirely.
        if (targetIndex != null) {
            target = targetAt(contact, targetIndex);
        } else {
            try {
                target = resolveTarget(contact);
            } catch (IllegalStateException e) {
                // Remembers the failed resolution so the next launch reports target_unresolved;
                // the exception still reaches the caller.
                unresolved = true;
                throw e;
            }
        }

        // Intercept for permissions.
        PermissionDependency permissionDependency = getInterceptor();
        if (permissionDependency != null) {
            // When requestPermissions returns false, launch returns false and starts nothing,
            // leaving unresolved as it was.
            if (!permissionDependency.requestPermissions(launcher, this, contact, target, window)) {
                return false;
            }
        }
        // An empty target value is rejected with IllegalArgumentException before any validity
        // callback sees the target.
        if (target.getValue().isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Check target custom property.
        final List<TargetValidityDependency> callbacks = getCallbacks();
        if (callbacks != null) {
            for (TargetValidityDependency callback : callbacks) {
                // Any callback rejecting the target aborts with IllegalArgumentException; a null
                // list skips this step.
                if (!callback.isValidTarget(launcher, this, contact, target)) {
                    throw new IllegalArgumentException();
                }
            }
        }

        // Comes before the package queries below, so they match the intent as it already carries
        // the target data.
        setTargetData(intent, target);

        // Collect statistics: target.
        final List<VeerTarget> allTargets = targets(contact);
        if (unresolved) { // target not resolved by us.
            Analytics.sendEvent(launcher, "widget_stats", "target_unresolved", getName(),
                    (long) allTargets.size());
        } else {
            // Compares values only, so a single target that is also the favorite counts as
            // favorite, not as no choice.
            if (target.getValue().equals(contact.getFavoriteTarget(getName()))) {
                Analytics.sendEvent(launcher, "widget_stats", "target_resolved_favorite",
                        getName(), null);
            } else {
                Analytics.sendEvent(launcher, "widget_stats", "target_resolved_nochoice",
                        getName(), null);
            }
        }
        // Cleared after reporting, so one failed resolution affects a single event.
        unresolved = false;

        // Collect statistics: package.
        final String resolvedPackage = resolvePackage(launcher);
        // Null means the action fixes no package, so the package is inferred from the activities
        // able to handle the intent.
        if (resolvedPackage == null) {
            String favoritePackage = contact.getFavoritePackage(getName());
            ArrayList<String> resolvedPackages = resolvePackages(launcher, favoritePackage);
            // Pins the intent to the favorite, e.g. action "Sms" with favorite p1 reports
            // "Sms+p1". The pin stays on this instance's intent until its next query.
            if (resolvedPackages.contains(favoritePackage)) { // favorite package is used.
                Analytics.sendEvent(launcher, "widget_stats", "package_resolved_favorite",
                        getName() + "+" + favoritePackage, null);
                intent.setPackage(favoritePackage);
            } else if (resolvedPackages.size() == 1) {
                Analytics.sendEvent(launcher, "widget_stats", "package_resolved_nochoice",
                        getName() + "+" + resolvedPackages.get(0), null);
            } else { // package not resolved.
                // Handlers p1 and p2 with no default report Sms+[p1, p2] with value 2; an empty
                // list reports Sms+[] with 0.
                Analytics.sendEvent(launcher, "widget_stats", "package_unresolved",
                        getName() + "+" + resolvedPackages.toString(), (long) resolvedPackages.size());
            }
        } else {
            // the package is fixed by the action.
            Analytics.sendEvent(launcher, "widget_stats", "package_resolved_nochoice",
                    getName() + "+" + resolvedPackage, null);
        }

        try {
            launcher.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is reported, then thrown as UnsupportedOperationException, the same type
            // thrown for an unmet precondition.
            ErrorReporting.PendingErrors.reportAndFlush(launcher, "TAG_500", e);
            throw new UnsupportedOperationException();
        }

        // True means startActivity was called without throwing.
        return true;
    }
}
