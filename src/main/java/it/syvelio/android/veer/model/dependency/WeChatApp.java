/*
 * Gives PackageDependency WeChat's package name, for the installed check and store link, and its
 * display name, for the message text.
 */
package it.syvelio.android.veer.model.dependency;

import android.content.Context;

import it.syvelio.android.veer.R;

public class WeChatApp extends PackageDependency {

    @Override
    public String getPackageName(Context context) {
        return context.getString(R.string.label_wechat_package);
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_wechat_app_name);
    }
}
