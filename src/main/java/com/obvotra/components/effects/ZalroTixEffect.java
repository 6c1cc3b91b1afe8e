/*
 * Parses one JSON record into a ZalroTixEffect and holds the OpenCV version check that
 * PaintingEffect also falls back on. fromJson rejects a missing, non-numeric or zero effid, and
 * any record whose offline object needs a newer OpenCV level than AppConfig.version. It keeps
 * kind, area, intensity and audio_id as text and the five color objects as JSONObjects. It then
 * sets the lock state, icon and thumbnail URL from the app name, canUseThisApp and the tag.
 * isOpenCvCompatible reads cv_ver by scanning the JSON text; when that scan throws, it hands over
 * to isCvVersionSupported, which parses the text as JSON.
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

public class ZalroTixEffect extends BaseEffect {

    public String kind;
    public String areas;
    public String intensities;
    public int category;
    public String audioId;
    public JSONObject color1, color2, color3, color4, color5;
    public String offline;

    public ZalroTixEffect(int appIconRes, int effid, String name, String description,
                            String thumbUrl, boolean locked, boolean cornerNews,
                            String kind, String areas, String intensities, int category, String audioId,
                            JSONObject color1, JSONObject color2, JSONObject color3,
                            JSONObject color4, JSONObject color5, String offline) {
        super(appIconRes, effid, name, description, thumbUrl, locked, cornerNews);
        this.kind = kind;
        this.areas = areas;
        this.intensities = intensities;
        this.category = category;
        this.audioId = audioId;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.offline = offline;
    }

    /**
     * Returns null only for a bad effid or a failed version check. Missing text fields become
     * empty strings, and missing color objects become null.
     */
    public static ZalroTixEffect fromJson(Context c, JSONObject effect, boolean canUseThisApp) {
        int idx;

        int effid;

        try{
            effid = Integer.parseInt(effect.optString("effid"));
            if(effid == 0){
                Utils.logError("Effect", "Effid " + effid);
                return null;
            }
        }catch(NumberFormatException p){
            Utils.logErrorWithThrowable("Effect", "Effid parsing error", p);
            return null;
        }
        String title = effect.optString("title");
        String kind = effect.optString("kind");
        String description = effect.optString("description");
        String areas = effect.optString("area");
        String intensities = effect.optString("intensity");
        String audio_id = effect.optString("audio_id");
        JSONObject offline_object = effect.optJSONObject("offline");
        String offline = "";
        if(offline_object != null)
            offline = offline_object.toString();

        // An absent offline object gives empty text with no cv_ver key, which passes the check.
        if(!isOpenCvCompatible(offline)) {
            Utils.logError("Effect", "OpenCv version check not successful effid " + effid);
            return null;
        }

        int cat = 0;

        try{
            Utils.logDebug("Effect", "lao category " + effect.optString("category"));
            // Unlike PaintingEffect, the parsed category is kept as is, so "3" stays 3. A missing
            // or non-numeric value leaves 0.
            cat = Integer.parseInt(effect.optString("category"));
        }catch(NumberFormatException p){
        }

        JSONObject color1, color2, color3, color4, color5;

        // optJSONObject returns null when a key is missing or does not hold an object, so any of
        // the five color fields may be null.
        color1 = effect.optJSONObject("color1");
        color2 = effect.optJSONObject("color2");
        color3 = effect.optJSONObject("color3");
        color4 = effect.optJSONObject("color4");
        color5 = effect.optJSONObject("color5");

        boolean locked=true;

        // The default applies only when the key is absent. startsWith below treats any name
        // beginning with "zalrotix" as this app.
        String appName = effect.optString("app", "zalrotix");
        Utils.logDebug("Effect", "appName: " + appName);

        if (appName.startsWith("zalrotix")){
            idx = 0;

            // Effects of this app unlock when canUseThisApp is set or the tag contains "free" in
            // any letter case. Effects of other apps are always unlocked and take their icon from
            // EffectHelper, or 0 if that throws.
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
        // The thumbnail URL depends on the lock state, through the "_locked" suffix, and on the
        // thumbImage preference. The preview folder stays empty if its lookup throws.
        if(locked){
            thumb = EffectHelper.buildEffectImageUrl(appName, previewDir, Integer.toString(effid), "_locked", getThumbImageSetting(c));
        }else {
            thumb = EffectHelper.buildEffectImageUrl(appName, previewDir, Integer.toString(effid), "", getThumbImageSetting(c));
        }
        Utils.logVerbose("Effect", "json parser effid: " + effid + " name " + title + " thumb: " + thumb);

        return new ZalroTixEffect(idx, effid, title, description, thumb, locked, false, kind, areas, intensities, cat, audio_id,
                color1, color2, color3, color4, color5, offline);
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
     * Scans the JSON text for cv_ver. It takes 20 characters from the quote before the key, cuts
     * at the first comma and colon, and strips the quotes, so {"cv_ver":"12","kind":"x"} gives 12.
     * The check passes when AppConfig.skipCvVersionCheck is set or the version is at most
     * AppConfig.version. Text without a cv_ver key passes as well.
     */
    private static boolean isOpenCvCompatible(String offline){
        try {
            if(offline.contains("\"cv_ver\"")){
                int cv_ver_index = offline.indexOf("cv_ver")-1;
                String cv_ver = offline.substring(cv_ver_index, cv_ver_index +20);
                String version_number = cv_ver.split(",")[0].split(":")[1];
                String parsed_version_number = version_number.substring(1,version_number.length()-1);
                int cv_version_int = Utils.parseIntOrDefault(parsed_version_number, 1);
                Utils.logVerbose("Effect", "cv_ver "+cv_ver + " vn "+version_number + " pvn "+parsed_version_number + " vers "+cv_version_int);

                return (AppConfig.skipCvVersionCheck || cv_version_int <= AppConfig.version);
            } else {
                return true;
            }
        } catch (Exception e){
            Utils.logErrorWithThrowable("Effect", "OpenCv test failed: " + offline, e);
            return isCvVersionSupported(offline);
        }
    }

    /* Reads cv_ver by parsing the JSON text; a missing or non-numeric value counts as 1 */
    static boolean isCvVersionSupported(String offline) {
        try {
            int cv_version_int = new JSONObject(offline).optInt("cv_ver", 1);
            return (AppConfig.skipCvVersionCheck || cv_version_int <= AppConfig.version);
        } catch (Exception e) {
            Utils.logErrorWithThrowable("Effect", "OpenCv version parse failed", e);
            return AppConfig.skipCvVersionCheck;
        }
    }
}
