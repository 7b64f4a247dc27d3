// Stand-in for Google Maps' MapsInitializer: the stand-in map needs no set-up, so it only logs and answers success (0).
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        Log.i("MapsInitializer", "stand-in maps initialized");
        return 0;
    }
}
