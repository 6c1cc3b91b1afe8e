/*
 * Starts SocialPhotos, which loads a photo page from the configured server into a WebView, and
 * drives its WebViewClient with the redirect that page would send. A redirect carrying a photo URL
 * leads to a download and an OK result naming the saved file. A redirect with an empty photo URL
 * finishes the activity cancelled at once.
 */
package com.obvotra.components.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.obvotra.components.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SocialPhotosTest {

    @Rule
    public final StandInRule server = new StandInRule();

    @Test
    public void opensThePhotosPageAndReturnsThePhotoItRedirectsTo() throws Exception {
        // Must run before the activity is built, because the page URL is computed while the
        // activity starts.
        StandInRule.pointAppAt(server.baseUrl());
        SocialPhotos activity = Robolectric.buildActivity(SocialPhotos.class).setup().get();

        WebView web = activity.findViewById(R.id.socialphoto_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.baseUrl() + "/social_photos?app="));
        assertTrue(page, page.endsWith("&platform=android&redirect_to=appmaker://socialphoto_success"));

        String photo = server.baseUrl() + "/cdn/images/modify_previews/md_3_1.jpg";
        // Returning true means the client handles the redirect itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "appmaker://socialphoto_success?photo_url=" + photo));
        // The download runs in the background, so this polls for up to about five seconds while
        // idling the main looper.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(new File(shadow.getResultIntent().getStringExtra("chosenPhoto")).length() > 0);
    }

    @Test
    public void aRedirectWithAnEmptyPhotoUrlFinishesCancelled() {
        StandInRule.pointAppAt(server.baseUrl());
        SocialPhotos activity = Robolectric.buildActivity(SocialPhotos.class).setup().get();

        WebView web = activity.findViewById(R.id.socialphoto_webview);
        // No looper idling follows, so the activity must finish with RESULT_CANCELED inside this
        // call.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "appmaker://socialphoto_success?photo_url="));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
