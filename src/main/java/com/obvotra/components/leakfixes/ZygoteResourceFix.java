/*
 * Applies reflective workarounds only when Build.MANUFACTURER matches a fixed name, ignoring case,
 * and AppConfig.sdkVersion is 19 or 20. fixZygoteResources looks up an internal platform class and
 * sets its static field mResources to the application's Resources. fixViewConfiguration looks up
 * ViewConfiguration and reads its static sConfigurations field. Both methods write the shared
 * static targetClass, and each failure is logged rather than thrown.
 */
package com.obvotra.components.leakfixes;

import android.app.Application;
import android.os.Build;
import android.view.ViewConfiguration;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.lang.reflect.Field;

public class ZygoteResourceFix {

    /**
     * Written by both methods on each successful class lookup and not cleared when a lookup fails.
     */
    private static Class<?> targetClass;

    //Bug Fix for Samsung
    public static void fixZygoteResources (Application application) {

        Utils.logDebug("ZygoteResourceChange", "manuf " + Build.MANUFACTURER);
        // The upper bound is exclusive: 19 and 20 pass, 18 and 21 do not.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && AppConfig.sdkVersion >= 19 && AppConfig.sdkVersion < 21) {

            try {
                targetClass = Class.forName("com.android.internal.os.ZygoteInit");
            } catch (ClassNotFoundException e) {
                Utils.logDebug("ZygoteResourceChange", "Not found zygote");
            }

            // A failed lookup above is only logged, so this block still runs with whatever
            // targetClass holds; if that is null, the call throws and the catch logs it.
            try {
                Field _resources = targetClass.getField("mResources");
                // The null target works because the field is read as static; getField finds only
                // public fields, so a private or absent field ends in the catch below.
                _resources.set(null, application.getApplicationContext().getResources());
            } catch (Exception e) {
                Utils.logErrorWithThrowable("ZygoteResourceChange", "Failed to change mResources ", e);
            }

        }
    }

    //Bug Fix for Samsung CONFIGURATION
    public static void fixViewConfiguration (Application application) {
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && AppConfig.sdkVersion >= 19 && AppConfig.sdkVersion < 21) {

            try {
                targetClass = Class.forName("android.view.ViewConfiguration");
            } catch (ClassNotFoundException e) {
                Utils.logDebug("ZygoteResourceChange", "Not found viewconfiguration");
            }

            try {
                // The value is read through the static field and cast; any reflective or cast
                // failure goes to the catch below.
                ViewConfiguration configuration = (ViewConfiguration) targetClass.getField("sConfigurations").get(null);
            } catch (Exception e) {
                Utils.logErrorWithThrowable("ZygoteResourceChange", "Failed to change sConfigurations ", e);
            }
        }
    }
}
