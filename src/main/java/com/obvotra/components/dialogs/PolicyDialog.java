/*
 * Shows a modal privacy-and-credits notice. show() builds an HTML string that interleaves the four
 * caller-supplied text fragments with links to a privacy page and to third-party tools and
 * libraries. It renders that string in a padded TextView with clickable links inside a vertical
 * LinearLayout. It then hands the layout to a CustomDialog whose one button only closes it.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.utils.Utils;

public class PolicyDialog {

    public void show(Activity activity, String title, String policy_msg1, String policy_msg2, String policy_msg3,
            String policy_msg4, String button_back) {
        final CustomDialog dialog;

        // The caller's fragments are joined into the markup unescaped, so any HTML in them is
        // parsed too. policy_msg2 becomes the text of the privacy link, and policy_msg3 and
        // policy_msg4 introduce the two lists of credits.
        String policy_msg = policy_msg1 + " <a href=http://appmaker.example/privacy.html>" + policy_msg2 + "</a> " + policy_msg3
                + " <a href=http://www.imagemagick.org/script/index.php>Imagemagick</a>,"
                + " <a href=http://www.gimp.org/>GIMP</a>"
                + ", <a href=http://gmic.sourceforge.net/>G'MIC</a>. "
                + policy_msg4 + " <a href=https://www.ffmpeg.org/>ffmpeg</a>"
                + ", <a href=http://opencv.org/>OpenCV</a>"
                + ", <a href=http://vidar.botfu.org/gimpressionist/>GIMPressionist</a>"
                + ", <a href=http://github.com/bumptech/glide>Glide</a>"
                + ", <a href=http://android.googlesource.com/platform/frameworks/volley>Volley</a>"
                        + ", <a href=http://square.github.io/okhttp/>Okhttp</a>"
                + ", <a href=http://github.com/square/leakcanary>Leakcanary</a>.";

        LinearLayout content = new LinearLayout(activity);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setGravity(Gravity.CENTER);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(activity);

        tv.setText(Html.fromHtml(policy_msg));
        tv.setTextSize(16);
        final int padding_h = Utils.dpToPixels(activity, 4);
        final int padding_v = Utils.dpToPixels(activity, 5);
        tv.setPadding(padding_h,padding_v,padding_h,padding_v);

        // fromHtml turns the anchors into link spans, but without LinkMovementMethod tapping them
        // would not open anything.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        content.addView(tv);

        dialog = new CustomDialog(activity, title, content, button_back, "", "", 1, null, 0);

        // Registered as the send listener, so pressing the back button only closes the dialog.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setSendListener(r);
        dialog.show();
    }
}
