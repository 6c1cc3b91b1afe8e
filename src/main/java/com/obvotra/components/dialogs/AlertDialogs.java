/*
 * Builds and shows simple modal alerts with the platform AlertDialog. createDialog assembles a
 * message dialog whose single positive button only closes it, and show2 shows whatever
 * createDialog returns. showInfoDialog builds a similar dialog around a custom view: the message
 * plus a tappable "more info" line that opens a web page from the activity. A theme of 0 means the
 * builder's default theme, and an empty title leaves the title unset.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.community.CommunityModels;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

public class AlertDialogs {

    /**
     * The dialog is created and shown in one step, so the caller gets no handle to dismiss it
     * later.
     */
    public static void show2(int theme, String title, String s, Context c, boolean set_cancelable) {
        createDialog(theme, title, s, c, set_cancelable).show();
    }

    public static Dialog createDialog(int theme, String title, String s, Context c, boolean set_cancelable) {
        AlertDialog.Builder bld;
        // 0 selects the default theme; any other value is passed on as a theme resource id.
        if (theme != 0) {
            bld = new AlertDialog.Builder(c, theme);
        } else {
            bld = new AlertDialog.Builder(c);
        }
        // title must not be null, because equals is called on it; an empty string leaves the
        // dialog without a title.
        if (!title.equals("")) {
            bld.setTitle(title);
        }

        bld.setMessage(s);
        bld.setCancelable(set_cancelable);
        // The null listener means the button only closes the dialog and runs nothing else.
        bld.setPositiveButton(c.getString(AppResources.StringRes.ok2), null);
        Utils.logDebug("AlertDialog", "Showing alert dialog: " + s);

        return bld.create();
    }

    /**
     * Takes an Activity rather than a Context because the link handler starts an activity from it.
     */
    public static void showInfoDialog(final Activity activity, int theme, String title, String s, boolean set_cancelable) {
        AlertDialog.Builder bld;
        if (theme != 0) {
            bld = new AlertDialog.Builder(activity, theme);
        } else {
            bld = new AlertDialog.Builder(activity);
        }
        if (!title.equals("")) {
            bld.setTitle(title);
        }

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // 20 dp of padding on every side is converted to pixels for the screen density, e.g. 40 px
        // at density 2.0.
        linearLayout.setPadding(Utils.dpToPixels(activity, 20),
                Utils.dpToPixels(activity, 20),
                Utils.dpToPixels(activity, 20),
                Utils.dpToPixels(activity, 20));
        TextView text = new TextView(activity);
        text.setText(s);
        // The white text color is fixed here rather than taken from the theme.
        text.setTextColor(Color.WHITE);
        text.setTextSize(16f);

        TextView more_info = new TextView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, Utils.dpToPixels(activity, 10), 0, 0);
        more_info.setLayoutParams(layoutParams);
        String more_information = activity.getString(AppResources.StringRes.more_info);
        int color;
        // Above API 22 the theme-aware getColor overload is used; older releases only have the
        // one-argument form.
        if (AppConfig.sdkVersion > 22) {
            color = activity.getResources().getColor(AppResources.ColorRes.bg_color, null);
        } else {
            color = activity.getResources().getColor(AppResources.ColorRes.bg_color);
        }
        // The click handler ignores the url passed to onTextClicked and always opens the same fixed
        // address.
        SpannableString spannable_chain = CommunityFragment.createClickableSpan(more_information, 0, more_information.length(), true, true, new CommunityModels.TextClickListener() {
            @Override
            public void onTextClicked(String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/28PPRSf"));
                activity.startActivity(i);
            }
        },color);

        more_info.setText(spannable_chain);
        // LinkMovementMethod is what routes taps to the clickable span, so without it the text
        // would show but not respond. The transparent highlight hides the tint shown on tap.
        more_info.setMovementMethod(LinkMovementMethod.getInstance());
        more_info.setHighlightColor(Color.TRANSPARENT);

        linearLayout.addView(text);
        linearLayout.addView(more_info);
        bld.setView(linearLayout);

        bld.setCancelable(set_cancelable);
        bld.setPositiveButton(activity.getString(AppResources.StringRes.ok2), null);
        Utils.logDebug("AlertDialog", "Showing alert dialog: " + s);

        bld.create().show();
    }

}
