/*
 * Shows the full-version upgrade dialog for locked content. Both entry points skip a null
 * activity. The thumbnail name loses its first "_locked" marker, and the dialog gets the store
 * URL, a title and a three-item bulleted feature list built from string resources.
 */
package com.zalrotix;

import android.app.Activity;

import com.obvotra.components.dialogs.UnlockDialog;
import com.obvotra.components.utils.AppConfig;
import com.valrotro.R;

public class LockedItems {

    public static void showFullVersionPrompt(Activity context) {
        if (context != null) {
            showFullVersionDialog(context, null, null);
        }
    }

    /**
     * Method which show the Full version dialog in case of locked effects
     */
    public static void showFullVersionDialog(Activity context, String thumb, String effid) {
        if (context != null) {
            UnlockDialog.showUnlockDialog(context, stripLockedSuffix(thumb), effid, AppConfig.valroTroStoreUrl, context.getString(R.string.get_full_version2),
                    "* " + context.getString(R.string.get_full_version_1500) + "\n\n* " + context.getString(R.string.get_full_version_noAds) + "\n\n* " + context.getString(R.string.get_full_version_HD));
        }
    }

    /**
     * Removes only the first "_locked" (7 characters), so "cat_locked.png" becomes "cat.png"; null
     * or unmarked names come back unchanged.
     */
    public static String stripLockedSuffix(String thumb) {
        if (thumb != null && thumb.contains("_locked")) {
            int index = thumb.indexOf("_locked");
            thumb = thumb.substring(0, index) + thumb.substring(index + 7);
        }
        return thumb;
    }
}
