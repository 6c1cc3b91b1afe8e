/*
 * Builds one confirmation dialog. It shows a centred processing message under the app name, and
 * its OK and Cancel buttons are wired to the send and remind listeners.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;

/**
 * Ready-made CustomDialogs.
 */
public class CustomDialogs {

    /**
     * A confirmation before the processing starts: OK dismisses it and runs onOk, Cancel only
     * dismisses it.
     */
    public static CustomDialog create(Activity activity, final Runnable onOk) {
        TextView message = new TextView(activity);
        message.setText(activity.getString(AppResources.StringRes.processing));
        // setTextSize with a bare float is in scaled pixels, so this is 16 sp and follows the
        // user's font-size setting.
        message.setTextSize(16f);
        message.setGravity(Gravity.CENTER);
        final CustomDialog dialog = new CustomDialog(activity, activity.getString(AppResources.StringRes.app_name),
                message, activity.getString(AppResources.StringRes.ok), activity.getString(AppResources.StringRes.cancel),
                "", LinearLayout.HORIZONTAL, null, 0);
        dialog.setSendListener(new Runnable() {
            @Override
            public void run() {
                // Dismissing comes before onOk, so whatever onOk opens is not covered by this
                // dialog. onOk is called without a null check, so it must not be null.
                dialog.dismiss();
                onOk.run();
            }
        });
        dialog.setRemindListener(new Runnable() {
            @Override
            public void run() {
                // Cancel only closes the dialog. onOk does not run.
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
