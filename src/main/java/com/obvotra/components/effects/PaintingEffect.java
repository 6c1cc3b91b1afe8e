/*
 * Turns one JSON record of a painting effect into a PaintingEffect, or into null when the record
 * must be skipped. fromJson requires a nonzero numeric effid and keeps the ipvm and nnparams
 * objects as JSON text. It rejects records whose ipvm text asks for a newer OpenCV level than
 * AppConfig allows. It then sets the lock state and thumbnail URL from the app name, the caller's
 * access flag and the tag. The version check scans the text directly and, when that scan throws,
 * falls back to ZalroTixEffect.isCvVersionSupported.
 */
package com.obvotra.components.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class PaintingEffect extends BaseEffect {

    public int category;
    public String ipvmString;
    public String nnString;
    public String watermark;

    public PaintingEffect(int appIconRes, int effid, String name, String description,
                             String thumbUrl, boolean locked, boolean cornerNews, int category,
                             String ipvmString, String nnString, String watermark) {
        super(appIconRes, effid, name, description, thumbUrl, locked, cornerNews);
        this.category = category;
        this.ipvmString = ipvmString;
        this.nnString = nnString;
        this.watermark = watermark;
    }

    /**
     * Returns null for a missing, non-numeric or zero effid and for a failed version check. Other
     * missing text fields become empty strings, and a missing category becomes 0.
     */
    public static PaintingEffect fromJson(Context c, JSONObject effect, boolean canUseThisApp) {
        int idx;

        int effid;

        try{
            // optString yields an empty string for a missing key, which parseInt rejects, so an
            // absent effid ends in the catch branch.
            effid = Integer.parseInt(effect.optString("effid"));
            if(effid == 0){
                Utils.logError("Painnting", "Effid " + effid);
                return null;
            }
        }catch(NumberFormatException p){
            Utils.logErrorWithThrowable("Painnting", "Effid parsing error", p);
            return null;
        }

        String title = effect.optString("title");
        String description = effect.optString("description");

        JSONObject ipvm_string_object = effect.optJSONObject("ipvm");
        String ipvm_string = "";
        if(ipvm_string_object != null)
            ipvm_string = ipvm_string_object.toString();
        Utils.logVerbose("Painnting", "ipvm_string " + ipvm_string);

        // An absent ipvm object leaves the text empty; with no cv_ver key in it, the check passes.
        if(!isOpenCvCompatible(ipvm_string)) {
            Utils.logError("Painnting", "OpenCv version check not successful effid " + effid);
            return null;
        }

        JSONObject nn_string_object = effect.optJSONObject("nnparams");
        String nn_string = "";
        if(nn_string_object != null)
            nn_string = nn_string_object.toString();
        Utils.logVerbose("Painnting", "nn_string " + nn_string);

        String watermark = effect.optString("watermark");

        int cat = 0;

        try{
            Utils.logVerbose("Painnting", "lao category " + effect.optString("category"));
            cat = Integer.parseInt(effect.optString("category"));
            // The category is shifted down by one, so "3" gives 2 and "1" gives 0. An unparsable
            // or missing value keeps 0.
            cat = cat - 1;
        }catch(NumberFormatException p){
        }

        boolean locked=true;

        String appName = effect.optString("app", "painnt");

        // Any app name starting with "painnt" counts as this app. Such an effect is locked unless
        // canUseThisApp is set or the tag contains "free" in any letter case. Other apps are
        // always unlocked and take their icon from EffectHelper.getIconForApp, or 0 when that
        // throws.
        if (appName.startsWith("painnt")){
            idx = 0;

            if(canUseThisApp)
                locked = false;
            else {
                String tag = effect.optString("tag").toLowerCase(Locale.US);
                if (tag.contains("free"))
                    locked = false;
            }
        } else {
            locked = false;
            try {
                idx = EffectHelper.getIconForApp(appName);
            } catch (Exception e1) {
                idx = 0;
                Utils.logException(e1);
            }
        }

        String previewDir = "";
        try {
            previewDir = EffectHelper.getPreviewFolder(c, appName);
        } catch (Exception e1) {
            Utils.logException(e1);
        }

        String thumb = "";
        // Locked effects get the "_locked" variant of the preview image. The image also depends on
        // the thumbImage preference, and the preview folder stays empty if its lookup threw.
        if(locked){
            thumb = EffectHelper.buildEffectImageUrl(appName, previewDir, Integer.toString(effid), "_locked", getThumbImageSetting(c));
        }else {
            thumb = EffectHelper.buildEffectImageUrl(appName, previewDir, Integer.toString(effid), "", getThumbImageSetting(c));
        }
        Utils.logVerbose("Painnting", "json parser effid: " + effid + " name " + title + " thumb: " + thumb);

        return new PaintingEffect(idx, effid, title, description, thumb, locked,
                false, cat, ipvm_string, nn_string, watermark);
    }

    /* Reads the "thumbImage" preference; 0 without a context */
    private static int getThumbImageSetting(Context c) {
        if (c != null) {
            Context applicationContext = c.getApplicationContext();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            return settings.getInt("thumbImage", 0);
        } else
            return  0;
    }

    /**
     * Uses the same 20-character text scan as the other effect parser. For example,
     * {"cv_ver":"3","kind":"abc"} yields 3. On an exception the JSON text is parsed instead.
     */
    private static boolean isOpenCvCompatible(String ipvmString){
        try {
            if(ipvmString.contains("\"cv_ver\"")){
                int cv_ver_index = ipvmString.indexOf("cv_ver")-1;
                // Takes 20 characters starting at the quote before cv_ver. A shorter text, such as
                // {"cv_ver":"3"} with only 14 characters, makes substring throw, and the catch
                // below then parses the JSON instead.
                String cv_ver = ipvmString.substring(cv_ver_index, cv_ver_index +20);
                String version_number = cv_ver.split(",")[0].split(":")[1];
                // Strips the surrounding quotes. An unquoted number, as in
                // {"cv_ver":3,"kind":"abc"}, gives the one-character "3"; substring(1, 0) then
                // throws and the fallback runs.
                String parsed_version_number = version_number.substring(1,version_number.length()-1);
                int cv_version_int = Utils.parseIntOrDefault(parsed_version_number, 1);

                Utils.logVerbose("Painnting", "current CV=" + AppConfig.version + " cv_ver "+cv_ver + " vn "+version_number + " parsed vers "+ parsed_version_number + " int vers "+cv_version_int);

                return (AppConfig.skipCvVersionCheck || cv_version_int <= AppConfig.version);
            } else {
                return true;
            }
        } catch (Exception e){
            Utils.logErrorWithThrowable("Painnting", "OpenCv test failed: " + ipvmString , e);
            return ZalroTixEffect.isCvVersionSupported(ipvmString);
        }
    }
}
