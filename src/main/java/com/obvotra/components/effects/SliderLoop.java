/*
 * Turns a JSON object describing a slider loop effect into a SliderLoop, or null when the object
 * has no usable effect id. fromJson reads the id and the frame counts, then decides lock and
 * purchase state. For "pixslider" entries it checks the local purchase cache and then the tag;
 * entries from other apps are unlocked and get an app icon. It then picks a locked or unlocked
 * preview image URL and hands everything to the constructor, which passes the shared fields to
 * BaseEffect.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.billing.PurchaseCache;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderLoop extends BaseEffect {
	
	public int holes;
	public String frameStop;
	public int introFrames;
	public int loopFrames;
	public String defaultTitlePreset;
	public boolean purchased;
	
	public SliderLoop(int appicon_res, int effid, String title, String description,
            String thumbnail_url, boolean locked, boolean purchased, boolean corner_news,
            int holes, String frame_stop, int intro_frames, int loop_frames, String default_title_preset) {
		super(appicon_res, effid, title, description,thumbnail_url,locked,corner_news);
		this.holes = holes;
		this.frameStop = frame_stop;
		this.introFrames = intro_frames;
		this.loopFrames = loop_frames;
		this.defaultTitlePreset = default_title_preset;
		this.purchased = purchased;
	}

    @Override
	public String toString() {
		// Fields are joined with no separator between them, so each label runs straight on from
		// the previous value.
		String res = "SliderLoop() " + "\n" +
		"holes: " + holes + 
		"frame_stop: " + frameStop + 
		"intro_frames: " + introFrames + 
		"loop_frames: " + loopFrames + 
		"default_title_preset: " + defaultTitlePreset + 
		"purchased: " + purchased;
		return res;
	}
	
	public static SliderLoop fromJson(Context context, JSONObject jObject) {
        SliderLoop res = null;
        int effid, holes, intro_frames, loop_frames;
        holes = intro_frames = loop_frames = 0;
        String title;
        String frame_stop;
        String default_title_preset;
        String url_previews = "";
        String app;
        int appicon_res = 0;
        boolean locked = true;
        boolean purchased = false;
        try {
            // A missing or non-numeric "effid" ends parsing with null, as does an id of 0; callers
            // must handle a null result.
            effid = Integer.parseInt(jObject.getString("effid"));
            if (effid==0)
                return null;
        } catch (NumberFormatException | JSONException e) {
            return null;
        }
        // All three counts share one try, so the first bad value stops the rest. optString gives
        // "" for a missing key, which parseInt rejects. Example: holes "3" with no intro_frames
        // gives holes 3, intro_frames 0 and loop_frames 0.
        try {
            holes = Integer.parseInt(jObject.optString("holes"));
            intro_frames = Integer.parseInt(jObject.optString("intro_frames"));
            loop_frames = Integer.parseInt(jObject.optString("loop_frames"));
        } catch (NumberFormatException nfe) {
            Utils.logException(nfe);
        }
        title = jObject.optString("title");
        frame_stop = jObject.optString("frame_stop");
        default_title_preset = jObject.optString("default_title_preset");
        try {
        	// An object without "app" is treated as a "pixslider" effect.
        	app =jObject.getString("app");
        } catch (JSONException e) {
        	app = "pixslider";
        }
        if (app.equals("pixslider")) {
        	// A cached purchase unlocks the effect whatever its tag is; only then is the tag
        	// consulted.
        	if (isPurchased(context, effid)) {
    			locked=false;
        		purchased=true;
        	} else {
		        // The tag is lowercased before matching, so "Free_Pack" becomes "free_pack" and
		        // unlocks the effect.
		        String tag = jObject.optString("tag").toLowerCase(Locale.US);
		        if (tag.contains("free")) {
		            locked = false;
		        }
        	}
        } else {
        	// Effects from other apps are always unlocked and never marked purchased; if the icon
        	// lookup throws, appicon_res stays 0.
        	locked = false;
        	try {
            	appicon_res = EffectHelper.getIconForApp(app);
            } catch (Exception e) {
            	Utils.logException(e);
            }
        }
        try {
            // If the preview folder lookup throws, url_previews stays "" and the image URL is
            // built from that.
            url_previews = EffectHelper.getPreviewFolder(context, app);
        } catch (Exception e1) {
            Utils.logException(e1);
        }
        // Locked effects get the "_locked" variant of the preview image. The description is always
        // "" and corner_news is always false.
        res = new SliderLoop(appicon_res, effid, title, "", locked?EffectHelper.getEffectImageUrl(app, url_previews, Integer.toString(effid), "_locked"):
        	EffectHelper.getEffectImageUrl(app, url_previews, Integer.toString(effid), ""), locked, purchased, false, holes, frame_stop, intro_frames, loop_frames, default_title_preset);
        return res;
	}

	public static boolean isPurchased(Context context, int effid) {
		return(PurchaseCache.hasPurchase(context, Integer.toString(effid)));
	}
}
