/*
 * Fetches the URL values of two maps into a single effect folder and unzips any archive into that
 * same folder. downloadAll takes the image resources first and tries the other map only if every
 * image entry succeeded. A file that already exists with non-zero length is not fetched again, but
 * a zip is unzipped again on every pass. execute only delegates to downloadAll.
 */
package io.zentevan.taskmanager;

import android.support.annotation.CheckResult;
import android.support.annotation.WorkerThread;

import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.utils.ZipUtils;

import java.io.File;
import java.util.Map;

public class DownloadTask {
    private final Map<String, String> resources;
    private final Map<String, String> imageResources;
    private final File effectFolder;

    public DownloadTask(File effect_folder, Map<String, String> resources, Map<String, String> imageResources) {
        this.effectFolder = effect_folder;
        this.resources = resources;
        this.imageResources = imageResources;
    }

    /**
     * Returns true only when both maps report success. If an image resource fails, the second map
     * is not attempted at all.
     */
    public boolean downloadAll() {

        boolean ok = downloadResources(effectFolder, imageResources);
        if (!ok) {
            Utils.logError("DownloadTask", "failed to download resources " +
                    imageResources);
        } else {
            ok = downloadResources(effectFolder, resources);
            if (!ok) {
                Utils.logError("DownloadTask", "failed to download resources " +
                        resources);
            } else {
                return true;
            }
        }
        return false;
    }

    @CheckResult
    public boolean execute() {
        return downloadAll();
    }

    @CheckResult
    @WorkerThread
    public static boolean downloadResources(File effect_folder, Map<String, String> resources) {
        // A null map or folder returns false before any disk access. An empty map loops zero times
        // and returns true.
        if (resources == null) {
            Utils.logDebug("DownloadTask", "Resources null here!!");
            return false;
        }
        if (effect_folder == null) {
            Utils.logDebug("DownloadTask", "effect folder null here!!");
            return false;
        }
        boolean all_ok = true;
        // Map keys are ignored. Each value names a source, and the local file name is the text
        // after its last '/', so "a/b/lut.zip" is stored as "lut.zip". Two values with the same
        // final segment therefore share one file.
        for (String res : resources.values()) {

            String name = res.substring(res.lastIndexOf('/') + 1);
            Utils.logDebug("DownloadTask", "folder " + effect_folder.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            effect_folder.mkdirs();
            File res_file = new File(effect_folder, name);
            boolean ok = false;
            // An existing file of length zero is treated as missing and downloaded again.
            if (res_file.exists() && res_file.length() != 0) {
                //file already downloaded
                Utils.logDebug("DownloadTask", "file " + res_file.getAbsolutePath()
                        + " already exist");
                ok = true;
                // The test is on the suffix "zip" with no dot, and the archive is extracted into
                // the effect folder next to the zip itself.
                if (res_file.getAbsolutePath().endsWith("zip")) {
                    ZipUtils.unzip(res_file.getAbsolutePath(), effect_folder.getAbsolutePath());
                }

            } else {
                Utils.logDebug("DownloadTask", "downloading " + res +
                        " to " + res_file.getAbsolutePath());
                try {
                    ok = HttpUtils.downloadFile(res, res_file.getAbsolutePath());
                    // Extraction follows the download call whatever downloadFile returned. Only
                    // ok, taken from that return value, decides success for this entry.
                    if (res_file.getAbsolutePath().endsWith("zip")) {
                        ZipUtils.unzip(res_file.getAbsolutePath(), effect_folder.getAbsolutePath());
                    }


                    Utils.logDebug("DownloadTask", "download of " + res_file.getAbsolutePath()
                            + " -> " + ok);
                    Utils.logDebug("DownloadTask", res_file.getAbsolutePath()
                            + " size " + res_file.length() +
                            " exist " + res_file.exists());
                } catch (Exception e) {
                    Utils.logError("DownloadTask", "Error downloading " + res);
                    ok = false;
                }
            }

            // Because the loop never exits early, every entry is attempted even after a failure,
            // and the result is false if any entry failed.
            all_ok = all_ok && ok;

        }
        return all_ok;
    }


}
