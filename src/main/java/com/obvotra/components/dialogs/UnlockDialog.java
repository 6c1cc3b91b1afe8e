/*
 * Offers the full version of the app in a CustomDialog and logs what the user does with it.
 * showUnlockDialog records that the dialog appeared and builds its message from up to two optional
 * lines. It picks a default store image and title when none are given, wires the confirm button to
 * open the store link and makes the other button cancel. Each outcome sends one event to Firebase
 * Analytics and one through AnalyticsTracker, both tagged with the app name taken from the package
 * name.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.Utils;

public class UnlockDialog {

    public static void showUnlockDialog(Activity activity, String thumb_url, String effid_name, String marketLink, String getFullVersion, String getFullVersion2) {
        // The public entry passes no intent, so only marketLink can supply the confirm action.
        showUnlockDialog(activity, null, thumb_url, effid_name, marketLink, getFullVersion, getFullVersion2);
    }

    private static void showUnlockDialog(final Activity activity, final Intent intent, String thumb_url, String effid_name,
                                         final String marketLink, final String getFullVersion, final String getFullVersion2) {

        // The display is logged before any view is built, so each call counts once, whatever the
        // user then does.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        Bundle b = new Bundle();
        b.putString("unlock_dialog", Utils.getAppNameLower(activity.getPackageName()));
        mFirebaseAnalytics.logEvent("Unlock", b);
        AnalyticsTracker.sendEvent("market", "unlock_dialog", Utils.getAppNameLower(activity.getPackageName()));

        LinearLayout message = new LinearLayout(activity);
        message.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        message.setGravity(Gravity.CENTER);
        message.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(activity);
        tv.setTextSize(16f);
        tv.setPadding(Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5), Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5));
        TextView tv2 = new TextView(activity);
        tv2.setTextSize(16f);
        tv2.setPadding(Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5), Utils.dpToPixels(activity, 4), Utils.dpToPixels(activity, 5));
        // A null line is removed from the layout with GONE rather than left as an empty padded
        // row.
        if (getFullVersion != null) {
            tv.setText(getFullVersion);
        } else {
            tv.setVisibility(View.GONE);
        }

        if (getFullVersion2 != null) {
            tv2.setText(getFullVersion2);
        } else {
            tv2.setVisibility(View.GONE);
        }
        message.addView(tv);
        message.addView(tv2);

        // The thumbnail travels as a string: either the given value or, when none is given, a
        // drawable id written as decimal text. The manufacturer check chooses between the two
        // store images.
        if (thumb_url == null || thumb_url.equals("")) {
            if (Utils.isSpecialManufacturer()) {
                thumb_url = Integer.toString(AppResources.DrawableRes.amazonandroid);
            } else {
                thumb_url = Integer.toString(AppResources.DrawableRes.playandroid);
            }
        }
        String title;
        // A non-empty effid_name becomes the title; otherwise the generic full-version string is
        // used.
        if (effid_name != null && !effid_name.equals("")) {
            title = effid_name;
        } else {
            title = activity.getString(AppResources.StringRes.get_full_version_short);
        }
        String r_text = activity.getString(AppResources.StringRes.ok);
        String r2_text = activity.getString(AppResources.StringRes.cancel);
        String r3_text = "";
        final CustomDialog dialog = new CustomDialog(activity, title, message, r_text, r2_text, r3_text, 0, thumb_url, AppResources.DrawableRes.drawer_menu_unlock);

        Runnable send = null;
        // When both a store link and an intent are given, the conflict is logged and no confirm
        // action is set; otherwise whichever one is present supplies it.
        if (marketLink != null && intent != null) {
            Utils.logError("Conflict", "Market and Class, both actived");
        } else {
            if (marketLink != null) {
                send = new Runnable() {
                    @Override
                    public void run() {
                        // An exception from starting the activity, such as no app being able to
                        // open the link, is caught and logged; dismiss comes after startActivity,
                        // so the dialog then stays open.
                        try {
                            FirebaseAnalytics mFirebaseAnalytics =FirebaseAnalytics.getInstance(activity);

                            Bundle b = new Bundle();
                            b.putString("get_full_version", Utils.getAppNameLower(activity.getPackageName()));
                            mFirebaseAnalytics.logEvent("Unlock", b);
                            AnalyticsTracker.sendEvent("market", "get_full_version", Utils.getAppNameLower(activity.getPackageName()));
                            Intent intent1 = new Intent("android.intent.action.VIEW");
                            intent1.setData(Uri.parse(marketLink));
                            activity.startActivity(intent1);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {
                            Utils.logError("market", "Error launching market app full");
                        }
                    }
                };
            }
            if (intent != null) {
                send = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startActivity(intent);
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Utils.logError("class", "Error launching class for purching");
                        }
                    }
                };
            }
        }

        // cancel rather than dismiss, so the cancel listener below runs and logs the refusal.
        Runnable remind = new Runnable() {
            @Override public void run() {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        };

        dialog.setSendListener(send);
        dialog.setRemindListener(remind);

        // Runs for the remind button and for the back key, since the dialog is made cancelable
        // below.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                Bundle b = new Bundle();
                b.putString("cancel_full_version", Utils.getAppNameLower(activity.getPackageName()));
                mFirebaseAnalytics.logEvent("Unlock", b);
                AnalyticsTracker.sendEvent("market", "cancel_full_version", Utils.getAppNameLower(activity.getPackageName()));
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }
}
