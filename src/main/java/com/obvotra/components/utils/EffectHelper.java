/*
 * Maps an app-name prefix such as "painnt" or "zalrotix" to a preview image URL, an icon resource
 * and a CDN preview folder, and launches the matching app for an icon. getIconForApp turns a name
 * into an icon, and launchApp then dispatches on that icon. getPreviewFolder builds a folder URL,
 * and buildEffectImageUrl builds the per-effect file names inside such a folder. All methods are
 * static and share no state; unmatched names or icons are logged and throw only when
 * AppConfig.debugMode is set, otherwise yielding 0, "" or no action.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.net.EffectLoader;
import com.obvotra.components.net.ServerManager;

public class EffectHelper {

    /**
     * Inserts "md_" before the file name and THUMBNAIL_NAME before that name's first '.', so
     * "a/b/effect7.png.jpg" with "_t" becomes "a/b/md_effect7_t.png.jpg". The file name after the
     * last '/' must contain a '.', or substring throws StringIndexOutOfBoundsException; with no
     * '/' at all the prefix goes at the very start.
     */
    public static String getThumbnailPath(String fullPath, int thumbnailNumber, String THUMBNAIL_NAME) {
        String thumbnailPrefix = "md_";
        String thumbnailPath = fullPath.substring(0, fullPath.lastIndexOf('/') + 1) + thumbnailPrefix + fullPath.substring(fullPath.lastIndexOf('/') + 1);
        // The search starts at the last '/', so dots in folder names are skipped and only the file
        // name's first dot counts, keeping a double extension like ".png.jpg" whole after the
        // insert.
        int thumbSuffixindex = thumbnailPath.indexOf('.', thumbnailPath.lastIndexOf('/'));
        return thumbnailPath.substring(0, thumbSuffixindex) + THUMBNAIL_NAME + thumbnailPath.substring(thumbSuffixindex);
    }

    /**
     * Uses thumbnail 0. For the zalrotix prefix this yields "_0", and for the painnt prefix 0
     * has no case, so no suffix is added.
     */
    public static String getEffectImageUrl(String appName, String urlPreviews, String effectId, String THUMBNAIL_NAME) {
        return buildEffectImageUrl(appName, urlPreviews, effectId, THUMBNAIL_NAME, 0);
    }

    /**
     * The photomontager prefix builds from a ".png.jpg" name. Every other app gets urlPreviews +
     * "md_" + effectId, an optional suffix, THUMBNAIL_NAME and ".jpg". Example: "u/", "42", 3 and
     * "_t" under zalrotix give "u/md_42_3_t.jpg".
     */
    public static String buildEffectImageUrl(String appName, String urlPreviews, String effectId, String THUMBNAIL_NAME, int thumbnailNumber) {
        String result = "";

        // Only this branch goes through getThumbnailPath, so "u/", "42" and "_t" give
        // "u/md_effect42_t.png.jpg" rather than the "md_42" form below.
        if (appName.startsWith("photomontager")) {
            Utils.logDebug("Search", getThumbnailPath(urlPreviews + "effect" + effectId + ".png.jpg", thumbnailNumber, THUMBNAIL_NAME));
            result = getThumbnailPath(urlPreviews + "effect" + effectId + ".png.jpg", thumbnailNumber, THUMBNAIL_NAME);
        } else {

            String thumbnailPrefix = "md_";
            // No separator is added, so urlPreviews needs a trailing '/', as every non-empty
            // folder from getPreviewFolder has, for the name to land inside it.
            String thumbnailPath = urlPreviews + thumbnailPrefix + effectId;
            // zalrotix appends the number even when it is negative, while supervideo appends it
            // only from 0 upward.
            boolean flagZalroTix = appName.startsWith("zalrotix") || (appName.startsWith("supervideo") && thumbnailNumber > -1);

            if (flagZalroTix) {
                thumbnailPath += "_" + thumbnailNumber;
            }

            // Numbers 1 to 6 map onto fixed suffixes, so painnt with "u/", "42", 4 and "" gives
            // "u/md_42_24.jpg"; 0, and 7 or above, match no case and add nothing.
            if (appName.startsWith("painnt") && thumbnailNumber > -1) {
                switch (thumbnailNumber) {
                    case (1):
                        thumbnailPath += "_" + 8;
                        break;
                    case (2):
                        thumbnailPath += "_" + 2;
                        break;
                    case (3):
                        thumbnailPath += "_" + 1;
                        break;
                    case (4):
                        thumbnailPath += "_" + 24;
                        break;
                    case (5):
                        thumbnailPath += "_" + 10;
                        break;
                    case (6):
                        thumbnailPath += "_" + 12;
                        break;
                }
            }

            // THUMBNAIL_NAME always follows any number suffix and precedes ".jpg"; with an empty
            // THUMBNAIL_NAME, supervideo and number -1 give "u/md_42.jpg".
            thumbnailPath += THUMBNAIL_NAME;

            result = thumbnailPath + ".jpg";
            Utils.logVerbose("Search", result);
        }

        return result;
    }

    /**
     * Passes no lookup key and no parser, so an icon of 0 only logs an error here and never opens
     * a search result.
     */
    public static void launchForIcon(int icon, Activity activity, String effid, View view) throws Exception {
        launchApp(icon, activity, null, effid, null, view);
    }

    /**
     * Tests icon against each DrawableRes constant in turn and passes the first match to
     * ShareHelper.launchApp, with the effect id and fixed per-app strings and numbers; icon_pnt
     * and icon_pnnt send identical arguments. A null activity makes the whole call do nothing.
     */
    public static void launchApp(int icon, Activity activity, String effectLookupKey, String effid, EffectLoader effidParser, View view) {
        if (activity != null) {
            if (icon == DrawableRes.icon_pnt) {
                ShareHelper.launchApp(activity, effid, "Painnt", null, "io.zentevan.painnt", 1);
            } else if (icon == DrawableRes.icon_ptl) {
                ShareHelper.launchApp(activity, effid, "Paintle", "com.paintlefull", "com.paintle", 21);
            } else if (icon == DrawableRes.icon_pf) {
                ShareHelper.launchApp(activity, effid, "PhotoFacer", "com.photofacerfull", "com.photofacer", 46);
            } else if (icon == DrawableRes.icon_pm) {
                ShareHelper.launchApp(activity, effid, "PhotoMontager", "com.photomontagerfull", "com.photomontager", 129);
            } else if (icon == DrawableRes.icon_px) {
                ShareHelper.launchApp(activity, effid, "PixAnimator", null, "com.obvotra.pixanimator", 12);
            } else if (icon == DrawableRes.icon_sb) {
                ShareHelper.launchApp(activity, effid, "SuperBanner", "com.superbannerfull", "com.superbanner", 24);
            } else if (icon == DrawableRes.icon_sp) {
                ShareHelper.launchApp(activity, effid, "ZalroTix", "com.valrotro", "com.zalrotix", 95);
            } else if (icon == DrawableRes.icon_sv) {
                ShareHelper.launchApp(activity, effid, "SuperVideo", null, "io.zentevan.supervideo", 1);
            } else if (icon == DrawableRes.icon_ps) {
                ShareHelper.launchApp(activity, effid, "PixSlider", null, "io.zentevan.pixslider", 5);
            } else if (icon == DrawableRes.icon_pnnt) {
                ShareHelper.launchApp(activity, effid, "Painnt", null, "io.zentevan.painnt", 1);
            } else if (icon == 0) {
                if (effectLookupKey != null && !effectLookupKey.equals("") && effidParser != null) {
                    Utils.openSearchResult(activity, effectLookupKey, effid, effidParser, view);
                } else {
                    Utils.logError("Search", "query or effidParser is null");
                }
            } else {
                Utils.logError("Search", "Unknown icon");
                // Outside debug mode an unknown icon is only logged and the call returns normally.
                if (AppConfig.debugMode) {
                    throw new IllegalArgumentException("Unknown icon: " + icon);
                }
            }
        }
    }

    /**
     * Prefixes are tested top to bottom and the first match wins, so any name starting with
     * "painnt" resolves to icon_pnt at the first branch. Unknown names return 0 unless
     * AppConfig.debugMode makes them throw.
     */
    public static int getIconForApp(String APP_NAME) throws Exception {
        int icon = 0;

        if (APP_NAME.startsWith("painnt")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_pnt;
        } else if (APP_NAME.startsWith("paintle")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_ptl;
        } else if (APP_NAME.startsWith("photofacer")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_pf;
        } else if (APP_NAME.startsWith("photomodifier")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.playandroid;
        } else if (APP_NAME.startsWith("photomontager")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_pm;
        } else if (APP_NAME.startsWith("pixanimator")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_px;
        } else if (APP_NAME.startsWith("pixslider")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_ps;
        } else if (APP_NAME.startsWith("superbanner")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_sb;
        } else if (APP_NAME.startsWith("zalrotix")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_sp;
        } else if (APP_NAME.startsWith("supervideo")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_sv;
        } else if (APP_NAME.startsWith("painnt")) {
            Utils.logDebug("APP_NAME", APP_NAME);
            icon = DrawableRes.icon_pnnt;
        } else {
            Utils.logError("Search", "Unknown App: " + APP_NAME);
            if (AppConfig.debugMode) {
                throw new Exception("Unknown App: " + APP_NAME);
            }
        }
        return icon;
    }

    /**
     * Joins ServerManager.getCdnServer with a fixed images path that always ends in '/'. Some
     * prefixes share a folder: paintle and superbanner use photoscripter_previews, and zalrotix
     * and supervideo use modify_previews.
     */
    public static String getPreviewFolder(Context context, String APP_NAME) throws Exception {
        String previewFolder = "";
        if (APP_NAME.startsWith("paintle")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/photoscripter_previews/";
        } else if (APP_NAME.startsWith("photofacer")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/newfacer_previews/";
        } else if (APP_NAME.startsWith("photomodifier")) {
            // photomodifier is recognized but sets no folder, so it returns "" without logging an
            // error or throwing.
            Utils.logVerbose("APP_NAME", APP_NAME);
        } else if (APP_NAME.startsWith("photomontager")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/effect_previews/";
        } else if (APP_NAME.startsWith("pixanimator")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/pa_previews/";
        } else if (APP_NAME.startsWith("superbanner")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/photoscripter_previews/";
        } else if (APP_NAME.startsWith("zalrotix")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/modify_previews/";
        } else if (APP_NAME.startsWith("supervideo")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/modify_previews/";
        } else if (APP_NAME.startsWith("pixslider")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/pixslider_previews/";
        } else if (APP_NAME.startsWith("painnt")) {
            Utils.logVerbose("APP_NAME", APP_NAME);
            previewFolder = ServerManager.getCdnServer(context) + "/cdn/images/painnt_previews/";
        } else {
            // Outside debug mode unknown names also return "", so the result alone does not tell
            // them apart from photomodifier.
            Utils.logError("Search", "Unknown App: " + APP_NAME);
            if (AppConfig.debugMode) {
                throw new Exception("Unknown App: " + APP_NAME);
            }
        }

        return previewFolder;
    }
}
