package com.obvotra.components.leakfixes;

import android.app.Application;

/**
 * Applies the device fixes of this package once the main screen starts.
 */
public class LeakFixes {

    public static void apply(Application application) {
        ZygoteResourceFix.fixZygoteResources(application);
        ZygoteResourceFix.fixViewConfiguration(application);
    }
}
