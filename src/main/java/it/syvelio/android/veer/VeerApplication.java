/*
 * Sets up the process at start. onCreate stores the application context in a static field that
 * every static getter below depends on, and runs three startup checks that throw if any fails. It
 * then configures the default font, crash reporting and the last-seen version code. Crash
 * reporting is disabled when the usage-statistics preference is off, and that preference defaults
 * to on.
 */
package it.syvelio.android.veer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.util.StartupChecks;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class VeerApplication extends MultiDexApplication {

    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static getters, including getVersionCode used later in this
        // method, have a context.
        appContext = this;

        // A failing check ends startup here, before fonts, crash reporting or version tracking are
        // configured.
        if (StartupChecks.hasFailure(this))
            throw new NullPointerException("a");

        if (!StartupChecks.isInstallValid(this))
            throw new NullPointerException("b");

        if (!StartupChecks.isEnvironmentValid(this))
            throw new NullPointerException("c");

        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/TitilliumWeb-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        final SharedPreferences savedPreferences =
                PreferenceManager.getDefaultSharedPreferences(appContext);

        CrashlyticsCore crashlyticsCore =
                new CrashlyticsCore.Builder().disabled(!savedPreferences.getBoolean(getString(R.string.preference_key_usagestatistics), true)).build();
        Crashlytics crashlytics =
                new Crashlytics.Builder().core(crashlyticsCore).build();
        Fabric.with(this, crashlytics);

        // With no saved value (-1), the current code is stored. If the saved code is lower, for
        // example saved 12 and now 15, the maximum 15 is stored. An equal or higher saved code, as
        // after a downgrade, is left untouched.
        int nowVersion = getVersionCode();
        int savedVersion = getSavedVersion(savedPreferences);

        if (savedVersion == -1) {
            savedPreferences.edit().putInt(getString(R.string.preference_key_lastversion), nowVersion).apply();
        } else if (savedVersion < nowVersion) {
            int maxVersion = maxVersion(savedVersion, nowVersion);
            savedPreferences.edit().putInt(getString(R.string.preference_key_lastversion), maxVersion).apply();
        }
    }

    private int maxVersion(int savedVersion, int nowVersion) {
        return Math.max(savedVersion, nowVersion);
    }

    /**
     * Returns -1 when the package manager is null or the package lookup fails, and the lookup
     * failure is queued for error reporting.
     */
    public static int getVersionCode() {
        final PackageManager pm = appContext.getPackageManager();
        Integer code = null;
        if (pm != null) {
            try {
                final PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
                code = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporting.PendingErrors.queue("TAG_300", e);
            }
        }
        return (code != null) ? code : -1;
    }

    /**
     * A null argument falls back to the default shared preferences, and -1 is returned when no
     * version has been stored.
     */
    public static int getSavedVersion(SharedPreferences preferences) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        return preferences.getInt(appContext.getString(R.string.preference_key_lastversion), -1);
    }

    /**
     * Returns "0" when the version name cannot be read, and queues the lookup failure like
     * getVersionCode.
     */
    public static String getVersionName() {
        final PackageManager packageManager = appContext.getPackageManager();
        String version = null;
        if (packageManager != null) {
            try {
                final PackageInfo pi = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporting.PendingErrors.queue("TAG_300", e);
            }
        }
        return (version == null) ? "0" : version;
    }

    /**
     * Reads the application label through its resource id from the application info.
     */
    public static String getAppLabel() {
        return appContext.getString(appContext.getApplicationInfo().labelRes);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
