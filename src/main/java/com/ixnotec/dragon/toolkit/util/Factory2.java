package com.ixnotec.dragon.toolkit.util;

import android.content.Context;

import com.ixnotec.dragon.toolkit.oem.api.Factory;

/**
 * Factory and utility methods for obtaining NMT Android components.
 */
public class Factory2 extends Factory {
    /**
     * Retrieves a NMTContext Android instance which can be passed to all NMT components.
     * 
     * @param context Context which was passed to the Activity/Service.
     * @return A NMTContextAndroid instance for application.
     */
    public static NMTContextAndroid createNMTContextAndroid(Context context) {
        // The wrapper's constructor casts getNativeContext() to an Android Context, so this throws
        // ClassCastException if the created context's native object is not one.
        return new NMTContextAndroid(Factory.createNMTContext(context));
    }
}
