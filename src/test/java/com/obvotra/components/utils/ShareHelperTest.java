/*
 * Checks ShareHelper.shareToSuperBanner in both branches. With the target package absent, it shows
 * an app-not-installed dialog that names SuperBanner. Once com.superbanner is installed in the
 * shadow package manager, it sends the image there as a content URI and finishes the activity. The
 * authority for that URI comes from Utils.getShareProviderAuthority, and the same image file is
 * used in both calls.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obvotra.components.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareHelperTest {

    @Test
    public void handsTheImageToTheInstalledAppElseOffersToInstallIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File image = new File(activity.getCacheDir(), "result.jpg");
        // An empty file is enough; only its path and a content URI for it are needed.
        image.createNewFile();
        String authority = Utils.getShareProviderAuthority(activity);

        ShareHelper.shareToSuperBanner(activity, image.getPath(), authority, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first call, with nothing installed, ends in this dialog and starts no activity.
        assertEquals(activity.getString(R.string.app_not_installed), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("SuperBanner"));

        PackageInfo superBanner = new PackageInfo();
        superBanner.packageName = "com.superbanner";
        superBanner.versionCode = 10;
        shadowOf(activity.getPackageManager()).installPackage(superBanner);
        ShareHelper.shareToSuperBanner(activity, image.getPath(), authority, true);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.superbanner", sent.getPackage());
        // The stream is a content URI rather than a raw file path.
        assertEquals("content", ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // the receiving app may read the image, also when the stack is cleared
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }
}
