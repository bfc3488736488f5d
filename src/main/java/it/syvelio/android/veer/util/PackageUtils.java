package it.syvelio.android.veer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class PackageUtils {
    /**
     * Returns true if the app has been compiled for debug
     */
    public static boolean isDebuggable(Context context) {
        // Reflects the debuggable flag in the installed application info.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Returns true if app has been installed from Play Store
     */
    public static boolean isInstalledFromPlayStore(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String installerPackageName = pm.getInstallerPackageName(packageName);
        // The installer name is null when the installer is unknown. Only this exact package name
        // counts.
        return installerPackageName != null && installerPackageName.equals("com.android.vending");
    }

    /**
     * Return true if app has been signed using veer key
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static boolean hasValidSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            // Only the first signature is used, even when there are several.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Only the first signature is compared against the expected SHA-1 fingerprint
            if (info.signatures.length > 0) {
                // Uppercase hex with no separators, 40 characters, matching the output of
                // toHexString.
                String currentVeerKey = "37CCF3E2F9C63E318B16F7710E2D721F1E06D44F";

                if (currentVeerKey.equals(PackageUtils.sha1Hex(
                        info.signatures[0].toByteArray())))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and reported as an invalid signature.
            Log.e("TAG_900", e.getMessage());
        }

        return false;
    }

    /**
     * Hex encoded sha1 hex of the given message
     * @return the hex sha1 string
     */
    public static String sha1Hex(byte[] message) {
        byte[] digest;
        try {
            // Asks for the "BC" provider by name. If the algorithm or provider is missing, this
            // returns an empty string instead of throwing.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1", "BC");
            sha1.update(message);
            digest = sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("TAG_900", e.getMessage());
            return "";
        } catch (NoSuchProviderException e) {
            Log.e("TAG_900", e.getMessage());
            return "";
        }
        return toHexString(digest);
    }

    /**
     * Convert a byte[] to a HEX string.
     *
     * @param block The data to be transformed to a hex string
     * @return String The hex representation of the input
     */
    public static String toHexString(byte[] block) {
        StringBuffer buffer = new StringBuffer();

        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };

        int high;
        int low;

        // Each byte gives two uppercase digits, e.g. 0xAB gives "AB". Masking keeps negative bytes
        // within 0..15. An empty array gives "".
        for ( int i = 0; i < block.length; i++ ) {
            high = ( ( block[i] & 0xf0 ) >>> 4 );
            low = ( block[i] & 0x0f );
            buffer.append( hexChars[high] );
            buffer.append( hexChars[low] );
        }

        return buffer.toString();
    }
}
