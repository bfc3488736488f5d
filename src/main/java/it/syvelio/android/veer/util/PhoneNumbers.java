/*
 * Offers a cached lookup of the device's country code and removes non-phone characters from a
 * number. The cache loader tries the network country from TelephonyManager, then the system
 * locale's country, then a fixed fallback. The pattern keeps only digits and plus signs.
 */
package it.syvelio.android.veer.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import it.syvelio.android.veer.VeerApplication;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PhoneNumbers {

    /** Country code of the current network, falling back to the system locale. */
    private static LoadingCache<Integer, String> countryCache =
            CacheBuilder.newBuilder().expireAfterAccess(10L, TimeUnit.MINUTES).build(new CacheLoader<Integer, String>() {
                @Override
                public String load(Integer key) {
                    Context context = VeerApplication.getAppContext();

                    if (context != null) {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        if (telephonyManager != null) {
                            String countryIso = telephonyManager.getNetworkCountryIso();
                            // Upper-cases the network ISO code, so "it" becomes "IT".
                            if (countryIso != null && countryIso.isEmpty() == false) {
                                return countryIso.toUpperCase();
                            }
                        }
                    }

                    // System resources give the device configuration; from N the first locale in
                    // the list is used, before it the single locale field.
                    Configuration c = Resources.getSystem().getConfiguration();
                    if (c != null) {
                        Locale locale;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            locale = c.getLocales().get(0);
                        } else {
                            locale = c.locale;
                        }
                        if (locale != null) {
                            return locale.getCountry();
                        }
                    }

                    return "ZZ"; // Default fallback value.
                }
            });

    /**
     * Anything other than digits and '+' is dropped in runs, so "+39 (02) 123-45" becomes
     * "+390212345".
     */
    private static Pattern NON_PHONE_CHARS = Pattern.compile("[^0-9+]+");

    /**
     * Strip all the non-phone characters (such as hyphens) from the specified string
     * @param unstripped Original unstripped phone number.
     * @return Stripped phone number.
     */
    public static String stripNonPhoneChars(String unstripped) {
        // unstripped must be non-null, since Pattern.matcher throws on null.
        return NON_PHONE_CHARS.matcher(unstripped).replaceAll("");
    }

}
