/*
 * Tells whether the running platform's API level is 7 or lower.
 */
package com.jalravik.app.deco;

import android.os.Build;

public abstract class DeviceHelper {
    public static final boolean checkIsEclair() {
        if ( Build.VERSION.SDK_INT <= 7 ) return true;
        else return false;
    }
    
}
