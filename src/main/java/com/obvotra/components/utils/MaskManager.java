/*
 * Keeps a list of per-image mask records in memory and saves it as one JSON array string under
 * "saved_masks" in the default shared preferences. The list runs from oldest at position 0 to
 * newest at the end. One instance, built from the application context, loads and checks the saved
 * list when it is created. addMask, removeMask and findMaskByIndex write the whole list back after
 * each change. Lookups search from the newest end, and once the list holds 100 records, adding a
 * new one drops the oldest and deletes its files. The class also creates numbered mask and area
 * files in the cache directory and finds the next unused mask number.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaskManager {

    /**
     * Created on the first getInstance call and reused after that, so contexts passed on later
     * calls are ignored.
     */
    private static MaskManager instance;
    /**
     * Largest number of records kept; addMask drops the oldest record when the list is this full.
     */
    private static final int MASKS_CAPACITY = 100;
    /**
     * Stays null when the saved preference is empty, until getMasks first creates an empty list.
     */
    List<Mask> masks = null;

    private Context context;

    /**
     * Cached by getDefaultMaskFile until clearDefaultMaskFile drops the reference.
     */
    private File defaultMaskFile;

    /**
     * One record per image: index is the number tested against the end of the mask and area paths
     * when loading. minRect may be null when passed to addMask, but records rebuilt by parseMasks
     * always have one.
     */
    public class Mask {
        public int index;
        public String imagePath;
        public String maskPath;
        public String areaPath;
        public RectF minRect;

        public Mask(int index, String imagePath, String maskPath, String areaPath, RectF minRect) {
            // Logging is turned on only when the area path is empty or ends with the index digits,
            // for example index 3 with a path ending in "3". parseMasks uses the same test when
            // loading.
            Utils.setLoggingEnabled(areaPath.equals("") || areaPath.endsWith("" + index));
            this.index = index;
            this.imagePath = imagePath;
            this.maskPath = maskPath;
            this.areaPath = areaPath;
            this.minRect = minRect;
        }
    }

    /**
     * Loads the saved list right away, so the first caller already sees the stored records.
     */
    private MaskManager(Context context) {
        this.context = context;
        loadSavedMasks();
    }

    public static MaskManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance = new MaskManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Creates the list on demand, so callers get an empty list instead of null.
     */
    public List<Mask> getMasks() {
        if (masks == null)
            masks = new ArrayList<Mask>(MASKS_CAPACITY);
        return masks;
    }

    /**
     * Searches from the newest end, so if two records share a path, the one most recently appended
     * or reused wins. Null entries are skipped, and the result is null when nothing matches.
     */
    public Mask findMask(String imagePath) {
        masks = getMasks();
        logMasks();
        for (int i = masks.size() - 1; i >= 0; i--) {
            Mask mask = masks.get(i);
            if ((mask != null) && (mask.imagePath.equals(imagePath))) {
                return mask;
            }
        }
        return null;
    }

    /**
     * Replaces the list without writing preferences, so the saved JSON stays unchanged until the
     * next save.
     */
    private void resetMasks() {
        masks = new ArrayList<Mask>(MASKS_CAPACITY);
    }

    /**
     * Empties only the in-memory list; mask files and the saved preference remain until a later
     * add or remove saves again.
     */
    public void clear() {
        resetMasks();
    }


    /**
     * Entries that are null or have an empty image path are left out, and the four rect keys are
     * written only when minRect is set. A failing entry is logged and skipped, so the rest of the
     * list is still saved.
     */
    private String serializeMasks() {

        JSONArray json = new JSONArray();

        for (Mask mask: masks) {
            JSONObject jsonMask = new JSONObject();
            try {
                if (mask != null && !mask.imagePath.equals("")) {
                    jsonMask.put("index", mask.index);
                    jsonMask.put("image_path", mask.imagePath);
                    jsonMask.put("mask_path", mask.maskPath);
                    jsonMask.put("area_path", mask.areaPath);
                    if (mask.minRect != null) {
                        jsonMask.putOpt("minRectLeft", mask.minRect.left);
                        jsonMask.putOpt("minRectTop", mask.minRect.top);
                        jsonMask.putOpt("minRectRight", mask.minRect.right);
                        jsonMask.putOpt("minRectBottom", mask.minRect.bottom);
                    }
                    json.put(jsonMask);
                }
            } catch (Exception e) {
                Utils.logError("Masks", "mask loading error " + mask);
                if (mask != null)
                    Utils.logError("Masks", "mask image_path " + mask.imagePath);
                Utils.logException(e);
            }
        }

        return json.toString();
    }

    /**
     * Removes the first record with the given path, searching from the oldest end, and deletes its
     * files only when delete is true. The list is saved even when nothing matched.
     */
    public void removeMask(String imagePath, boolean delete) {
        masks = getMasks();
        for (int i = 0; i < masks.size(); i++) {
            Mask mask = masks.get(i);
            if (mask != null && mask.imagePath.equals(imagePath)) {
                Utils.logDebug("Masks", "delete mask pos " +  i + " index " + mask.index + " image " + mask.imagePath + " area " + mask.areaPath + " mask " + mask.maskPath);
                if (delete) {
                    Utils.logDebug("Masks", "delete mask from fisk");
                    deleteMaskFiles(mask);
                }
                // Removing while indexing is fine here because the loop stops right after.
                masks.remove(i);
                break;
            }
        }
        saveMasks();
    }

    /**
     * Deletes the mask file and the area file named by the record; the results of delete are not
     * checked.
     */
    private void deleteMaskFiles(Mask mask) {
        File mf = new File(mask.maskPath);
        if (mf != null) {
            mf.delete();
        }
        File af = new File(mask.areaPath);
        if (af != null) {
            af.delete();
        }
    }

    /**
     * Adds or replaces the record for imagePath. An existing record with a different index has its
     * files deleted, but with the same index its files are kept, since the new record reuses that
     * index. For example, old index 4 and new index 4 gives removeMask(path, false), while old 4
     * and new 7 deletes the old record's files. The new record always goes at the end, followed by
     * a save.
     */
    public void addMask(int index, String imagePath, String maskPath, String areaPath, RectF minRect) {
        Mask existingMask = findMask(imagePath);
        if (existingMask != null) {

            // True when the index is unchanged, so the delete flag passed below is its negation.
            boolean replaceIndex = (index == existingMask.index);
            Utils.logDebug("Masks", "is replacing index " + !replaceIndex);

            removeMask(imagePath, !replaceIndex);
            Utils.logDebug("Masks", "delete mask index " + existingMask.index + " image " + existingMask.imagePath + " area " + existingMask.areaPath + " mask " + existingMask.maskPath);
        }
        // Checked after any replacement, so the size no longer counts the old record; at 100
        // records the oldest goes and the new one becomes the 100th.
        if (masks.size() == MASKS_CAPACITY)
            removeOldestMask();
        Utils.logDebug("Masks", "Utils index " + index + " masks size " + masks.size() + " MASKS_CAPACITY " + MASKS_CAPACITY);
        Utils.setLoggingEnabled(masks.size() < MASKS_CAPACITY);
        Utils.setLoggingEnabled(index < MASKS_CAPACITY);

        Utils.logDebug("Masks", "Add mask index " + index + " image " + imagePath + " area " + maskPath + " mask " + areaPath);

        // Appending at the end marks the record as the newest, so it is the last to be dropped.
        appendMask(index, imagePath, maskPath, areaPath, minRect);
        logMasks();
        saveMasks();
    }

    /**
     * Position 0 holds the record least recently appended or reused; its files are deleted with
     * it. This is reached only when the list is full, so it is never empty here.
     */
    private void removeOldestMask() {
        removeMask(masks.get(0).imagePath, true);
    }

    /**
     * Writes every record with its list position to the debug log, printing null entries as such.
     */
    private void logMasks() {
        int i = 0;
        Utils.logDebug("Masks", "MASK LIST: ");
        for (Mask mask : masks) {
            if (mask != null) {
                Utils.logDebug("Masks", "[Mask " + i + " index " + mask.index + " image " + mask.imagePath + " area " + mask.areaPath + " mask " + mask.maskPath + "]");
            } else {
                Utils.logDebug("Masks", "[Mask " + i + " null]");
            }
            i++;
        }
    }

    private void appendMask(int index, String imagePath, String maskPath, String areaPath, RectF minRect) {
        Mask mask = new Mask(index, imagePath, maskPath, areaPath, minRect);
        masks.add(mask);
    }


    /**
     * Rebuilds the list, keeping an entry only if its image path is non-empty, its mask file
     * exists and its mask path ends with the index digits. Its area path must also be empty, or
     * name an existing file that ends with the index. Invalid JSON leaves an empty list, and
     * entries that cannot be read are skipped.
     */
    private List<Mask> parseMasks(String maskString) {
        JSONArray json = null;
        try {
            json = new JSONArray(maskString);
        } catch (Exception e) {
            Utils.logError("Masks", "Error parsing input masks json");
            Utils.logException(e);
        }

        // Resetting here also replaces the masks field; the list returned is that same field.
        resetMasks();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject j = null;
                try {
                    j = json.getJSONObject(i);
                } catch (JSONException e) {
                    Utils.logException(e);
                    Utils.logError("Masks", "Error parsing input masks json");
                }

                if (j != null) {
                    int index = j.optInt("index");
                    String imagePath = j.optString("image_path");
                    String maskPath = j.optString("mask_path");
                    String areaPath = j.optString("area_path");
                    // Defaults of left and top 1, right and bottom 0 give a rect with left greater
                    // than right when no rect was saved.
                    float minRectLeft = (float) j.optDouble("minRectLeft", 1);
                    float minRectTop = (float) j.optDouble("minRectTop", 1);
                    float minRectRight = (float) j.optDouble("minRectRight", 0);
                    float minRectBottom = (float) j.optDouble("minRectBottom", 0);
                    RectF minRect = new RectF(minRectLeft, minRectTop, minRectRight, minRectBottom);

                    Utils.logDebug("Masks", "mask found " + index + " imagepath " + imagePath + " ap " + areaPath + " mp " + maskPath + " r " + minRect.toString());

                    if (!imagePath.equals("")) {
                        Utils.logDebug("Masks", " " + (new File(maskPath).exists()) + " AND " + maskPath.endsWith(Integer.toString(index)));
                        // For example, index 5 passes only if the mask file exists and its path
                        // ends in "5".
                        if ((new File(maskPath).exists()) && maskPath.endsWith(Integer.toString(index))) {
                            Utils.logDebug("Masks", " " + (areaPath.equals("") + " OR  " + ((new File(areaPath).exists()) + " AND " + areaPath.endsWith(Integer.toString(index)))));
                            // && binds tighter than ||, so an empty area path is accepted without
                            // any file check.
                            if (areaPath.equals("") || (new File(areaPath).exists()) && areaPath.endsWith(Integer.toString(index))) {
                                Mask mask = new Mask(index, imagePath, maskPath, areaPath, minRect);
                                masks.add(mask);
                                Utils.logDebug("Masks", "load mask index " + index + " imagepath " + imagePath);
                                // Skips the failure log below for entries that were accepted.
                                continue;
                            }
                        }
                    }
                    Utils.logDebug("Masks", "loadmask index " + index + " imagepath " + imagePath + " failed miserably!");
                }
            }
        }

        return masks;
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    private void saveMasks() {
        String masksJson = serializeMasks();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_masks", masksJson);
        Utils.logDebug("Masks", "saved!!! " + masksJson);
        editor.commit();
    }

    /**
     * A missing or empty preference leaves masks null, and getMasks creates the list later.
     */
    private void loadSavedMasks() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String maskString = settings.getString("saved_masks", "");
        if (!maskString.equals(""))
            masks = parseMasks(maskString);
        if (masks != null)
            Utils.logDebug("Masks", "loaded!!! " + maskString + " size now " + masks.size());
    }


    /**
     * Creates "mask-1.png" in the cache directory on first use. A null result from getFile is not
     * cached, so the next call tries again.
     */
    public File getDefaultMaskFile() {
        if (defaultMaskFile == null)
            defaultMaskFile = getFile("mask", -1, ".png");
        return defaultMaskFile;
    }

    /**
     * Drops only the cached reference; the file itself stays on disk.
     */
    public void clearDefaultMaskFile() {
        if (defaultMaskFile != null)
            defaultMaskFile = null;
    }

    /**
     * For index 3 this gives "mask3.png", created empty if it does not exist yet.
     */
    public File getMaskFile(int index) {
        return getFile("mask", index, ".png");
    }

    /**
     * Area files have no extension, for example "area3".
     */
    public File getAreaFile(int index) {
        return getFile("area", index, "");
    }
    
    /**
     * Builds name + index + extension in the cache directory, creating the directory and an empty
     * file if needed. Returns null if the file still does not exist or is a directory. A creation
     * error is logged, not thrown.
     */
    private File getFile(String name, int index, String extension) {
        String sdcardPath = Utils.getCacheDirectory(context).getAbsolutePath();
        String filename = name + index + extension;

        File p = new File(sdcardPath, "");
        if (p != null)
            p.mkdirs();

        File file = new File(sdcardPath, filename);
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                Utils.logException(e);
            }
        if (!file.exists() || file.isDirectory()) {
            file = null;
        } else {
            Utils.logDebug("Masks", "returning mask file " + file.getAbsolutePath());
        }

        return file;
    }


    /**
     * Checks mask0.png, mask1.png and so on, and returns the first number with no file, without
     * creating it. If mask0 and mask1 exist it returns 2; if only mask1 exists it returns 0.
     */
    public int nextMaskIndex() {
        String sdcardPath = Utils.getCacheDirectory(context).getAbsolutePath();
        int index = 0;
        String filename = "mask" + index + ".png";
        File p = new File(sdcardPath, "");
        if (p != null)
            p.mkdirs();
        File file = new File(sdcardPath, filename);
        while (file.exists()){
            filename = "mask" + Integer.toString(++index) + ".png";
            file = new File(sdcardPath, filename);
        }
        return index;
    }

    /**
     * Returns the newest record with the index and moves it to the end of the list, so it counts
     * as most recently used and is dropped last. Its files are kept, and the list is saved twice:
     * once by removeMask and once here.
     */
    public Mask findMaskByIndex(int index) {
        masks = getMasks();
        for (int i = masks.size()-1; i >= 0; i--) {
            Mask mask = masks.get(i);
            if ((mask != null) && (mask.index == index)) {
                removeMask(mask.imagePath, false);
                masks.add(mask);
                saveMasks();
                return mask;
            }
        }
        return null;
    }

}
