/*
 * Keeps the app's working ml.lua script current by comparing a needed version with the version
 * stored in preferences or read from the file header, then updating from the bundled asset or
 * downloading a numbered copy from the CDN. Every candidate must pass validateLuaPath, which runs
 * the script's own test through Ipvm, before the working file is backed up and overwritten.
 * Versions come from the first 40 characters of a file, where a header line such as '--VERSION 12'
 * gives 12 and anything unparsable counts as 0. Path helpers resolve the working, debug,
 * asset-copy and backup files through Utils. The update methods wait on native script runs and
 * network calls, so they belong on a worker thread.
 */
package io.zentevan.ipvm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;

import com.obvotra.components.cache.FileSaver;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.ShareHelper;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EffectsFile {

    // validate, download if needed and replace asset ml.lua
    // Check current version copied to files folder and on shared preferences
    // Returns false whenever an update was needed and neither the assets nor a download provided it
    @WorkerThread
    public static boolean ensureLuaVersion(Context context, int version_needed) {
        // Stays true when no update is needed, so a current version at or above the needed one
        // returns true.
        boolean completed = true;
        int current = getCurrentVersion(context);

        Utils.logError("EffectsFile", "Check lua version: needed " + version_needed + " current " + current);

        // if the needed version is newer than the current one, update it
        if (version_needed > current) {
            // Example: with needed 5 and current 3, an asset version of 6 takes the asset branch,
            // while an asset version of 4 forces a download of version 5.
            int assets = getAssetVersion(context);

            // if asset version contain the needed version there is no need to download the lua
            if (version_needed <= assets) {
                updateFromAssets(context);
                // The version is read again because updateFromAssets returns nothing and may have
                // skipped the copy after a failed validation.
                return getCurrentVersion(context) >= version_needed;
            } else {
                // download_path comes back as "" when the download fails, which skips the replace
                // and falls through to false.
                String download_path = downloadLua(context, version_needed);
                Utils.logDebug("EffectsFile", "Downloaded version: " + download_path);
                if (!download_path.equals("")) {
                    completed = replaceLua(context, download_path, version_needed);
                    if (completed) {
                        Utils.logError("EffectsFile", "ML_LUA replaced with downloaded version " + version_needed);
                        return completed;
                    } else {
                        Utils.logError("EffectsFile", "ML_LUA Failed to replace with " + download_path + " version " + version_needed);
                    }
                }
            }
            // Reached after a failed download or a failed replace, and both report false.
            completed = false;
        }

        return completed;
    }

    // check if asset version is greater than current and update if needed
    @WorkerThread
    public static void updateFromAssets(Context context) {
        // Only a strictly newer asset is copied; when the versions are equal nothing is written.
        int current = getCurrentVersion(context);
        int assets = getAssetVersion(context);
        Utils.logDebug("EffectsFile", "Current version " + current + " Asset version " + assets);
        if (assets > current) {
            // The asset is first copied to its own file so replaceLua can validate it on disk
            // before it overwrites the working copy.
            String filepath = copyAssetToFiles(context);
            boolean success = replaceLua(context, filepath, assets);
            // A failure is only visible through the version, which is why ensureLuaVersion
            // re-reads it afterwards.
            if (success) {
                Utils.logDebug("EffectsFile", "Replaced ml.lua with asset version " + assets);
            }
        }
    }

    private static void copyLuaFile(Context context, String ml_lua_path, int version) {
        // Always targets the working ml.lua path.
        copyLuaFileTo(context, ml_lua_path, version, getMlLuaPath(context));
    }

    private static void copyLuaFileTo(Context context, String ml_lua_path, int version, String ml_lua_output_path) {
        try {
            FileInputStream ml_lua_input = new FileInputStream(ml_lua_path);
            writeLuaStream(context, ml_lua_input, version, ml_lua_output_path);
        } catch (FileNotFoundException e) {
            Utils.logError("EffectsFile", "Error copying " + ml_lua_path + " version " + version + " to Files folder");
        }
    }

    private static void writeLuaStream(Context context, InputStream ml_lua_input, int version, String ml_lua_output_path) {
        try {
            File ml_lua = new File(ml_lua_output_path);
            FileOutputStream ml_lua_output = new FileOutputStream(ml_lua);
            Utils.copyStream(ml_lua_input, ml_lua_output);
            Utils.logDebug("execLua", "Copied ml.lua " + version + " to: " + ml_lua.getAbsolutePath());
            // Runs only after copyStream returns without an IOException, so a failed copy leaves
            // the recorded version unchanged.
            ShareHelper.setLuaVersion(context, version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean replaceLua(Context context, String filepath, int version) {
        boolean completed;
        // The candidate file must pass the native test before anything on disk changes.
        boolean success = validateLuaPath(filepath);
        if (success) {
            // if the file exists, then backup before replacing
            backupLua(context);
            copyLuaFile(context, filepath, version);
            completed = true;
            Utils.logDebug("EffectsFile", "Replaced ml.lua correctly. New version: " + version);
        } else {
            completed = false;
            Utils.logError("EffectsFile", "Replacing ml.lua failed for lua validation");
        }
        return completed;
    }

    public static int getAssetVersion(Context context) {
        // Stays 0 when the context is null or the asset can't be read, so ensureLuaVersion then
        // treats the asset as too old and downloads.
        int asset_version = 0;
        if (context != null) {
            try {
                String version = readVersionString(context.getAssets().open("ml.lua"));
                asset_version = parseVersion(version);
            } catch (IOException e) {
                Utils.logError("EffectsFile", "Error obtaining asset version");
            }
        }
        return asset_version;
    }

    private static int readLuaFileVersion(Context context, String file_path) {
        // An empty preference name skips the preference lookup and forces the version to come from
        // the file header.
        return getVersionFromPrefOrFile(context, "", file_path);
    }

    /**
     * A non-zero preference value wins. Zero means unset and falls back to parsing the file
     * header, and any read failure leaves 0.
     */
    private static int getVersionFromPrefOrFile(Context context, String preference, String file_path) {
        int current = 0;
        if (!preference.equals("") && (context != null)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            current = preferences.getInt(preference, 0);
        }
        // Example: with the preference missing (0) and a file beginning '--VERSION 7', the result
        // is 7.
        if ((current == 0) && (context != null) && (file_path != null && !file_path.equals(""))) {
            try {
                String version = readVersionString(new FileInputStream(new File(file_path)));
                current = parseVersion(version);
            } catch (Exception e) {
                Utils.logError("EffectsFile", "IOException reading versions");
            }
        }
        return current;
    }

    public static int getCurrentVersion(Context context) {
        int current = getVersionFromPrefOrFile(context, "pref_current_mllua_version", getMlLuaPath(context));
        return current;
    }

    public static int getDebugVersion(Context context) {
        // Returns -1 for a null context, which sets it apart from an unreadable debug file, which
        // gives 0.
        int current = -1;
        if (context == null) {
            return current;
        } else {
            return readLuaFileVersion(context, getDebugLuaPath(context));
        }
    }


    /**
     * Non-numeric text, such as a file without a version header, parses to 0, the same value
     * callers treat as unknown.
     */
    private static int parseVersion(String version) {
        int parsed_version = 0;
        try {
            parsed_version = Integer.parseInt(version);
            Utils.logDebug("EffectsFile", "Valid version " + parsed_version + " length " + version.length());
        } catch (NumberFormatException e) {
            Utils.logDebug("EffectsFile", "Invalid version " + version + " length " + version.length());
        }
        return parsed_version;
    }

    /**
     * Overwrites the asset-copy file from the bundled asset on every call and returns its absolute
     * path, or "" when Utils gives no file or the copy throws.
     */
    private static String copyAssetToFiles(Context context) {
        try {
            File ml_lua = Utils.getMlLuaAssetFile(context);
            if (ml_lua != null) {
                FileOutputStream ml_lua_output = new FileOutputStream(ml_lua);
                Utils.copyStream(context.getAssets().open("ml.lua"), ml_lua_output);
                Utils.logDebug("EffectsFile", "Copied ml.lua from assets to: " + ml_lua.getAbsolutePath());
                return ml_lua.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String downloadLua(Context context, int version) {
        String cdnLoc;
        // Release builds ask ServerManager for the CDN base, and debug builds use a fixed server.
        if (!AppConfig.debug) {
            cdnLoc = ServerManager.getCdnServer(context);
        } else {
            cdnLoc = "http://cdn-server.example:4000";
        }
        // replace binds to the literal before the concatenation, so only the template changes;
        // version 7 yields cdnLoc + '/cdn/assets/lua/ml7.lua'.
        String image_url = cdnLoc + "/cdn/assets/lua/ml[VERSION].lua".replace("[VERSION]", Integer.toString(version));
        // Downloading next to the working file with an '_online' suffix leaves the current ml.lua
        // untouched until replaceLua validates the new copy.
        String download_path = getMlLuaPath(context) + "_online";
        boolean success = HttpUtils.downloadFile(image_url, download_path);
        if (!success) {
            download_path = "";
        }
        return download_path;
    }

    public static boolean downloadDebugLua(Context context) {
        String image_url;
        // Does anything only in debug builds. The file is downloaded to a temporary path,
        // validated, and then copied over the debug file; the version is read only for the log.
        if (AppConfig.debug) {
            String cdnLoc = "http://cdn-server.example:4000";
            image_url = cdnLoc + "/cdn/assets/lua/ml_debug.lua";
            String download_path = getDebugLuaPath(context) + "tmp";
            boolean downloaded = HttpUtils.downloadFile(image_url, download_path);
            if (downloaded) {
                boolean validated = EffectsFile.validateLuaPath(download_path);
                if (validated) {
                    int debug_version = EffectsFile.readLuaFileVersion(context, download_path);
                    Utils.logDebug("EffectsFile", "Downloaded and validated DEBUG ml.lua version " + debug_version + " url " + image_url);
                    try {
                        FileSaver.copyFile(new File(download_path), Utils.getMlLuaDebugFile(context));
                        // True only when the download, the validation and the copy all succeed.
                        return true;
                    } catch (IOException e) {
                        Utils.logError("EffectsFile", "Error copying debug ml_debug.lua");
                    }
                }
            }
        }
        return false;
    }

    private static void backupLua(Context context) {
        try {
            File ml_lua = Utils.getMlLuaFile(context);
            if (ml_lua != null) {
                // With no working file there is nothing to preserve, so no backup is written.
                if (ml_lua.exists()) {
                    FileInputStream is = new FileInputStream(ml_lua);
                    FileOutputStream os = new FileOutputStream(Utils.getMlLuaBcpFile(context));
                    Utils.copyStream(is, os);
                }
            }
        } catch (FileNotFoundException f) {
            Utils.logErrorWithThrowable("EffectsFile", "Failed to backup from " + getMlLuaPath(context) + " to " + getBackupPath(context), f);
        }

    }

    public static boolean validateLuaPath(String mllua_path) {
        boolean valid = false;
        File ml_lua = new File(mllua_path);
        Utils.logDebug("EffectsFile", "validate " + mllua_path + " exist " + ml_lua.exists() + " read " + ml_lua.canRead() + " lenght " + ml_lua.length());
        // Cheap file checks run first so the native test is launched only on an existing,
        // readable, non-empty file. The result then comes from Ipvm.validateLua, which blocks
        // until the script's test finishes.
        if (ml_lua.exists() && ml_lua.canRead() && ml_lua.length() > 0) {
            valid = Ipvm.validateLua(mllua_path);
        }
        return valid;
    }

    // read assets cv version
    public static void loadAssetCvVersion(Context context) {
        // Refreshes the asset copy first, then reads the CV version from the second header line.
        String assets_filepath = copyAssetToFiles(context);
        String version_cv = null;
        try {
            version_cv = readFirstChars(new FileInputStream(new File(assets_filepath)));
        } catch (FileNotFoundException e) {
            Utils.logDebug("EffectsFile", "Assets ml.lua file not found " + assets_filepath);
        }
        if (version_cv != null) {
            Utils.logDebug("EffectsFile", "assets lua start: " + version_cv);
            if (version_cv.startsWith("--VERSION ")) {
                // Example: '--VERSION 12\n--VERSION CV 3' gives the second line '--VERSION CV 3',
                // whose token 2 is '3'. Both header lines must fit within the first 40 characters.
                String second_line = version_cv.split("\\n")[1];
                if (second_line.startsWith("--VERSION CV ")) {
                    version_cv = second_line.split(" ")[2].trim();
                }
            }
            Utils.logError("EffectsFile", "assets CV version: " + version_cv);
            try {
                // When the header doesn't match, the whole 40-character text is parsed and fails,
                // leaving AppConfig.version unchanged.
                AppConfig.version = Integer.parseInt(version_cv);
            } catch (NumberFormatException e1) {
                Utils.logDebug("EffectsFile", "Parse assets CV version failed: " + version_cv);
            }
        }

    }

    // read version from file
    private static String readVersionString(InputStream inputStream) {
        // Example: text starting '--VERSION 12\n' keeps the first line and takes its token 1,
        // '12'. Without the header the raw characters are returned, and parseVersion turns them
        // into 0.
        String version_ml = readFirstChars(inputStream);
        if (version_ml != null) {
            Utils.logDebug("EffectsFile", "version: " + version_ml);
            if (version_ml.startsWith("--VERSION ")) {
                version_ml = version_ml.split("\\n")[0].split(" ")[1].trim();
            }
            Utils.logError("EffectsFile", "ml.lua version: " + version_ml);
        } else {
            // An empty or unreadable stream yields "0", which parses to version 0.
            version_ml = "0";
        }
        return version_ml;
    }

    private static String readFirstChars(InputStream inputStream) {
        InputStreamReader reader = null;
        // One read call fills at most 40 characters; the returned string always has the full array
        // length.
        char[] version_char = new char[40];

        int read = 0;
        try {
            reader = new InputStreamReader(inputStream);
            read = reader.read(version_char);
        } catch (Exception e) {
            Utils.logErrorWithThrowable("EffectsFile", "IOException reading version", e);
        }
        if (reader != null) {
            try {
                // Closing the reader also closes the stream passed in, on both the success and the
                // failure path.
                reader.close();
            } catch (IOException e) {
                Utils.logErrorWithThrowable("EffectsFile", "IOException closing input stream", e);
            }
        }
        // Null when nothing was read or the read threw.
        return read > 0 ? new String(version_char) : null;
    }

    public static String getLuaPath(Context context) {
        String mllua_path = getMlLuaPath(context);
        // If the working file fails validation, it is rewritten from the bundled asset at the
        // asset's parsed version and the same path is returned; the path becomes "" only when the
        // asset can't be opened.
        boolean valid = EffectsFile.validateLuaPath(mllua_path);
        if (!valid) {
            String version;
            try {
                version = readVersionString(context.getAssets().open("ml.lua"));
                int parsed_version = parseVersion(version);
                // The asset is opened a second time because readFirstChars closed the first
                // stream.
                writeLuaStream(context, context.getAssets().open("ml.lua"), parsed_version, getMlLuaPath(context));
            } catch (IOException e) {
                Utils.logErrorWithThrowable("EffectsFile", "IOException reading version", e);
                mllua_path = "";
            }
        }
        return mllua_path;
    }

    private static String getMlLuaPath(Context context) {
        File f = Utils.getMlLuaFile(context);
        // Null when Utils provides no file.
        return (f != null) ? f.getAbsolutePath() : null;
    }

    public static String getDebugLuaPath(Context context) {
        File f = Utils.getMlLuaDebugFile(context);
        return (f != null) ? f.getAbsolutePath() : null;
    }

    public static String getAssetLuaPath(Context context) {
        File f = Utils.getMlLuaAssetFile(context);
        String path;
        // Reuses an existing non-empty asset copy; otherwise the copy is made now.
        if (f != null && f.exists() && f.length() > 0) {
            path = f.getAbsolutePath();
        } else {
            String asset_path = copyAssetToFiles(context);
            path = (new File(asset_path)).getAbsolutePath();
        }
        return path;
    }

    private static String getBackupPath(Context context) {
        // In this class the backup path is used only in backupLua's error log.
        File f = Utils.getMlLuaBcpFile(context);
        return (f != null) ? f.getAbsolutePath() : null;
    }
}
