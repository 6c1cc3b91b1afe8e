/*
 * Process-wide holder for the options of the effect being applied to the current photo. The first
 * getInstance call creates it and reads the HD preference. setEffect copies an effect's identity,
 * thumbnails, parameters, mask mode, category and colours into package-visible fields, which the
 * home screen and the parameter views read and change directly. loadPreferences clears the effect
 * fields without touching the photo. setPhotoPath swaps the photo and resets the mask, selection
 * and render state.
 */
package com.zalrotix;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.utils.MaskManager;
import com.obvotra.components.utils.Utils;

import java.io.File;

import org.json.JSONObject;

public class OptionsBox {
    /**
     * Single shared instance. getInstance creates it lazily, and later calls ignore the context
     * they pass.
     */
    private static OptionsBox instance = null;

    String effectId;
    String effectName;
    String thumbnail;
    String thumbnailLarge;
    String defaultParam;
    String rawParam;
    String effectOption;
    String effectMode;
    String paramMode;
    boolean isPortrait;
    String photoType;
    String effectLabel;
    String effectStyle;
    String blendMode;
    String alignment;
    String category;
    String categoryId;
    String maskMode;
    String photoPath = "";
    String color1;
    String color2;
    String color3;
    String color4;
    String color5;
    String colorTitle1;
    String colorTitle2;
    String colorTitle3;
    String colorTitle4;
    String colorTitle5;
    String renderMode;
    String outputFormat;
    /**
     * -1 means no mask is chosen; getMaskPath then returns an empty string.
     */
    int maskIndex = -1;
    /**
     * -1 means nothing is selected. It is reset for each new photo, and also by loadPreferences
     * when the HD preference is on.
     */
    int selectedIndex = -1;
    boolean alwaysHd, isRendered = false, isProcessed = false;
    /**
     * Set back to 000000 whenever a new photo is set.
     */
    String defaultColor = "000000";
    boolean isVideo = false;

    public static OptionsBox getInstance(Context context){
        if (instance == null){
            instance = new OptionsBox(context);
        }
        return instance;
    }

    /**
     * These four fields are set only here. Later loadPreferences calls keep whatever setEffect
     * last stored in defaultParam and paramMode.
     */
    private OptionsBox(Context context){
        this.defaultParam = "";
        this.paramMode = "None";
        this.renderMode = "normal";
        this.outputFormat = "MP4";
        loadPreferences(context);
    }

    public void loadPreferences(Context context){
        if (context!=null){
            // Reads the application's default preferences. With alwaysHD on, the selected index is
            // cleared as well; a null context simply turns HD off.
            boolean pref_always_hd = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getBoolean("alwaysHD", false);
            if (pref_always_hd) {
                this.alwaysHd = true;
                this.selectedIndex = -1;
            } else {
                this.alwaysHd = false;
            }
        }else
            this.alwaysHd = false;

        // Every effect string is reset to empty, not null. This keeps the equals calls on
        // photoType in setPhotoPath, and on the colour titles in ParamsLayoutHelper, from failing.
        this.effectId = "";
        this.effectName = "";
        this.effectLabel = "";
        this.thumbnail = "";
        this.thumbnailLarge = "";
        this.effectStyle = "";
        this.effectMode = "";
        this.blendMode = "";
        this.alignment = "";
        this.category = "";
        this.categoryId = "";
        this.maskMode = "";
        this.photoType = "";

        this.color1 = "";
        this.color2 = "";
        this.color3 = "";
        this.color4 = "";
        this.color5 = "";
        this.colorTitle1 = "";
        this.colorTitle2 = "";
        this.colorTitle3 = "";
        this.colorTitle4 = "";
        this.colorTitle5 = "";
        this.rawParam = "";
        this.effectOption = "";

        this.isPortrait = false;
    }

