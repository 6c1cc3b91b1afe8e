/*
 * Stand-in for Google App Invites (com.google.android.gms.appinvite.AppInviteInvitation): an
 * invitation service, not rebuilt. The builder makes the intent that would open the invitation
 * screen, carrying what the app put in it; no app answers it here.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    public static final String ACTION_INVITE = "com.google.android.gms.appinvite.INVITE";

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra("call_to_action", text);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("deep_link", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            intent.putExtra("custom_image", image);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
