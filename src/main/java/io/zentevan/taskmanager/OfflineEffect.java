/*
 * Describes one effect as Gson reads it from JSON: version strings, per-tier resource maps, a Lua
 * script, named source inputs and editable parameters. Callers fill sources with setUserPhoto and
 * addMask and adjust values with setParamValues. Then generateParams builds a ParamList, picking a
 * resource tier through selectResourceSize and getResourcesBySize and encoding each parameter by
 * its type. copy and clone return a shallow copy in which only the params array is new, so
 * EffectParam, SourceInput and map objects stay shared with the original.
 */
package io.zentevan.taskmanager;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;

import io.zentevan.ipvm.ParamList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OfflineEffect implements Cloneable {

    //Version information

    @SerializedName("cv_ver")
    public final String cvVer;

    /**
     * Like cv_ver, a null or empty value makes OfflineParser treat the effect as needing online
     * handling and deliver null to its callback.
     */
    @SerializedName("lua_ver")
    public final String luaVer;

    //Resource information

    @SerializedName("resources")
    public final Map<String, String> resources;

    /**
     * The ssd, sd, md and hd maps are the tiers getResourcesBySize chooses between; generateParams
     * keeps only the last path segment of each value and resolves it inside effectFolder.
     */
    @SerializedName("resources_ssd")
    public final Map<String, String> resourcesSsd;

    @SerializedName("resources_sd")
    public final Map<String, String> resourcesSd;

    @SerializedName("resources_md")
    public final Map<String, String> resourcesMd;

    @SerializedName("resources_hd")
    public final Map<String, String> resourcesHd;

    @SerializedName("output_resolutions")
    public final String[] outputResolutions;

    //Effect script

    @SerializedName("script_lua")
    public final String scriptLua;

    //Input and output requirements

    @SerializedName("sources")
    public final Map<String, SourceInput> sources;

    @SerializedName("destinations")
    public final String destinations;

    //Visual representation

    @SerializedName("groups")
    public final ParamGroup[] groups;

    /**
     * Not final so copy can give the clone its own array; each entry's value string is what
     * generateParams encodes.
     */
    @SerializedName("params")
    public EffectParam[] params;

    @SerializedName("O_estimation")
    public final Estimation estimation;

    /**
     * Left null by the constructor; generateParams builds the path param and every tier resource
     * file from it, so it must be set before that call, for example from createEffectFolder.
     */
    @SerializedName("effect_folder")
    public File effectFolder;

    @SerializedName("nice_json")
    public String niceJson;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy, which catches CloneNotSupportedException itself and returns null, so
        // this method hands back null instead of throwing.
        return copy();
    }

    public OfflineEffect(String cv_ver, String lua_ver, String[] output_resolutions,
            Map<String, String> resources, Map<String, String> resources_ssd,
            Map<String, String> resources_sd, Map<String, String> resources_md,
            Map<String, String> resources_hd,
            Estimation o_estimation, Map<String, SourceInput> sources, String destinations,
            String script_lua, ParamGroup[] groups, EffectParam[] params) {
        this.cvVer = cv_ver;
        this.luaVer = lua_ver;
        this.outputResolutions = output_resolutions;
        this.resources = resources;
        this.resourcesSsd = resources_ssd;
        this.resourcesSd = resources_sd;
        this.resourcesMd = resources_md;
        this.resourcesHd = resources_hd;
        this.estimation = o_estimation;
        this.sources = sources;
        this.destinations = destinations;
        this.scriptLua = script_lua;
        this.groups = groups;
        this.params = params;
    }

    /**
     * Builds a fresh map from each param's paramId to its current value; if two params share an
     * ID, the later one in the array wins.
     */
    public Map<String, String> getParamValues() {
        Map<String, String> pv = new HashMap<String, String>();

        for (EffectParam p : params) {
            pv.put(p.paramId, p.value);
        }
        Utils.logDebug("OfflineEffect", "get pv: " + pv);
        return pv;
    }

    /**
     * Only params whose paramId maps to a non-null entry change, e.g. {"p1": "5"} sets p1 to "5"
     * and leaves the rest alone; keys with no matching param are ignored.
     */
    public void setParamValues(Map<String, String> params_values) {
        for (EffectParam p : params) {
            String value = params_values.get(p.paramId);
            if (value != null) {
                Utils.logDebug("OfflineEffect", " pv set, id " + p.paramId + " value " + value);
                p.value = value;
            }
        }
        Utils.logDebug("OfflineEffect", "set pv: " + params_values);
    }

    /**
     * An unknown name or a missing sources map throws IllegalArgumentException only when
     * AppConfig.DEBUG is true; otherwise the call has no effect.
     */
    public void setUserPhoto(String userphoto, String photo_path) {
        Utils.logDebug("OfflineEffect", "setting userphoto: " + userphoto + " = " + photo_path);

        if (sources != null) {
            SourceInput source_photo = sources.get(userphoto);
            if (source_photo != null) {
                source_photo.src = photo_path;
            } else {
                if (AppConfig.DEBUG)
                    throw new IllegalArgumentException();
            }
        } else {
            if (AppConfig.DEBUG)
                throw new IllegalArgumentException();
        }
    }

    /**
     * Same lookup as setUserPhoto, but an unknown name or missing sources map is ignored whatever
     * AppConfig.DEBUG says.
     */
    public void addMask(String userphoto, String maskpath) {
        Utils.logDebug("OfflineEffect", "adding mask: " + userphoto + " = " + maskpath);

        if (sources != null) {
            SourceInput source_photo = sources.get(userphoto);
            if (source_photo != null) {
                source_photo.mask = maskpath;
            }
        }
    }

    /**
     * Emits, in this order, one user photo per source, the resource path, the chosen tier's
     * output_resolution and files, area_param, frames, an optional split_grid_size, then each
     * param encoded by type.
     */
    public ParamList generateParams(String size, boolean full_image, String area, int image_size, int grid) {
        Utils.logDebug("OfflineEffect", "Generating params");
        ParamList paramsList = new ParamList();

        //adding userphoto and masks
        for (String userphoto : sources.keySet()) {
            Utils.logDebug("OfflineEffect", "Adding userphoto " + userphoto + " path " + sources.get(userphoto).src + " mask " + sources.get(userphoto).mask);
            // src and mask go through as they stand, so a source never set by setUserPhoto,
            // addMask or the JSON is passed as null.
            paramsList.addUserPhoto(userphoto, sources.get(userphoto).src, sources.get(userphoto).mask);
        }

        //adding resources
        if (!resources.isEmpty()) {
            // Added only when the base resources map has entries; the string case below skips
            // params keyed path, so no param adds a second path.
            paramsList.addStringParam("path", effectFolder.getAbsolutePath() + "/");
            Utils.logDebug("OfflineEffect", "Adding path var " + effectFolder.getAbsolutePath());
        }

        Utils.logDebug("OfflineEffect", "generate params resources, size " + size + " full_image " + full_image + " area " + area + " image_size " + image_size);
        // For example size "cd", area "all", full_image false and image_size 900 select "md", so
        // the md map is used.
        String resource_name = selectResourceSize(size, area, full_image, image_size);
        Map<String, String> image_resources = getResourcesBySize(resource_name);
        // selectResourceSize only returns ssd, sd, md or hd, so the lookup lands on one of the
        // four tier maps; an empty tier adds neither output_resolution nor files.
        if (image_resources.size() > 0) {
            paramsList.addStringParam("output_resolution", resource_name);

            for (String key : image_resources.keySet()) {
                String name = image_resources.get(key);
                // Keeps only the part after the last slash, e.g. "hd/bg.png" becomes
                // effectFolder/bg.png; a name with no slash stays whole because lastIndexOf
                // returns -1.
                name = name.substring(name.lastIndexOf('/') + 1);
                String value = new File(effectFolder, name).getAbsolutePath();
                paramsList.addResource(key, value);
            }
        }

        //other output arguments
        paramsList.addStringParam("area_param", area);
        paramsList.addIntParam("frames", 1);
        // A grid of 0 or 1 adds no split_grid_size entry.
        if (grid > 1) {
            paramsList.addIntParam("split_grid_size", grid);
        }

        //adding param values, they all a numbers or strings so ID is important
        for (EffectParam param : params) {

            Utils.logDebug("OfflineEffect", "param values " + param.values + " value " + param.value);
            // position and line add nothing, bool and integer parse value as an int, float as a
            // float, string and enum pass it through, color splits it into channels, and other
            // types pass the values map instead.
            switch (param.type) {
                case "position":
                case "line":
                    break;
                case "bool": {
                    // Only the first key the values map yields names the output; a bool value must
                    // be numeric like "1", since "true" makes Integer.parseInt throw
                    // NumberFormatException.
                    String key = param.values.keySet().iterator().next();
                    int value = Integer.parseInt(param.value);
                    paramsList.addIntParam(key, value);
                    break;
                }
                case "float": {
                    String key = param.values.keySet().iterator().next();
                    float value = Float.parseFloat(param.value);
                    paramsList.addFloatParam(key, value);
                    break;
                }
                case "color": {
                    // value holds six hex digits RRGGBB as computeDefaultValue builds them;
                    // "FF8000" gives 255 to each key starting with r, 128 to g and 0 to b, and
                    // other keys are skipped.
                    String color = param.value;
                    String rr = color.substring(0, 2);
                    String gg = color.substring(2, 4);
                    String bb = color.substring(4, 6);
                    Utils.logDebug("OfflineEffect", "color r" + rr + " g" + gg + " b" + bb);
                    for (String key : param.values.keySet()) {
                        if (key.startsWith("r")) {
                            paramsList.addIntParam(key, Integer.parseInt(rr, 16));
                        } else if (key.startsWith("g")) {
                            paramsList.addIntParam(key, Integer.parseInt(gg, 16));
                        } else if (key.startsWith("b")) {
                            paramsList.addIntParam(key, Integer.parseInt(bb, 16));
                        }
                    }
                    break;
                }
                case "string": {
                    String key = param.values.keySet().iterator().next();
                    String value = param.value;
                    // Dropped because a path key would repeat the effect folder path added
                    // earlier.
                    if (!key.equals("path"))
                        paramsList.addStringParam(key, value);
                    break;
                }
                case "enum": {
                    String key = param.values.keySet().iterator().next();
                    String value = param.value;
                    paramsList.addStringParam(key, value);
                    break;
                }
                case "integer": {
                    String key = param.values.keySet().iterator().next();
                    int value = Integer.parseInt(param.value);
                    paramsList.addIntParam(key, value);
                    break;
                }
                default:
                    // Used for rect and any unlisted type: every values entry is added as a string
                    // param and the edited value is not used.
                    for (String key : param.values.keySet()) {
                        String value = param.values.get(key);
                        paramsList.addStringParam(key, value);
                    }
                    break;
            }
        }

        return paramsList;
    }

    /**
     * Returns the tier map field itself, not a copy; any name other than ssd, sd, md or hd gives
     * null.
     */
    public Map<String, String> getResourcesBySize(String resource_size) {
        Utils.logDebug("OfflineEffect", "get resources by resource_size " + resource_size);
        Map<String, String> result;
        switch (resource_size) {
            case "ssd":
                result = resourcesSsd;
                break;
            case "sd":
                result = resourcesSd;
                break;
            case "md":
                result = resourcesMd;
                break;
            case "hd":
                result = resourcesHd;
                break;
            default:
                result = null;
        }
        return result;
    }

    public String selectResourceSize(String quality, String area, boolean full_image, int image_size) {
        // preview_cutout holds when area is anything but "all" and full_image is false; it lowers
        // md, ld and xld by one tier but does not affect cd.
        boolean preview_cutout = !area.equals("all") && !full_image;
        String resource_size;
        // md gives ssd or sd, ld gives sd or md, xld gives md or hd (cutout first); cd picks by
        // image_size alone: up to 700 sd, up to 1200 md, above hd; unknown quality falls back to
        // md with an error log.
        if ((quality.equals("md") && preview_cutout)) {
            resource_size = "ssd";
            Utils.logDebug("OfflineEffect", "Selected resources ssd");
        } else if ((quality.equals("md") && !preview_cutout) || (quality.equals("ld") && preview_cutout) ||
                (quality.equals("cd") && image_size <= 700)) {
            resource_size = "sd";
            Utils.logDebug("OfflineEffect", "Selected resources sd");
        } else if ((quality.equals("ld") && !preview_cutout) || (quality.equals("xld") && preview_cutout) ||
                (quality.equals("cd") && image_size <= 1200)) {
            resource_size = "md";
            Utils.logDebug("OfflineEffect", "Selected resources md");
        } else if (quality.equals("xld") && !preview_cutout || (quality.equals("cd") && image_size > 1200)) {
            resource_size = "hd";
            Utils.logDebug("OfflineEffect", "Selected resources hd");
        } else {
            resource_size = "md";
            Utils.logError("OfflineEffect", "Quality not recognized: " + quality);
        }

        return resource_size;
    }

    /**
     * Returns a directory named after effid, under external files when the effect is a favorite
     * and under the cache otherwise; null or empty effid, or a folder that cannot be made, gives
     * null.
     */
    public static File createEffectFolder(Context context, String effid) {
        File file = null;
        if (effid != null && !effid.equals("")) {
            if (FavoriteUtils.isFavorite(effid, context)) {
		        file = new File(Utils.getExternalFilesDirectory(context), effid);
	        } else {
		        file = new File(Utils.getCacheDirectory(context), effid);
	        }
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // too; only a path neither created nor already a directory counts as failure.
            if (!file.mkdirs() && !file.isDirectory()) {
                Utils.logError("OfflineEffect", "Error creating directory " + file.getAbsolutePath());
                file = null;
            } else {
                Utils.logDebug("OfflineEffect", "return folder " + file.getAbsolutePath());
            }
        }
        return file;
    }


    /**
     * Make a copy with its own params array.
     *
     * @return The cloned object.
     */
    public OfflineEffect copy()
    {
        OfflineEffect copied;

        try {
            copied = (OfflineEffect) super.clone();
            // Array clone is shallow: entries can be replaced in either array independently, but
            // both point at the same EffectParam objects, so setting a value through one changes
            // both.
            copied.params = this.params.clone();
        }
        catch (CloneNotSupportedException e1) {
            Utils.logError("OfflineEffect", "Clone not supported!");
            copied = null;
        }

        return copied;
    }

    /**
     * JSON keys are capitalised Src and Mask; src is set by setUserPhoto, mask by addMask, and
     * generateParams forwards both.
     */
    public static final class SourceInput {
        @SerializedName("Src")
        public String src;

        @SerializedName("Mask")
        public String mask;
    }

    public static final class Estimation {
        @SerializedName("space")
        public String space;

        @SerializedName("time")
        public String time;
    }

    public static final class ParamGroup {
        @SerializedName("header")
        public String header;

        @SerializedName("footer")
        public String footer;

        @SerializedName("params")
        public int[] params;

        public ParamGroup(String header, String footer, int[] params) {
            this.header = header;
            this.footer = footer;
            this.params = params;
        }
    }

    /**
     * value holds the current setting as a string whose format depends on type, built by
     * computeDefaultValue and read back by generateParams.
     */
    public static final class EffectParam {
        @SerializedName("paramId")
        public String paramId;

        @SerializedName("type")
        public String type;

        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;

        @SerializedName("values")
        public Map<String, String> values;

        @SerializedName("display")
        public String display;

        @SerializedName("gesture")
        public String gesture;

        @SerializedName("range")
        public NumericRange range;

        @SerializedName("rangeEnum")
        public EnumRange enumRange;

        @SerializedName("value")
        public String value;

        public EffectParam(String paramId, String name, String type, String description,
                      Map<String, String> values, String display, String gesture,
                      NumericRange range) {
            this.paramId = paramId;
            this.name = name;
            this.type = type;
            this.description = description;
            this.values = values;
            this.display = display;
            this.gesture = gesture;
            this.range = range;
            // Must run after type and values are assigned, since computeDefaultValue reads both;
            // the range passed in plays no part in the default.
            this.value = computeDefaultValue();
        }

        public EffectParam(String paramId, String name, String type, String description,
                      Map<String, String> values, String display, String gesture,
                      EnumRange rangeEnum) {
            this.paramId = paramId;
            this.name = name;
            this.type = type;
            this.description = description;
            this.values = values;
            this.display = display;
            this.gesture = gesture;
            this.enumRange = rangeEnum;
            this.value = computeDefaultValue();
        }

        /**
         * Derives the starting value from the values map alone, not from range defaults.
         */
        public String computeDefaultValue() {
            String s;
            if (type.equals("color")) {
                // Each key starting with r, g or b is read as decimal and written as two uppercase
                // hex digits, missing channels staying "00"; r=255, g=128, b=0 gives "FF8000".
                String rr = "00", gg = "00", bb = "00";
                if (values != null) {
                    for (String key : values.keySet()) {
                        if (key.startsWith("r")) {
                            rr = String.format("%02X", Integer.parseInt(values.get(key)));
                        } else if (key.startsWith("g")) {
                            gg = String.format("%02X", Integer.parseInt(values.get(key)));
                        } else if (key.startsWith("b")) {
                            bb = String.format("%02X", Integer.parseInt(values.get(key)));
                        }
                    }
                }
                Utils.logDebug("OfflineEffect", "Color default: " + rr + gg + bb);
                s = rr + gg + bb;
            } else if (type.equals("position")) {
                // Takes the first two values in iteration order, e.g. 10 and 20 give "x10y20";
                // fewer than two entries makes iter.next throw.
                Iterator<String> iter = values.values().iterator();
                String x = iter.next();
                String y = iter.next();
                s = "x" + x + "y" + y;
            } else if (type.equals("rect")) {
                // Same scheme with four values: 1, 2, 3, 4 give "x01y02x13y14", each label glued
                // to its number.
                Iterator<String> iter = values.values().iterator();
                String x0 = iter.next();
                String y0 = iter.next();
                String x1 = iter.next();
                String y1 = iter.next();
                s = "x0" + x0 + "y0" + y0 + "x1" + x1 + "y1" + y1;
            } else if (type.equals("enum")) {
                // Starts at the first value, or an empty string when values is null; an empty map
                // makes iter.next throw NoSuchElementException.
                s = values==null?"":values.values().iterator().next();
            } else {
                s = values==null?"":values.values().iterator().next();
            }
            return s;
        }

        public static final class EnumRange {
            @SerializedName("predef")
            public String predef;
            @SerializedName("min")
            public ArrayList<String> min;
            @SerializedName("max")
            public ArrayList<String> max;
            @SerializedName("increment")
            public String increment;
            @SerializedName("default")
            public String defaultValue;

            public EnumRange(String predef, ArrayList<String> min, ArrayList<String> max, String increment, String defaultValue) {
                this.predef = predef;
                this.min = min;
                this.max = max;
                this.increment = increment;
                this.defaultValue = defaultValue;
            }
        }

        /**
         * OfflineParser builds one of empty strings when a non-enum param's JSON has no range key.
         */
        public static final class NumericRange {
            @SerializedName("predef")
            public String predef;
            @SerializedName("min")
            public String min;
            @SerializedName("max")
            public String max;
            @SerializedName("increment")
            public String increment;
            @SerializedName("default")
            public String defaultValue;

            public NumericRange(String predef, String min, String max, String increment, String defaultValue) {
                this.predef = predef;
                this.min = min;
                this.max = max;
                this.increment = increment;
                this.defaultValue = defaultValue;
            }
        }
    }
}
