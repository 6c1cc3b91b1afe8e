package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.ShareHelper;
import com.obvotra.components.utils.Utils;

/**
 * APP RATER
 * creates a dialog box where the user can share the app rate
 */

public class AppRater {

    /**
     * These placeholders are used until checkAndShow stores the real values.
     */
    private String appTitle = "TEST_TITLE";
    private String appName = "TEST_NAME";

    /**
     * 0 means no star has been chosen yet. Because it is a field, a reused AppRater keeps the
     * previous rating.
     */
    private int lastRating;

    //increments the count of the number of times the app has been launch
    public static void incrementLaunchCount(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        Utils.logInfo("apprate", "launch count " + launch_count);
        editor.putLong("launch_count", launch_count);

        // commit writes synchronously, so the new count is stored before this returns.
        editor.commit();
    }

    /**
    Checks whether the rating dialog should be shown and shows it
     */
    public void checkAndShow(Activity activity, String app_title, String app_name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        appTitle = app_title;
        appName = app_name;

        SharedPreferences.Editor editor = prefs.edit();

        // Get values
        long launch_count = prefs.getLong("launch_count", 0);

        // This check respects dont_show_again, and the block below skips a launch count of 100
        // so only one dialog opens per call.
        if (launch_count == 100 && !prefs.getBoolean("dont_show_again", false)) {
            CustomDialog app_rater = buildDialog(activity, editor);
            app_rater.show();
        }

        //skip if the user chose not to see the dialog again
        if (!prefs.getBoolean("dont_show_again", false)) {
                //first date that the app was open, if there's none then the default to 0
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

            //The first time this will be 0 so it will save current date as first day of use
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            //Shows the dialog if launch count is >= 20 and its been at least 10 days since installed
            if (launch_count != 100 && launch_count >= 20 && System.currentTimeMillis() >= date_firstLaunch + (
                    10 * 24 * 60 * 60 * 1000)) {
                // This runs once the launch count is at least 20 (other than 100, handled above) and the first launch was at least
                // 864,000,000 ms (10 days) ago. That product is below Integer.MAX_VALUE, so the
                // int arithmetic does not overflow. Only the no-thanks button sets
                // dont_show_again, so until it is pressed the dialog shows on every call that
                // meets these conditions.
                CustomDialog app_rater = buildDialog(activity, editor);
                app_rater.show();
            }
            // The same editor is handed to the dialog, and no-thanks later commits its flag
            // through it.
            editor.apply();
        }
    }

    /*
    returns the number of times the app has been opened, as saved in the shared preferences
     */
    public static long getLaunchCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getLong("launch_count", 0);
    }

    //Builds the dialog where user chooses his rating and
    // if there's any critics or comments he can leave them
    public CustomDialog buildDialog(final Activity activity, final SharedPreferences.Editor editor) {

        String title = activity.getString(AppResources.StringRes.rate_verb) + " " + appTitle + "!";
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
        content.setGravity(Gravity.CENTER);

        TextView tv = new TextView(activity);
        tv.setText(activity.getString(AppResources.StringRes.rate1) + " " + appTitle + " " + activity.getString(AppResources.StringRes.rate2));
        tv.setPadding(4, 0, 4, 10);
        content.addView(tv);

        // Ratings of 0 to 3 pick the feedback text and 4 to 5 pick the store text. At 0 the send
        // button is still hidden in wireDialogButtons.
        String r_text;
        if (lastRating <= 3)
            r_text = activity.getString(AppResources.StringRes.send_issues_and_suggestions);
        else
            r_text = activity.getString(AppResources.StringRes.send_stars_to_google_play);

        String r2_text = activity.getString(AppResources.StringRes.remind_later);
        String r3_text =  activity.getString(AppResources.StringRes.no_thanks);

        final CustomDialog dialog = new CustomDialog(activity, title, content, r_text,
                r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        // The star bar is built after the dialog because its listener needs the dialog's send
        // button.
        content.addView(buildStarBar(activity, dialog));
        if ( dialog != null )
            dialog.dismiss();

        wireDialogButtons(activity, dialog, editor);

        return dialog;
    }

    private AppCompatRatingBar buildStarBar(final Activity activity, final CustomDialog dialog) {
        final AppCompatRatingBar stars = new AppCompatRatingBar(activity);
        stars.setProgress(0);
        // With max 5 and step 1, ratings are whole numbers from 0 to 5, so the int cast in
        // setRating loses nothing.
        stars.setNumStars(5);
        stars.setMax(5);
        stars.setStepSize(1);
        stars.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Utils.logDebug("AppRater", "Rating "+rating);
                setRating(rating);

                if (rating == 0) {
                    dialog.sendButton.setVisibility(View.GONE);
                } else if ( rating <= 3 ) {
                    dialog.sendButton.setVisibility(View.VISIBLE);
                    dialog.sendButton.setText(activity.getString(AppResources.StringRes.send_issues_and_suggestions));
                } else {
                    dialog.sendButton.setVisibility(View.VISIBLE);
                    dialog.sendButton.setText(activity.getString(AppResources.StringRes.send_stars_to_google_play));
                }
            }
        });
        return stars;
    }

    private void wireDialogButtons(final Activity activity, final CustomDialog dialog, final SharedPreferences.Editor editor) {
        Runnable sendRunnable = new Runnable() {

            @Override
            public void run() {
                // lastRating is read when the button is clicked, so the latest star choice
                // decides: 3 stars opens feedback, 4 opens the store.
                if ( lastRating <= 3 ) {
                    // open send critics and suggestions
                    Utils.logDebug("AppRater", "Opening critics and suggestions");
                    ShareHelper.sendFeedback(activity, activity.getString(AppResources.StringRes.feedback),
                            activity.getString(AppResources.StringRes.app_name), activity.getString(AppResources.StringRes.send_feedback));
                    if ( dialog != null )
                        dialog.dismiss();

                } else {

                    // open market
                    Utils.logDebug("AppRater", "Opening market");
                    openMarket(activity);
                    if ( dialog != null )
                        dialog.dismiss();
                }

            }
        };
        Runnable remindRunnable = new Runnable() {
            @Override
            public void run() {
                if ( dialog != null )
                    dialog.dismiss();
            }
        };
        Runnable noThanksRunnable = new Runnable() {
            @Override
            public void run() {
                dontShowAgain(editor);
                if ( dialog != null )
                    dialog.dismiss();
            }
        };

        dialog.setSendListener(sendRunnable);
        // setSendListener has just made the button visible, so hiding it has to come after that
        // call when no star is chosen yet.
        if (lastRating == 0)
            dialog.sendButton.setVisibility(View.GONE);
        dialog.setRemindListener(remindRunnable);
        dialog.setNoThanksListener(noThanksRunnable);

    }
    protected void setRating(float stars) {
        this.lastRating = (int) stars;
    }

    protected void openMarket(Activity activity) {
        // open Google Play
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.marketDetailsPrefix + appName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Utils.logError("AppRater", "No app can open " + i.getData());
        }
    }

    protected void dontShowAgain(SharedPreferences.Editor editor) {
        // A null editor does nothing. commit writes the flag synchronously before the dialog is
        // dismissed.
        if (editor != null) {
            editor.putBoolean("dont_show_again", true);
            editor.commit();
        }
    }

}
