/*
 * Provides Skype's package and app names from string resources, so PackageDependency can check for
 * the install and link its store page.
 */
package it.syvelio.android.veer.model.dependency;

import android.content.Context;

import it.syvelio.android.veer.R;

public class SkypeApp extends PackageDependency {

    @Override
    public String getPackageName(Context context) {
        return context.getString(R.string.label_skype_package);
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_skype_app_name);
    }
}
