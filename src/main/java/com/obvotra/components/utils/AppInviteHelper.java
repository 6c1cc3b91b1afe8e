package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.obvotra.components.AppResources;

/**
 * Handles the invitation to download the app
 */
public class AppInviteHelper {

    /**
     * Checks if app invites are supported
     */
    public static boolean isAppInviteSupported(String package_name) {
        // Prefix match, so a package and any longer name starting with it, such as a "full"
        // variant, both count as supported.
        return package_name.startsWith("com.zalrotix") ||
                package_name.startsWith("io.zentevan.painnt");
    }

    /**
     * Check the state of the current invitation
     *
     * @param activity the current activity
     */
    public static void checkInvitation(FragmentActivity activity) {
        // A null activity is ignored without any log.
        if (activity != null) {
            // Create an auto-managed GoogleApiClient with access to App Invites.
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(AppInvite.API)
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            // Connection failures are only logged; nothing is retried.
                            Utils.logDebug("AppInvites", "ERROR on connection app invites");
                        }
                    })
                    .build();

            // Check for App Invite invitations and launch deep-link activity if possible.
            boolean autoLaunchDeepLink = true;
            // With autoLaunchDeepLink true, a deep link in a pending invitation starts its
            // activity directly. The callback below only logs the status.
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, activity, autoLaunchDeepLink)
                    .setResultCallback(
                            new ResultCallback() {
                                @Override
                                public void onResult(@NonNull Result result) {
                                    handleResult((AppInviteInvitationResult)result);
                                }

                                /**
                                 * Handle a result for a Result Callback method
                                 *
                                 * @param result the invitation result
                                 */
                                public void handleResult(@NonNull AppInviteInvitationResult result){
                                    Utils.logDebug("AppInvites", "getInvitation:onResult:" + result.getStatus());
                                }
                            });
        }
    }


    /**
     * Send an invitation
     *
     * @param activity the current activity
     * @param title_dialog the invitation's title shown in the activity
     * @param invitation_text the text shown in the invitation message
     */
    public static void sendInvite(Activity activity, String title_dialog, String
            invitation_text) {
        if (activity != null) {
            // The call-to-action button text comes from the share string resource.
            Intent invite_intent = new AppInviteInvitation.IntentBuilder(title_dialog)
                    .setMessage(invitation_text)
                    .setCallToActionText(activity.getString(AppResources.StringRes.share))
                    .build();
            // Request code 53 comes back in the activity's onActivityResult and tells this result
            // apart from other requests; the deep-link variant uses 54.
            activity.startActivityForResult(invite_intent, 53);
        }
    }


    /**
     * Send an invitation with deep link
     *
     * @param activity the current activity
     * @param title_dialog the invitation's title shown in the activity
     * @param invitation_text the text shown in the invitation message
     * @param content_deeplink the content of the deep link
     * @param image the image to show on the app invite dialog
     */
    public static void sendInviteWithDeepLink(Activity activity, String
            title_dialog, String invitation_text, Uri content_deeplink, Uri image) {
        if (activity != null) {
            Intent invite_intent = new AppInviteInvitation.IntentBuilder(title_dialog)
                    .setMessage(invitation_text)
                    .setCallToActionText(activity.getString(AppResources.StringRes.share))
                    .setDeepLink(content_deeplink)
                    .setCustomImage(image)
                    .build();
            // Request code 54, kept distinct from the 53 used by sendInvite.
            activity.startActivityForResult(invite_intent, 54);
        }
    }
}
