// Stand-in for Fabric (not served by any registry): with() only keeps the kits it is handed, so
// the app's start code runs here. It does no network I/O.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    /**
     * Only stores the kits; real Fabric.with initializes each.
     */
    public static void with(Context context, Kit... kits) {
        Fabric.kits = Arrays.asList(kits);
    }
}
