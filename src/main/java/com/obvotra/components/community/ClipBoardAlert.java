/*
 * Prepares a clip for sharing to Instagram. It reads the clip URL, the network name and a video
 * flag from the intent extras, shows the clip's thumbnail and a caption text, and briefly displays
 * a clipboard bar message. It also copies the caption onto the system clipboard. The go menu item
 * then passes the clip to ShareHelper.shareToInstagram, but only when the network extra is exactly
 * "Instagram" and a URL is present.
 */
package com.obvotra.components.community;

import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.dialogs.ClipBoardBarController;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.ShareHelper;
import com.obvotra.components.utils.Utils;

public class ClipBoardAlert extends MLActivity
        implements ClipBoardBarController.ClipBoardBarListener {

    /**
     * Stays null if the intent has no extras, in which case the thumbnail loads with a null URL
     * and the go item falls through to the default handling.
     */
    private String clipUrl;
    private String socialNetwork;
    private boolean isVideo;

    /** Creación de la Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.clipboard);
        Utils.setActionBarTitle(this, getString(AppResources.StringRes.post_instagram), 0);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Utils.logException(npe);
        }
        // Must run before the thumbnail load below, which reads clipUrl.
        readIntentExtras();

        ImageView clip_image = (ImageView) findViewById(AppResources.IdRes.clipboard_image);
        GlideImageLoader.loadThumb(this, clipUrl, clip_image, AppResources.DrawableRes.no_thumb);
        TextView clip_text = (TextView) findViewById(AppResources.IdRes.clipboard_text);
        if (clip_text != null) {
            clip_text.setText(getString(AppResources.StringRes.clipboard_text));
        }

        // Built with the bar view, no second view, the message view, and this activity as
        // listener; it is used only for this single show call.
        ClipBoardBarController mClipBoardBarController =
                new ClipBoardBarController(findViewById(AppResources.IdRes.clipboardbar_home),
                        null,
                        findViewById(AppResources.IdRes.clipboard_message_home),
                        this);
        // The hide delay comes from an integer resource, so the bar dismisses itself after that
        // time.
        mClipBoardBarController.show(false,
                getString(AppResources.StringRes.clipboard_bar_text),
                null,
                getResources().getInteger(AppResources.IntegerRes.clipboard_hide_delay));

        // Below API 11 only the older android.text clipboard exists; newer versions set a
        // plain-text ClipData labelled "Copied Text". Both paths copy the same caption text that
        // is shown on screen.
        if (AppConfig.sdkVersion < 11) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(getString(AppResources.StringRes.clipboard_text));
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", getString(AppResources.StringRes.clipboard_text));
            clipboard.setPrimaryClip(clip);
        }
    }

    public void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            clipUrl = extras.getString("clip_url");
            socialNetwork = extras.getString("social_network");
            isVideo = extras.getBoolean("isVideo");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.go, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // diferentes opciones del menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that both the home and the share branches report the item as handled;
        // only the fallback branch takes the superclass result.
        boolean out = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else
        if (item.getItemId() == AppResources.IdRes.menu_go
                && socialNetwork != null
                && socialNetwork.equals("Instagram")
                && clipUrl != null) {
            ShareHelper.shareToInstagram(this,
                                         clipUrl,
                                         Utils.getShareProviderAuthority(this),
                                         false,
                                         isVideo);
        } else {
            out = super.onOptionsItemSelected(item);
        }

        return out;
    }

    @Override
    public void onTokenReceived(Parcelable shareProviderToken) {

    }
}
