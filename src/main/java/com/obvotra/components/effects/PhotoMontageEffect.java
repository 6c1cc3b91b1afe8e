/*
 * Builds a PhotoMontageEffect from one JSON record. It returns null when the effid is missing, not
 * numeric or zero, or when askTTFolder is set and the ttlocation field is empty. Text fields,
 * including the eight input and final coordinate values, are kept as strings without conversion.
 * The lock state and icon come from the app name and the full flag. The thumbnail is either a
 * sized path from the record's location field or a preview URL built from the app's preview
 * folder.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class PhotoMontageEffect extends BaseEffect {
    public String category;
    public String titleTt;
    public String user;
    public String userId;
    public String uLocation;
    public String uses;

    public String likes;
    public String inputX0;
    public String inputX1;
    public String inputY0;
    public String inputY1;
    public String finalX0;
    public String finalX1;
    public String finalY0;
    public String finalY1;
    public String audioId;

    /**
     * Stores ttLocation in titleTt and ulocation in uLocation; every other argument goes to the
     * field of the same name.
     */
    public PhotoMontageEffect(int appIconRes, int effid, String name, String description,
                              String thumbUrl, boolean locked, boolean cornerNews,
                              String ttLocation, String ulocation,
                              String category, String likes, String user, String userId,
                              String uses, String audioId,
                              String inputX0, String inputX1, String inputY0, String inputY1,
                              String finalX0, String finalX1, String finalY0, String finalY1) {
        super(appIconRes, effid, name, description, thumbUrl, locked, cornerNews);
        titleTt = ttLocation;
        uLocation = ulocation;

        this.category = category;
        this.likes = likes;
        this.user = user;
        this.userId = userId;
        this.uses = uses;
        this.audioId = audioId;
        this.inputX0 = inputX0;
        this.inputX1 = inputX1;
        this.inputY0 = inputY0;
        this.inputY1 = inputY1;
        this.finalX0 = finalX0;
        this.finalX1 = finalX1;
        this.finalY0 = finalY0;
        this.finalY1 = finalY1;
    }

    public static PhotoMontageEffect fromJson(Context c, JSONObject effect,
                                              boolean askTTFolder, boolean full, int thumbSize) {
        int idx;
        PhotoMontageEffect e2;

        int effid;
        try{
            effid = Integer.parseInt(effect.optString("effid"));
            if(effid == 0){
                return null;
            }
        }catch(NumberFormatException p){
            return null;
        }

        String ttLocation = effect.optString("ttlocation");
        if(ttLocation.equals("") && askTTFolder)
            return null;

        String uLocation = effect.optString("ulocation");

        String title = effect.optString("title");
        String uses = effect.optString("uses");

        String user = effect.optString("user");
        String userId = effect.optString("user_id");
        String likes = effect.optString("likes");
        String category = effect.optString("category");

        String audio_id = effect.optString("audio_id");

        String inputX0 = null;
        String inputX1 = null;
        String inputY0 = null;
        String inputY1 = null;

        String finalX0 = null;
        String finalX1 = null;
        String finalY0 = null;
        String finalY1 = null;

        // Without a coords object, all eight coordinate fields stay null. With one, each missing
        // key gives an empty string instead, so callers may see either.
        JSONObject coords = effect.optJSONObject("coords");
        if(coords!=null) {
            inputX0 = coords.optString("ix0");
            inputX1 = coords.optString("ix1");
            inputY0 = coords.optString("iy0");
            inputY1 = coords.optString("iy1");
            finalX0 = coords.optString("fx0");
            finalX1 = coords.optString("fx1");
            finalY0 = coords.optString("fy0");
            finalY1 = coords.optString("fy1");
        }

        boolean locked=true;
        String app = effect.optString("app");
        // An absent or empty app field defaults to "photomontager". Unlike the Painting and
        // ZalroTix parsers, this one matches the app with equals, so a name that only starts with
        // "photomontager" goes to the other-app branch.
        if(app==null || app.equals("")) {
            app = "photomontager";
        }

        // Effects of this app are locked unless full is set or the tag contains "free" in any
        // letter case. Effects of other apps are never locked and get their icon index from
        // EffectHelper, or 0 when that throws.
        if (app.equals("photomontager")){
            idx = 0;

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
        // A non-empty location gives a thumbnail path sized by thumbSize. Otherwise the URL is
        // built from effid and the app's preview folder, which stays empty when its lookup throws.
        // Locked effects use the "_locked" variant either way.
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
        // This effect type never reads a description, so it is always empty.
        String desc = "";
        e2 = new PhotoMontageEffect(idx,effid, title, desc, thumb, locked, false, ttLocation, uLocation,
                category, likes, user, userId, uses, audio_id,
                inputX0, inputX1, inputY0, inputY1, finalX0, finalX1, finalY0, finalY1);

        return e2;
    }
}
