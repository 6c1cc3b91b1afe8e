/*
 * Shows one-time hint dialogs built on CustomDialog and stores, in the "hinter" preferences, the
 * hints the user has turned off. showHint reads the flag for a hint's key and builds the dialog
 * through createHintDialog only if that flag is unset. Of the two buttons, one only closes the
 * dialog; the other stores true under the key and then closes it, so showHint skips that hint from
 * then on.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.Utils;

public class HintDialog {

    /**
     * editor may be null; "don't show again" then only closes the dialog and stores nothing.
     */
    public static CustomDialog createHintDialog(final Activity activity, final SharedPreferences.Editor editor, final String index, String title, String msg, String msg2) {
        LinearLayout message = new LinearLayout(activity);
        message.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        message.setGravity(Gravity.CENTER);
        message.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(activity);
        tv.setText(msg);
        tv.setTextSize(16f);
        tv.setPadding(Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5), Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5));
        message.addView(tv);
        TextView tv2 = new TextView(activity);
        tv2.setText(msg2);
        tv2.setTextSize(16f);
        tv2.setPadding(Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5), Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5));
        message.addView(tv2);

        String r_text = activity.getString(AppResources.StringRes.ok);
        String r2_text = activity.getString(AppResources.StringRes.dont_show_again);
        String r3_text = "";
        final CustomDialog dialog = new CustomDialog(activity, title, message, r_text, r2_text, r3_text, 1, null, 0);

        Runnable send = new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        Runnable remind = new Runnable() {
            @Override
            public void run() {
                if (editor != null) {
                    editor.putBoolean(index, true);
                    // commit writes synchronously, so the flag is saved before the dialog closes.
                    editor.commit();
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setSendListener(send);
        dialog.setRemindListener(remind);
        return dialog;
    }

    public static void showHint(final Activity activity, String index, String title, String msg, String msg2) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
        // A missing key reads as false, so a hint keeps appearing until its key is stored as true.
        if (!prefs.getBoolean(index, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            CustomDialog dialog = createHintDialog(activity, editor, index, title, msg, msg2);
            dialog.show();
            editor.commit();
        }
    }
}
