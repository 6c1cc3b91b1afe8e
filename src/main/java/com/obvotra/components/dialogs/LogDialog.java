/*
 * Collects debug text in a static buffer and shows it in an alert when debug mode is on. appendLog
 * adds lines; showLog displays everything gathered and then empties the buffer, so each call shows
 * only what arrived since the last one. A long press on the text copies it to the clipboard.
 */
package com.obvotra.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;

public class LogDialog {

    /**
     * One buffer is shared by every caller in the process, and each entry ends with a newline.
     */
    private static String log = "";

    @SuppressLint("NewApi")
    public static void showLog(String title, final Activity activity) {
        // Nothing is shown for a missing, finishing or destroyed activity, where a new dialog
        // window cannot be attached; isDestroyed exists only from API 17.
        if (AppConfig.debugMode && activity != null && !activity.isFinishing() && (AppConfig.sdkVersion < 17 || !activity.isDestroyed())) {
            if(AppConfig.debugMode && activity != null) {
                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                if (!title.equals("")) {
                    bld.setTitle(title);
                }
                TextView showText = new TextView(activity);
                showText.setText(log);
                showText.setOnLongClickListener(new View.OnLongClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public boolean onLongClick(View v) {
                        if (AppConfig.sdkVersion >= 11) {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip label is the first 15 characters, or the whole text when it
                            // is shorter.
                            ClipData clip = ClipData.newPlainText(((TextView) v).getText().subSequence(0, Math.min(15, ((TextView) v).getText().length())),
                                    ((TextView) v).getText());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(v.getContext(), "Text in clipboard", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
                bld.setView(showText);

                bld.setNeutralButton(activity.getString(AppResources.StringRes.ok_normal), null);

                bld.create().show();
                // The buffer is cleared right after showing, so the same lines are never shown
                // twice.
                clearLog();
            }
        }

    }

    public static void appendLog(String append) {
        log += append + "\n";
    }

    public static void clearLog() {
        log = "";
    }

}