    /**
     * thumbnailUrl, audioId and areas must be non-null, because they are dereferenced without
     * checks.
     */
    public void setEffect(ZalroTixEffect effect) {
        this.effectId = Integer.toString(effect.effectId);
        this.effectName = effect.title;
        this.effectLabel = effect.description;

        this.photoType = effect.areas;

        this.effectStyle = effect.kind;

        // Locked effects have _locked removed from the thumbnail URL.
        if (effect.locked){
            this.thumbnail = effect.thumbnailUrl.replace("_locked", "");
        }else {
            this.thumbnail = effect.thumbnailUrl;
        }

        // The large thumbnail is one size up. A URL containing md_ switches to lg_; otherwise md_
        // is inserted, so modify_previews/42.jpg becomes modify_previews/md_42.jpg. The test reads
        // the original URL, but the replacement works on the unlocked one.
        if (effect.thumbnailUrl.contains("md_"))
            this.thumbnailLarge = this.thumbnail.replace("modify_previews/md_", "modify_previews/lg_");
        else
            this.thumbnailLarge = this.thumbnail.replace("modify_previews/", "modify_previews/md_");

        Utils.logDebug("OptionsBox", "thumbnail: "+this.thumbnail);
        Utils.logDebug("OptionsBox", "thumbnail lg: "+this.thumbnailLarge);

        this.effectMode = effect.intensities;

        this.rawParam = effect.audioId;
        this.effectOption = effect.offline;
        // effect.audioId must be non-null. An empty param keeps the previous defaultParam and
        // paramMode.
        if (!effect.audioId.equals("")) {
            this.defaultParam = effect.audioId;
            this.paramMode = "Default";
        }

        // Intensity effects start at Medium, which is the value the intensity selector in
        // ParamsLayoutHelper shows first.
        if ((this.effectMode != null && this.effectMode.equals("intensity")) ||
                (this.effectStyle != null && this.effectStyle.equals("intensity"))) {
            this.effectMode = "Medium";
        }

        // Only custom gives Custom; whole and any other area value give Whole.
        if (photoType.equals("whole"))
            this.maskMode = "Whole";
        else if (photoType.equals("custom"))
            this.maskMode = "Custom";
        else
            this.maskMode = "Whole";

        // category must be set before updateDefaults, because updateDefaults reads it.
        setCategory(effect.category);
        this.categoryId = ""+effect.category;
        updateDefaults();

        setColors(effect);
    }

    /**
     * Fills each of the five colour slots from its own JSON object.
     */
    private void setColors(ZalroTixEffect effect) {
        setColorOption(effect.color1, 1);
        setColorOption(effect.color2, 2);
        setColorOption(effect.color3, 3);
        setColorOption(effect.color4, 4);
        setColorOption(effect.color5, 5);
    }

    private void setColorOption(JSONObject color_ob, int color_number) {

        if (color_ob != null) {
            // optString returns an empty string for a missing key. A null object, or one without a
            // default, therefore leaves the slot and its title unchanged.
            String color = color_ob.optString("default");
            String color_title = color_ob.optString("title");
            if (!color.equals(""))
                switch (color_number) {
                    case 1:
                        this.color1 = color;
                        this.colorTitle1 = color_title;
                        break;
                    case 2:
                        this.color2 = color;
                        this.colorTitle2 = color_title;
                        break;
                    case 3:
                        this.color3 = color;
                        this.colorTitle3 = color_title;
                        break;
                    case 4:
                        this.color4 = color;
                        this.colorTitle4 = color_title;
                        break;
                    case 5:
                        this.color5 = color;
                        this.colorTitle5 = color_title;
                        break;
                }
        }

    }

    /**
     * Textures and patterns blend with Multiply, and square effects are centred. Otherwise
     * blendMode and alignment keep their current values.
     */
    private void updateDefaults() {
        if (effectStyle.equals("texture") || category.equals("pattern")) {
            blendMode = "Multiply";
        } else if (effectStyle.equals("square")) {
            alignment = "Center";
        }
    }

    /**
     * Maps a server category id to the name that updateDefaults compares against. Unknown ids give
     * an empty name.
     */
    public void setCategory(int cat){
        switch (cat) {
            case 1:
                category = "frame";
                break;
            case 7:
                category="backgrounds";
                break;
            case 4:
                category = "combo";
                break;
            case 3:
                category="3d";
                break;
            case 2:
                category="filter";
                break;
            case 6:
                category="bokeh";
                break;
            case 10:
                category="brush";
                break;
            case 12:
                category="cutouts";
                break;
            case 9:
                category="pattern";
                break;
            case 13:
                category="artistic";
                break;
            default:
                category = "";
                break;
        }
    }

    /**
     * Returns an empty string when there is no context, no chosen mask, or no mask file on disk.
     * Otherwise it returns the mask file's absolute path.
     */
    public String getMaskPath(Context context){
        if (context==null || maskIndex==-1)
            return "";
        File mask = MaskManager.getInstance(context).getMaskFile(maskIndex);
        if (mask.exists())
            return mask.getAbsolutePath();
        return "";
    }

    /**
     * Switching photos drops the mask and selection and works out the mask mode again from the
     * current effect's area type. It also marks the result as neither rendered nor processed.
     */
    public void setPhotoPath(String path){
        Utils.logDebug("OptionsBox", "setting new photo "+path);
        photoPath=path;
        maskIndex=-1;
        selectedIndex=-1;
        if (photoType.equals("custom"))
            maskMode = "Custom";
        else
            maskMode = "Whole";
        isRendered=false;
        isProcessed=false;
        defaultColor = "000000";
    }
}
