/*
 * Turns three PackageUtils install queries into start-up verdicts. hasFailure is inverted: true
 * means the signature check failed. isInstallValid and isEnvironmentValid return true for the
 * acceptable state. The methods hold no state and need no call order.
 */
package it.syvelio.android.veer.util;

import android.content.Context;

/**
 * The install checks VeerApplication runs at start, over PackageUtils.
 */
public class StartupChecks {

    /** True when the app is not signed with the maker's key. */
    public static boolean hasFailure(Context context) {
        return !PackageUtils.hasValidSignature(context);
    }

    /** True when the app was installed from the Play Store. */
    public static boolean isInstallValid(Context context) {
        return PackageUtils.isInstalledFromPlayStore(context);
    }

    /** True when the app is not a debuggable build. */
    public static boolean isEnvironmentValid(Context context) {
        return !PackageUtils.isDebuggable(context);
    }
}
