/*
 * Gives the package a signature that is not the maker's, before VeerApplication.onCreate runs. The
 * NullPointerException that ends its checks is then caught and kept in refusal, so StartTest can
 * inspect it while the other tests go on running.
 */
package it.syvelio.android.veer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The application the tests run in. This build is signed with a development key, as on a device,
 * and not installed by the Play Store: VeerApplication.onCreate runs its install checks and
 * refuses it; the tests then carry on behind those checks.
 */
public class TestVeerApplication extends VeerApplication {

    static RuntimeException refusal;

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100c0ffee")};
        try {
            super.onCreate();
        } catch (NullPointerException refused) {
            refusal = refused;
        }
    }
}
