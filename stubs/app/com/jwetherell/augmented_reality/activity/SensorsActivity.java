// Stand-in for the augmented-reality library's SensorsActivity (a device library, not served): the app
// asks it only whether the device can run the AR view; the stand-in host has no sensors to refuse, so it can.
package com.jwetherell.augmented_reality.activity;

import android.app.Activity;
import android.content.Context;

public class SensorsActivity extends Activity {

    public static boolean isDeviceCompatible(Context context) {
        return true;
    }
}
