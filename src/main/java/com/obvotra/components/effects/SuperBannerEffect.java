/*
 * Parses one JSON record into a SuperBannerEffect that holds its category, trcategory and audio_id
 * text. It returns null when the effid is missing, not numeric or zero. The lock state and icon
 * follow the app name and the full flag. The thumbnail comes either from the record's location
 * field or from the app's preview folder.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperBannerEffect extends BaseEffect {

    public String category;
    public String trCategory;
    public String audioId;

    public SuperBannerEffect(int appIconRes, int effid, String name, String description,
                             String thumbUrl, boolean locked, boolean cornerNews, String category,
                             String trCategory, String audioId) {
        super(appIconRes, effid, name, description, thumbUrl, locked, cornerNews);
        this.category = category;
        this.trCategory = trCategory;
        this.audioId = audioId;
    }

    public static SuperBannerEffect fromJson(Context c, JSONObject effect, boolean full,  int thumbSize) {
        int idx;

        SuperBannerEffect e2;

        int effid;

        try{
            effid = Integer.parseInt(effect.optString("effid"));
            if(effid == 0){
                return null;
            }
        }catch(NumberFormatException p){
            return null;
        }
        String title = effect.optString("title");
        String category = effect.optString("category");
        String trCategory = effect.optString("trcategory");
        String audio_id = effect.optString("audio_id");

        boolean locked=true;

        String app = "superbanner";

        // getString throws when the key is absent, which keeps the "superbanner" default. A value
        // that is present, even an empty one, replaces it and must then equal "superbanner"
        // exactly to count as this app.
        try {
            app = effect.getString("app");
        } catch (JSONException e) {}

        if (app.equals("superbanner")){
            idx = 0;

            // Effects of this app unlock when full is set or the tag contains "free" in any letter
            // case; effects of other apps are always unlocked.
            if(full)
                locked = false;
            else {
                String tag = effect.optString("tag").toLowerCase(Locale.US);
                if (tag.contains("free"))
                    locked = false;
            }
        } else {
            locked = false;
            try {
                idx = EffectHelper.getIconForApp(app);
            } catch (Exception e1) {
                idx = 0;
                Utils.logException(e1);
            }
        }

        String thumbLocation = effect.optString("location");

        String thumb = "";
        // A non-empty location yields a path that depends on thumbSize; otherwise a preview URL is
        // built from effid. Locked effects get the "_locked" variant.
        if (!thumbLocation.equals("")){
            if(locked){
                thumb = EffectHelper.getThumbnailPath(thumbLocation, thumbSize, "_locked");
            }else {
                thumb = EffectHelper.getThumbnailPath(thumbLocation, thumbSize, "");
            }
        }else {
            String previewDir = "";
            try {
                previewDir = EffectHelper.getPreviewFolder(c, app);
            } catch (Exception e1) {
                Utils.logException(e1);
            }

            if(locked){
                thumb = EffectHelper.getEffectImageUrl(app, previewDir, Integer.toString(effid), "_locked");
            }else {
                thumb = EffectHelper.getEffectImageUrl(app, previewDir, Integer.toString(effid), "");
            }
        }
        // No description is read for this type, so it is always empty.
        String desc = "";
        e2 = new SuperBannerEffect(idx, effid, title, desc, thumb, locked, false, category, trCategory, audio_id);
        return e2;
    }
}
