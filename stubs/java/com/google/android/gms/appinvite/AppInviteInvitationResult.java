/*
 * Stand-in for Google App Invites (com.google.android.gms.appinvite.AppInviteInvitationResult):
 * an invitation service, not rebuilt.
 */
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result {
}
