/*
 * Builds a dialog with no title bar from a layout resource and shows a caller-supplied view inside
 * its scroll area. An optional heading, an optional thumbnail and a row of up to three buttons go
 * with the view. The buttons start hidden. Each of setSendListener, setRemindListener and
 * setNoThanksListener attaches a Runnable and makes its own button visible, so a button appears
 * only once it has a listener.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.Utils;

/**
 * CUSTOM DIALOG
 * defines a customized dialog box
 */
public class CustomDialog extends Dialog {

    /**
     * Protected, so code in the same package can change a button's text or visibility directly
     * after construction, for example hiding the send button until a rating is chosen.
     */
    protected Button sendButton;
    protected Button remindButton;
    protected Button noThanksButton;

    /*
    CONSTRUCTOR
    WILL CREATE A CUSTOMIZED BOX, CONTAINING 3 POSSIBLE BUTTONS WITH TEXTS, ORIENTATION AND VISIBILITY BY DEMAND
     */
    public CustomDialog(Activity activity, String title, View content, String r_text, String r2_text, String r3_text,
                        int buttonOrientation, String thumb_url, int ok_icon) {
        super(activity);

        setOwnerActivity(activity);

        // The window feature has to be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog);
        Utils.logDebug("AppCustomDialog", "title: "+title);
        // A null or empty title hides the whole title frame instead of showing an empty heading.
        if ( title == null || title.equals(""))
            findViewById(AppResources.IdRes.titledialog_frame).setVisibility(View.GONE);
        else {
            TextView title_dialog = (TextView) findViewById(AppResources.IdRes.title_dialog);
            title_dialog.setText( title );
        }

        ScrollView scroll = (ScrollView) findViewById(AppResources.IdRes.scroll_content);
        // A ScrollView accepts only one direct child, so it is cleared here before the single
        // wrapper layout is added at the end of the constructor.
        scroll.removeAllViews();
        Utils.logDebug("AppCustomDialog", "thumb_url: "+thumb_url);
        if ( thumb_url != null && !thumb_url.equals("") ) {
            ImageView icon_image = (ImageView) findViewById(AppResources.IdRes.icon);

            try{
                // A numeric string is taken as a drawable resource id, so "2131165200" goes
                // through loadResourceThumb. Any other text fails to parse and is loaded as a URL,
                // with no_thumb as the placeholder.
                int icon = Integer.parseInt(thumb_url);
                GlideImageLoader.loadResourceThumb(getContext(), icon, icon_image);
                icon_image.setVisibility(View.VISIBLE);
            } catch(NumberFormatException nfe) {
                GlideImageLoader.loadUrlWithPlaceholder(getContext(), thumb_url, icon_image, AppResources.DrawableRes.no_thumb);
                icon_image.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout ll_content = new LinearLayout(activity);
        LinearLayout.LayoutParams ll_content_p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll_content_p.gravity = Gravity.CENTER;
        ll_content.setLayoutParams(ll_content_p);
        ll_content.setOrientation(LinearLayout.VERTICAL);
        ll_content.setGravity(Gravity.CENTER);
        // The caller's view goes in first, so it sits above the button row inside this vertical
        // wrapper.
        ll_content.addView(content);

        LinearLayout ll_buttons = new LinearLayout(activity);
        LinearLayout.LayoutParams ll_buttons_p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll_buttons_p.gravity = Gravity.BOTTOM;
        ll_buttons.setGravity(Gravity.CENTER);
        ll_buttons.setOrientation(buttonOrientation);
        ll_buttons.setLayoutParams(ll_buttons_p);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPixels(activity, 40));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPixels(activity, 40));
        // Buttons are full width and 40 dp high in a vertical row. In a horizontal row each one is
        // 140 dp wide, so three of them take about 420 dp plus margins.
        if ( buttonOrientation == LinearLayout.HORIZONTAL ) {
            params = new LinearLayout.LayoutParams(
                    Utils.dpToPixels(activity, 140),
                    Utils.dpToPixels(activity, 40));
            params2 = new LinearLayout.LayoutParams(
                    Utils.dpToPixels(activity, 140),
                    Utils.dpToPixels(activity, 40));
        }
        // Adds a 3 dp margin on every side of each button.
        params.setMargins(Utils.dpToPixels(activity, 3), Utils.dpToPixels(activity, 3),
                Utils.dpToPixels(activity, 3), Utils.dpToPixels(activity, 3));
        params2.setMargins(Utils.dpToPixels(activity, 3), 0,
                Utils.dpToPixels(activity, 3), 0);

        sendButton = new Button(activity);
        sendButton.setPadding(Utils.dpToPixels(activity, 10), 0, Utils.dpToPixels(activity, 10), 0);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTextColor(activity.getResources().getColor(AppResources.ColorRes.white));
        sendButton.setBackgroundResource(AppResources.DrawableRes.button_draw);
        // All three buttons share this one LayoutParams object, so changing it changes the size
        // and margins of every button.
        sendButton.setLayoutParams(params);

        remindButton = new Button(activity);
        remindButton.setPadding(Utils.dpToPixels(activity, 10), 0, Utils.dpToPixels(activity, 10), 0);
        remindButton.setGravity(Gravity.CENTER);
        remindButton.setTextColor(activity.getResources().getColor(AppResources.ColorRes.white));
        remindButton.setBackgroundResource(AppResources.DrawableRes.button_draw);
        remindButton.setLayoutParams(params);

        noThanksButton = new Button(activity);
        noThanksButton.setPadding(Utils.dpToPixels(activity, 10), 0, Utils.dpToPixels(activity, 10), 0);
        noThanksButton.setGravity(Gravity.CENTER);
        noThanksButton.setTextColor(activity.getResources().getColor(AppResources.ColorRes.white));
        noThanksButton.setBackgroundResource(AppResources.DrawableRes.button_draw);
        noThanksButton.setLayoutParams(params);

        sendButton.setText(r_text);
        // Hidden until a listener is set, so a dialog that gets no setter calls shows no buttons.
        sendButton.setVisibility(View.GONE);
        remindButton.setText(r2_text);
        remindButton.setVisibility(View.GONE);
        noThanksButton.setText(r3_text);
        noThanksButton.setVisibility(View.GONE);

        // Order of adding: no-thanks comes first and send comes last, so send is at the bottom of
        // a vertical row or at the right of a horizontal one.
        ll_buttons.addView(noThanksButton);
        ll_buttons.addView(remindButton);
        ll_buttons.addView(sendButton);

        ll_content.addView(ll_buttons);
        scroll.addView(ll_content);
    }
    /*
    METHOD TO SET SEND LISTENER FOR BUTTON NUMBER 1
     */
    public void setSendListener(final Runnable listener) {
        // The listener must not be null: it runs on every click, and it is responsible for
        // dismissing the dialog if that is wanted.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.run();
            }
        });
        // Setting the listener also shows the button. A caller that wants the button hidden at
        // first must hide it again after this call.
        sendButton.setVisibility(View.VISIBLE);
    }
    /*
    METHOD TO SET REMIND LISTENER FOR BUTTON NUMBER 2
     */
    public void setRemindListener(final Runnable listener) {
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.run();
            }
        });
        remindButton.setVisibility(View.VISIBLE);
    }
    /*
    METHOD TO SET NO-THANKS LISTENER FOR BUTTON NUMBER 3
     */
    public void setNoThanksListener(final Runnable listener) {
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.run();
            }
        });
        noThanksButton.setVisibility(View.VISIBLE);
    }

}
