/*
 * Base for preconditions that need one installed app. Subclasses name the package and the app, and
 * isSatisfied asks the PackageManager for that package. getMessage builds a notice naming the app,
 * whose call-to-action links to its store page. The link uses the market: scheme and falls back to
 * the Play Store web page when no activity can handle it.
 */
package it.syvelio.android.veer.model.dependency;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.text.TextStyler;
import it.syvelio.android.veer.text.link.IntentLinkSpan;
import it.syvelio.android.veer.util.ErrorReporting.PendingErrors;

import java.util.List;

/**
 * Base class for actions that depend on the presence of an external package or app.
 */
public abstract class PackageDependency extends ResolverDependency {

    public abstract String getPackageName(Context context);

    public abstract String getAppName(Context context);

    @Override
    public boolean isSatisfied(Context context, ShareAction action, Contact contact) {
        try {
            String pkg = getPackageName(context);
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // the catch turns that into false.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("TAG_501", e.getMessage());
            return false;
        }
    }

    @Override
    public CharSequence getMessage(Context context, ShareAction action, Contact contact) {
        String appName = getAppName(context);
        String calltoAction = context.getString(R.string.label_dependency_app_calltoaction);
        String message = context.getString(R.string.label_dependency_app_unsatisfied, appName, calltoAction);

        CharSequence result = message;
        // Created only once one of the two pieces is found; if neither the app name nor the
        // call-to-action is found, the plain String is returned.
        SpannableString spannable = null;
        int appNameIndex = message.indexOf(appName);
        if (appNameIndex != -1) {
            spannable = new SpannableString(result);
            spannable.setSpan(
                    new ForegroundColorSpan(TextStyler.getPrimaryTextColor(context)),
                    appNameIndex,
                    appNameIndex + appName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            PendingErrors.reportAndFlush(context, "TAG_501", new Exception("Can't find indexOf " + appName + " in " + message));
        }

        // Searched in message, whose characters equal the spannable's, so these offsets also fit
        // the spannable.
        int calltoActionIndex = message.indexOf(calltoAction);
        if (calltoActionIndex != -1) {
            if (spannable == null) {
                spannable = new SpannableString(result);
            }
            spannable.setSpan(
                    new IntentLinkSpan(getMarketIntent(context)),
                    calltoActionIndex,
                    calltoActionIndex + calltoAction.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            PendingErrors.reportAndFlush(context, "TAG_501", new Exception("Can't find indexOf " + calltoAction + " in " + message));
        }
        result = spannable != null ? spannable : result;
        return result;
    }

    private Intent getMarketIntent(Context context) {
        // For a package com.example.app the intent first targets the market: details page for that
        // id. When no activity resolves it, its data is swapped for the Play Store web page with
        // the same id.
        String pkg = getPackageName(context);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + pkg));
        List<ResolveInfo> resolvers = context.getPackageManager().
                queryIntentActivities(intent, 0);

        if (resolvers == null || resolvers.isEmpty()) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }

        return intent;
    }
}
