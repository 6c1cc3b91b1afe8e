/*
 * Stand-in for Google App Invites (com.google.android.gms.appinvite.AppInviteApi): an invitation
 * service, not rebuilt.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface AppInviteApi {

    PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                           boolean launchDeepLink);
}
