/*
 * Picks collision-free file names and writes images to disk, either by compressing a Bitmap or by
 * copying an already cached file. buildUniqueFileName, also reachable through getUniqueFileName,
 * stamps the name with timestamp() and adds a counter until no file of that name exists.
 * saveBitmap and saveCachedFile then write into a directory the caller gives, and saveCachedFile
 * does its copying through copyFile. Most failures show a short toast with an error tag, are
 * logged through Utils and end in a false result.
 */
package com.obvotra.components.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileSaver {

    /**
     * Builds name_stamp.extension. For example, "img" with "jpg" gives img_<12-digit stamp>.jpg,
     * and if that file exists it tries img_<stamp>_1.jpg, then img_<stamp>_2.jpg, and so on. A
     * null or empty extension is left off. Only the name is returned, not the directory it was
     * checked against, which may be a fallback chosen below.
     */
    public static String buildUniqueFileName(Context context, String path, String name, String extension) {
        int i = 0;
        String timedate = timestamp();
        String fileName = name + "_" + timedate;
        if(extension!=null && !extension.equals(""))
            fileName+="."+extension;

        // A null or empty path shows a PATH_PROBLEM toast and falls back to a subfolder named
        // after name inside the public Pictures directory.
        if(path==null || path.equals("")){
            Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " PATH_PROBLEM", Toast.LENGTH_SHORT).show();
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" +name;
        }

        File dir = new File (path);
        // The mkdirs result is not checked; isDirectory below decides whether the directory can be
        // used.
        if(!dir.exists())
            dir.mkdirs();

        // If there is still no directory, the path switches to a name subfolder of the download
        // cache directory, which is not created here. The toast is wrapped so that a failure to
        // show it is only logged.
        if(!dir.isDirectory()) {
            try{
                Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " DIR_CREATION_PROBLEM", Toast.LENGTH_SHORT).show();
            } catch(Exception e){
                Utils.logError("save", "error in saving " + dir.getAbsolutePath());
            }
            path = Environment.getDownloadCacheDirectory().getAbsolutePath() + "/" + name;
        }

        File file = new File (path, fileName);
        while (file.exists ()) {
            i+=1;
            fileName = name + "_" + timedate + "_" + Integer.toString(i);
            if(extension!=null && !extension.equals(""))
                fileName+="."+extension;
            file = new File (path, fileName);
        }

        return fileName;
    }

    /**
     * Formats the current time as twelve digits, two each for year, month, day, hour, minute and
     * second. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static String timestamp() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        Utils.logInfo("save", "timedate " + df.format(c.getTime()));
        return df.format(c.getTime());
    }

    public static String getUniqueFileName(Context context, String path, String name, String extension) {
        return buildUniqueFileName(context, path, name, extension);
    }

    /**
     * Returns false on a null bitmap, a failed compress or any exception. Error toasts appear regardless of show,
     * except the null-bitmap one. The media scan and success toast happen only when show is set.
     */
    public static boolean saveBitmap(final Context context, Bitmap bmp, String path, String fileName, boolean show) {
        FileOutputStream out;

        boolean result = true;
        if(bmp != null){
            File file= new File (path, fileName);
            try{
                out = new FileOutputStream(file);

                boolean compressed;
                // Only a name ending in lowercase ".png" is written as PNG; anything else is
                // written as JPEG. Quality 100 is passed to both, and PNG ignores it because it is
                // lossless.
                if(fileName.endsWith(".png")) {
                    compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else{
                    compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                out.close();

                if(!compressed){
                    Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " EXCEPTION", Toast.LENGTH_SHORT).show();
                    Utils.logError("save", "error in saving " + file.getAbsolutePath());
                    return false;
                }

                if(show){
                    // Scanning makes the new file known to the media store. scanFile runs
                    // asynchronously, so the method returns before the scan ends, and the callback
                    // only logs.
                    MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Utils.logDebug("MediaScanner", "Scan completed for " + path);
                        }
                    });
                }

            }catch (FileNotFoundException e){
                Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
                Utils.logException(e);
                return false;
            } catch (IOException e) {
                Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " IO_EXCEPTION", Toast.LENGTH_SHORT).show();
                Utils.logException(e);
                return false;
            } catch(Exception e){
                Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " EXCEPTION", Toast.LENGTH_SHORT).show();
                Utils.logException(e);
                return false;
            }
            if(show)
                Toast.makeText(context, context.getString(AppResources.StringRes.saved), Toast.LENGTH_SHORT).show();
        } else {
            if(show)
                Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " BMP_NULL_ERROR", Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * Copies cacheFileName from cachePath to fileName inside path. An empty path becomes an
     * app_name subfolder of the public Pictures directory. A failed copy returns false with a log
     * entry but no toast. Every successful copy is media-scanned, while show controls only the
     * saved toast.
     */
    public static boolean saveCachedFile (final Context context, String cachePath, String cacheFileName, String path, String fileName, boolean show) {
        boolean result = true;
        if(path.equals(""))
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getString(AppResources.StringRes.app_name);

        File dir = new File(path);
        // mkdirs returns false both on failure and when the directory already exists, so the check
        // below fails only when nothing was created and no directory is there.
        boolean new_file = dir.mkdirs();

        Utils.logDebug("Save", "path " + path + " created dir? " + new_file + "... exists dir? " + dir.isDirectory());

        if(!new_file && !dir.isDirectory()){
            Utils.logError("Save", "Error creating directory to save the image "+path);
            Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " DIR_PROBLEM", Toast.LENGTH_SHORT).show();
            return false;
        }

        File file_original = new File(cachePath, cacheFileName);
        File file_dest = new File(path, fileName);

        try{
            // copyFile catches its own IOExceptions and returns false, so the IOException branch
            // below is reached when closing a channel fails.
            boolean res = copyFile(file_original, file_dest);

            if(!res) {
                Utils.logError("Save", "copyFile fail");
                return false;
            }
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file_dest.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Utils.logDebug("Save", "path " + path + " uri "+uri);
                }
            });
        }catch (FileNotFoundException e){
            Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
            Utils.logException(e);
            return false;
        } catch (IOException e) {
            Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " IO_EXCEPTION", Toast.LENGTH_SHORT).show();
            Utils.logException(e);
            return false;
        } catch(Exception e){
            Toast.makeText(context, context.getString(AppResources.StringRes.error_short) + " EXCEPTION", Toast.LENGTH_SHORT).show();
            Utils.logException(e);
            return false;
        }
        if(show)
            Toast.makeText(context, context.getString(AppResources.StringRes.saved), Toast.LENGTH_SHORT).show();

        return result;
    }

    /**
     * Copies the whole source into destFile with one transferTo call, truncating any existing
     * destination. Errors while opening or transferring are logged and give false. Only an
     * IOException from closing a channel in finally reaches the caller. If opening the destination
     * fails, the source channel that is already open is still closed.
     */
    public static boolean copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
            return true;
        } catch(IOException e){
            Utils.logException(e);
            return false;
        } catch(Exception e){
            Utils.logException(e);
            return false;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
