/*
 * Static helpers for menu actions: opening the store page, setting the wallpaper, writing a
 * feedback email, clearing caches, and sending an image to a companion app or launching one.
 * Sharing goes through shareToApp. It turns a file path into a FileProvider content URI and checks
 * whether the full or the free package is installed at the minimum version. It then sends an
 * ACTION_SEND intent to that package, or shows a dialog linking to the market page when neither is
 * installed. launchApp makes the same package choice but opens the app with a custom-scheme URI
 * that carries an effect id. clearCache resets in-memory state on the calling thread and leaves
 * disk deletion to a background thread.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.cache.CacheManager;
import com.obvotra.components.images.GlideImageLoader;

public class ShareHelper {

    /**
     * Looks up the URL with getStoreUrl using this app's package name string resource and opens it
     * with ACTION_VIEW. If no app can handle it, startActivity throws ActivityNotFoundException to
     * the caller.
     */
    public static void rateApp(Activity activity) {

        String likeUsUrl = getStoreUrl(activity.getString(AppResources.StringRes.package_name));

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(likeUsUrl));
        activity.startActivity(browserIntent);
    }

    /**
     * Decodes the file through GlideImageLoader, passing 1920, and sets the result as the system
     * wallpaper. Returns true only when setBitmap succeeds. A SecurityException is only logged,
     * any other failure shows a short error toast, and a null context returns false.
     */
    public static boolean setWallpaper(Context context, String sdPath) {
        boolean done = false;
        if (context != null) {

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
            try {
                Bitmap bmp = GlideImageLoader.decodeFile(new File(sdPath), 1920);
                wallpaperManager.setBitmap(bmp);
                done = true;
            } catch (SecurityException e) {
                Utils.logDebug("MenuItems", "Permission to change wallpaper not granted");
            } catch (Exception e) {
                Toast.makeText(context, context.getString(AppResources.StringRes.error_short), Toast.LENGTH_SHORT).show();
            }
        }
        return done;
    }

    /**
     * Matching is by prefix, so a "full" package such as com.valrotro maps to the same URL
     * as com.zalrotix. Unmatched names fall back to the fixed default URL.
     */
    protected static String getStoreUrl(String appName) {
        // Used when no prefix matches.
        String url = "http://studio.example/";

        if (appName.startsWith("com.photomontager")) {
            url = AppConfig.photomontagerSocialUrl;
        } else if (appName.startsWith("com.zalrotix")) {
            url = AppConfig.zalrotixSocialUrl;
        } else if (appName.startsWith("com.photofacer")) {
            url = AppConfig.photofacerSocialUrl;
        } else if (appName.startsWith("com.superbanner")) {
            url = AppConfig.superbannerSocialUrl;
        } else if (appName.startsWith("com.obvotra.pixanimator")) {
            url = AppConfig.pixanimatorSocialUrl;
        } else if (appName.startsWith("com.paintle")) {
            url = AppConfig.paintleSocialUrl;
        } else if (appName.startsWith("io.zentevan.pixslider")) {
            url = AppConfig.pixsliderSocialUrl;
        } else if (appName.startsWith("io.zentevan.painnt")) {
            url = AppConfig.painntSocialUrl;
        }

        return url;
    }

    /**
     * Builds an email to the fixed feedback address with a subject of the form "<feedback> <app>
     * V<versionName> (Android <release> - <manufacturer> <model>)". It opens a chooser titled with
     * the last argument, and does nothing when context is null.
     */
    public static void sendFeedback(Context context, String stringFeedback, String stringAppName, String stringSendFeedback) {
        if (context != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("plain/text");
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@studio.example"});

            // Stays "0" if the app's own package cannot be looked up.
            String versionName = "0";

            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Utils.logError("Main", "package info problem");
            }

            String subject = stringFeedback + " " + stringAppName + " " + "V" + versionName +
                    " (Android " + Build.VERSION.RELEASE + " - " + Build.MANUFACTURER + " " + Build.MODEL + ")";
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(send, stringSendFeedback));
        }
    }


    /**
     * Everything before the thread start runs on the calling thread, while the disk deletions run
     * on a thread named "clearCache". So the toast appears before the disk caches are gone. The
     * mask list is emptied in memory only; its saved preference is not rewritten here.
     */
    public static void clearCache(final Activity a, String stringCacheCleared) {

        //clear prefixes
        PrefixTable.clearTable(a);

        RemoteImagePoster.cancelSharedTask();

        //clear masks
        MaskManager.getInstance(a).clear();

        //clear memory bitmaps cache
        GlideImageLoader.clearMemCache(a);

        //clear Lua files
        clearLuaFiles(a);

        // Calls onFragmentReady after the in-memory clearing, but only when the activity is the
        // navigation drawer type.
        if (a instanceof NavigationDrawerActivity) {
            ((NavigationDrawerActivity) a).onFragmentReady();
        }

        // The worker thread captures the activity and keeps a reference to it until the deletions
        // finish.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        //clear cached images
                        CacheManager cacheManager = CacheManager.getInstance(a);
                        cacheManager.clear(a);
                        //clear image cache on disk, executed within a worker thread
                        GlideImageLoader.clearDiskCache(a);
                        //clear other cache files
                        Utils.clearCache(a);
                    }
                }, "clearCache").start();

        if (stringCacheCleared != null) {
            Toast.makeText(a, stringCacheCleared, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the main script file and the debug one, and sets the stored script version to 0.
     */
    private static void clearLuaFiles(Context context) {
        deleteLuaFile(context, Utils.getMlLuaFile(context));
        setLuaVersion(context, 0);

        deleteLuaFile(context, Utils.getMlLuaDebugFile(context));
    }

    /**
     * Deletes the file only if it exists; a failed delete is not logged.
     */
    private static void deleteLuaFile(Context context, File mllua) {
        if (mllua.exists()) {
            boolean done = mllua.delete();
            if (done)
                Utils.logDebug("MenuItems", "Removed lua " + mllua.getAbsolutePath());
        }
    }

    /**
     * apply writes the value asynchronously; the key is "pref_current_mllua_version".
     */
    public static void setLuaVersion (Context context, int version) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putInt("pref_current_mllua_version", version).apply();
    }

    /**
     * The wrappers below differ only in the arguments passed to shareToApp. A null full or free
     * package limits the check to the other one, and the number is the minimum versionCode.
     */
    public static void shareToPhotoFacer(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "PhotoFacer", null, "com.photofacer", "image/jpeg", 0, cleanStack);
    }

    /**
     * There is no free package, so the install dialog links to the full package.
     */
    public static void shareToPhotoFacerFull(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "PhotoFacer", "com.photofacerfull",  null, "image/jpeg", 0, cleanStack);
    }

    public static void shareToZalroTix(Activity a, String path, String authority, boolean cleanStack) {
        // Tries the full package, then the free one, each needing versionCode 88 or higher.
        shareToApp(a, path, authority, "ZalroTix", "com.valrotro", "com.zalrotix", "image/jpeg", 88, cleanStack);
    }

    public static void shareToZalroTixFree(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "ZalroTix", null, "com.zalrotix", "image/jpeg", 88, cleanStack);
    }

    public static void shareToValroTro(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "ZalroTix", "com.valrotro", null, "image/jpeg", 88, cleanStack);
    }

    public static void shareToSuperBanner(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "SuperBanner", "com.superbannerfull", "com.superbanner", "image/jpeg", 10, cleanStack);
    }

    public static void shareToSuperBannerFree(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "SuperBanner", null, "com.superbanner", "image/jpeg", 10, cleanStack);
    }

    public static void shareToSuperBannerFull(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "SuperBanner", "com.superbannerfull", null, "image/jpeg", 10, cleanStack);
    }

    public static void shareToPixAnimator(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "PixAnimator", null, "com.obvotra.pixanimator", "image/jpeg", 0, cleanStack);
    }

    public static void shareToPhotoMontager(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "PhotoMontager", null, "com.photomontager", "image/jpeg", 0, cleanStack);
    }

    public static void shareToPhotoMontagerFull(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "PhotoMontager", "com.photomontagerfull", null, "image/jpeg", 0, cleanStack);
    }

    public static void shareToPaintle(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "Paintle", "com.paintlefull", "com.paintle", "image/jpeg", 0, cleanStack);
    }

    public static void shareToPaintleFree(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "Paintle", null, "com.paintle", "image/jpeg", 0, cleanStack);
    }

    public static void shareToPaintleFull(Activity a, String path, String authority, boolean cleanStack) {
        shareToApp(a, path, authority, "Paintle", "com.paintlefull", null, "image/jpeg", 0, cleanStack);
    }

    /**
     * Only the MIME type changes for video; no minimum version is required.
     */
    public static void shareToInstagram(Activity a, String path, String authority, boolean cleanStack, boolean isVideo) {
        String type = "image/jpeg";
        if (isVideo)
            type = "video/mp4";
        shareToApp(a, path, authority, "Instagram", null, "com.instagram.android", type, 0, cleanStack);
    }

    /**
     * Prefers the full package, then the free one. The version is the minimum versionCode
     * required, for example 88 for ZalroTix, and 0 accepts any installed version. The install
     * dialog links to packageFree, or to packageFull when there is no free package.
     */
    public static void shareToApp(Activity a, String path, String authority, String name,
                                    String packageFull, String packageFree, String mimeType, int version, boolean cleanStack) {
        if (a != null) {

            // FileProvider throws IllegalArgumentException when the path is outside the roots set
            // up for this authority.
            Uri uri = FileProvider.getUriForFile(a.getApplicationContext(), authority, new File(path));
            Utils.logDebug("MenuItems", "send to: " + name + " uri: " + uri);

            if (packageFull != null && isAppInstalled(a, packageFull, version)) {
                sendImageIntent(a, packageFull, uri, mimeType, cleanStack);

            } else if (packageFree != null && isAppInstalled(a, packageFree, version)) {
                sendImageIntent(a, packageFree, uri, mimeType, cleanStack);

            } else {
                showInstallDialog(a, AppConfig.marketDetailsPrefix + (packageFree != null ? packageFree : packageFull), name);
            }
        }
    }

    /**
     * Works like shareToApp but opens the app through launchAppWithEffect. The display name
     * "Painnt" goes straight to the unavailable dialog before any package check. packageFree is
     * always checked and used for the install link, so callers pass a non-null value.
     */
    public static void launchApp(Activity a, String effid, String name,
                                 String packageFull, String packageFree, int version) {
        if (name.equals("Painnt")) {
            showPainntUnavailable(a);
        } else if (packageFull != null && isAppInstalled(a, packageFull, version)) {
            launchAppWithEffect(a, name, packageFull, effid);

        } else if (isAppInstalled(a, packageFree, version)) {
            launchAppWithEffect(a, name, packageFree, effid);

        } else {
            showInstallDialog(a, AppConfig.marketDetailsPrefix + packageFree, name);
        }
    }

    /**
     * Information dialog whose single button only dismisses it.
     */
    private static void showPainntUnavailable(final Activity a) {
        int painnt_not_available = AppResources.StringRes.painnt_not_available;
        int painnt_not_available_title = AppResources.StringRes.painnt_not_available_title;

        AlertDialog.Builder dialog = new AlertDialog.Builder(a);
        dialog.setTitle(a.getString(painnt_not_available_title));

        dialog.setMessage(a.getString(painnt_not_available));
        dialog.setPositiveButton(a.getString(AppResources.StringRes.ok2), null);

        AlertDialog newsDialog = dialog.create();

        newsDialog.show();
    }

    /**
     * The message reads "<need_to_install> <name>, <need_to_install2>". The positive button opens
     * the URL with ACTION_VIEW and does nothing when the URL is null or empty. If no app handles
     * it, a toast is shown, using a different message when Utils.isSpecialManufacturer returns
     * true.
     */
    private static void showInstallDialog(Activity a, String url, String name) {
        final int need_to_install = AppResources.StringRes.need_to_install,
                need_to_install2 = AppResources.StringRes.need_to_install2,
                app_not_installed = AppResources.StringRes.app_not_installed,
                no_thanks = AppResources.StringRes.no_thanks;

        // Final copies so the anonymous click listener can capture them.
        final String marketUrl = url;
        final Activity activity = a;

        String google_play_store_name = AppConfig.googlePlayStoreName;

        AlertDialog.Builder dialog = new AlertDialog.Builder(a);
        dialog.setTitle(a.getString(app_not_installed));

        dialog.setMessage(a.getString(need_to_install) + " " + name
                + ", " + a.getString(need_to_install2));
        dialog.setPositiveButton(google_play_store_name,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewLaunch = new Intent(Intent.ACTION_VIEW);
                        int play_not_found = AppResources.StringRes.play_not_found;
                        if (Utils.isSpecialManufacturer())
                            play_not_found = AppResources.StringRes.amazon_not_found;
                        if (marketUrl != null && !marketUrl.equals("")) {
                            Uri marketUri = Uri.parse(marketUrl);
                            viewLaunch.setData(marketUri);
                            try {
                                activity.startActivity(viewLaunch);
                            } catch (ActivityNotFoundException e) {
                                Utils.logError("otherapp", activity.getString(play_not_found));
                                Toast.makeText(activity,
                                        activity.getString(play_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        dialog.setNegativeButton(a.getString(no_thanks), null);
        AlertDialog newsDialog = dialog.create();
        newsDialog.show();
    }

    /**
     * True when the package is installed and version is 0, or its versionCode is at least version;
     * for version 88, codes 88 and 90 pass and 87 fails. A missing package gives false.
     */
    private static boolean isAppInstalled(Context context, String targetPackage, int version) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            if (version == 0 || (pi.versionCode >= version))
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    public static void launchAppWithEffect(Activity a, String appName, String packageName, String effid) {

        if (effid == null)
            effid = "";

        Uri uri = Uri.parse("com.zentevan." + appName.toLowerCase() + "://effid=" + effid);

        Intent appLaunch = new Intent(Intent.ACTION_VIEW);

        appLaunch.setData(uri);

        appLaunch.setPackage(packageName);

        a.startActivity(appLaunch);
    }

    /**
     * Gives the target temporary read access to the content URI. With cleanStack, the target
     * starts in a new task with clear-top, and the calling activity finishes right after.
     */
    public static void sendImageIntent (Activity a, String packageName, Uri uri, String mimeType, boolean cleanStack) {

        Intent appLaunch = new Intent(Intent.ACTION_SEND);

        appLaunch.putExtra(Intent.EXTRA_STREAM, uri);
        appLaunch.setType(mimeType);

        appLaunch.setPackage(packageName);

        appLaunch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (cleanStack)
            appLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        a.startActivity(appLaunch);
        if (cleanStack)
            a.finish();
    }


}
