/*
 * Stand-in for Google App Invites (com.google.android.gms.appinvite.AppInvite): an invitation
 * service, not rebuilt. No invitation ever comes in: getInvitation answers a failed status (1,
 * none found) and launches no deep link.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {

    public static final Api API = new Api("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi() {
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client,
                                                                      Activity activity, boolean launchDeepLink) {
            final Status none = new Status(1);
            return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult() {
                public Status getStatus() {
                    return none;
                }
            });
        }
    };

    private AppInvite() {
    }
}
