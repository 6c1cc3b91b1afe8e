/*
 * Checks, requests and interprets Android runtime storage permissions for an AppCompatActivity.
 * The check methods report the permission as held on SDK levels up to LOLLIPOP_MR1 and otherwise
 * ask ContextCompat. The request methods go through requestPermission, which either asks the
 * system directly or first shows an explanation dialog whose OK button calls requestPermission
 * again with forcing on. Requests use code 2 for write and 4 for read, and the handle*Result
 * methods must get the codes from onRequestPermissionsResult so checkGrantResult can match them.
 * After a refusal, the rejected dialogs offer a button that opens the app's system settings page.
 */
package com.obvotra.components.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.obvotra.components.AppResources.StringRes;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * A null context yields false instead of reaching checkSelfPermission.
     */
    private static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Context context) {
        // Runtime permissions only exist from API 23, so at LOLLIPOP_MR1 or below the install-time
        // grant is taken as enough and the context is not consulted, even if it is null.
        if (AppConfig.sdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean hasReadStoragePermission(Context context) {
        if (AppConfig.sdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Uses request code 2, the same value handleWriteResult and showWriteRejectedDialog use;
     * forcing is off, so a rationale dialog may come first.
     */
    public static void requestWriteStoragePermission(AppCompatActivity activity) {
        requestPermission(activity, 2,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                activity.getString(StringRes.required_permission_write_storage), false);
    }

    /**
     * Same as the one-argument form but with a caller-chosen code; handleWriteResult matches only
     * 2, so for any other code the caller must check the results itself.
     */
    public static void requestWriteStoragePermission(AppCompatActivity activity, int request_id) {
        requestPermission(activity, request_id, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                activity.getString(StringRes.required_permission_write_storage), false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void requestReadStoragePermission(AppCompatActivity activity) {
        requestPermission(activity, 4,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                activity.getString(StringRes.required_permission_read_storage), false);
    }

    /**
     * Does nothing when the permission is already granted. Otherwise, if Android says a rationale
     * should be shown and force_request is false, the explanation dialog appears and the system
     * request waits for its OK button. That button calls back here with force_request true, so the
     * second pass goes straight to requestPermissions instead of showing the dialog again.
     */
    private static void requestPermission(AppCompatActivity activity, int permissionId, String permission,
                                   String message, boolean force_request) {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                    && !force_request) {
                showPermissionDialog(activity, message, true, permissionId, permission);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission}, permissionId);
            }
        }
    }

    /**
     * True only when requestCode is 2 and the first grant result is granted; the activity argument
     * is not read.
     */
    public static boolean handleWriteResult(AppCompatActivity activity, int requestCode, int[] grantResults) {
        return checkGrantResult(requestCode, grantResults, 2);
    }

    public static boolean handleReadResult(AppCompatActivity activity, int requestCode, int[] grantResults) {
        return checkGrantResult(requestCode, grantResults, 4);
    }

    /**
     * Passes 0 as both the request code and the expected code, so the code check always passes and
     * only grantResults[0] decides.
     */
    public static boolean isWriteGranted(int[] grantResults) {
        return isGranted(grantResults);
    }

    private static boolean isGranted(int[] grantResults) {
        return checkGrantResult(0, grantResults, 0);
    }

    /**
     * An empty grantResults array, which Android delivers when a request is interrupted, gives
     * false, and so does a mismatched code. Only the first entry is read because each request here
     * asks for a single permission. Example: requestCode 4 with permissionId 2 logs a mismatch and
     * returns false without reading the array.
     */
    private static boolean checkGrantResult(int requestCode, int[] grantResults, int permissionId) {
        boolean granted = false;
        Utils.logError("PermissionUtils",
                "Request code " + requestCode + " permission " + permissionId
                        + " grantResults " + Arrays.toString(grantResults));
        if (requestCode == permissionId) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                granted = true;
            }
        } else {
            Utils.logError("PermissionUtils", "Invalid WRITE request code " + requestCode);
        }

        return granted;
    }

    /**
     * Meant for use after a refusal: retry is false, so the button opens the app's settings page
     * instead of asking again.
     */
    public static void showWriteRejectedDialog(AppCompatActivity activity) {
        showPermissionDialog(activity, activity.getString(StringRes.permission_write_rejected),
                false, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showReadRejectedDialog(AppCompatActivity activity) {
        showPermissionDialog(activity, activity.getString(StringRes.permission_read_rejected),
                false, 4, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void showPermissionDialog(final AppCompatActivity activity,
                                             final String message,
                                             boolean retry, final int permissionId,
                                             final String permission) {
        // A null or finishing activity gets only a log entry and no dialog.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);

            dialog_builder.setMessage(message);
            if (retry) {
                dialog_builder.setPositiveButton(
                        activity.getResources().getString(StringRes.ok_normal),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermission(activity, permissionId,
                                        permission, message, true);
                            }
                        }
                );
            } else {
                dialog_builder.setPositiveButton(
                        activity.getResources().getString(StringRes.settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity != null) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings
                                            .ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A package-scheme URI with the app's own package name makes
                                    // ACTION_APPLICATION_DETAILS_SETTINGS open this app's details
                                    // page.
                                    Uri uri = Uri.fromParts("package",
                                            activity.getPackageName(), null);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            }
                        }
                );
            }
            dialog_builder.create().show();
        } else {
            Utils.logError("PermissionUtils",
                    "Activity null in showing declined dialog " + activity + " msg " + message);
        }
    }
}
