/*
 * Receives Firebase Cloud Messaging messages and turns their data payload into a system
 * notification. onMessageReceived reads "type" and "message" from the data map, drops messages
 * without a message, and routes by type to a handler. Each handler builds the tap Intent from
 * further payload keys such as url, effid, prefix or activity. A missing or unknown type falls
 * back to the default intent. Every path ends in showNotification, which checks the notification
 * setting again, makes sure a channel exists on API 26 and later, and posts under the fixed id 1,
 * so each notification replaces the previous one.
 */
package com.obvotra.components.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.home.SettingsFragment;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.util.Map;

/**
 * Service for receiving notifications from Firebase notifications
 */
public class MessageNotificationService extends FirebaseMessagingService {

    /**
     * Target activity for createDefaultIntent and createJobIntent; nothing in this class assigns
     * it.
     */
    public Class<?> activityClass = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.logDebug("MyFirebaseMsgService", "Notification: " + remoteMessage);
        if (remoteMessage != null) {
            Utils.logDebug("MyFirebaseMsgService", "NotificationFrom: " + remoteMessage.getFrom());
            Utils.logDebug("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getNotification());
            Utils.logDebug("MyFirebaseMsgService", "Notification Message Data: " + remoteMessage.getData());

            // Data-only messages have no notification part, so the body is logged only when one is
            // present.
            if (remoteMessage.getNotification() != null) {
                Utils.logDebug("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getNotification().getBody());
            }

            Map<String, String> bundle = remoteMessage.getData();

            if (bundle != null) {
                String type = bundle.get("type");
                String message = bundle.get("message");

                Utils.logInfo("MyFirebaseMsgService", "Notification Type: " + type);
                Utils.logInfo("MyFirebaseMsgService", "Notification Message: " + message);

                // Without a message, nothing is shown and the final "Received" log is skipped.
                if (message == null) {
                    Utils.logError("MyFirebaseMsgService", "Notification arrived with empty message. Bundle:" + bundle);
                } else {

                    // Dispatch example: {"type":"job","message":"Hi","url":"s","prefix":"a_b"}
                    // calls handleJobNotification with "s" and "a_b".
                    if (type == null || type.equals("open")) {
                        //Normal notification
                        showNotification(this, message, this.createDefaultIntent());
                    } else if (type.equals("market")) {
                        // The market handler takes the package id from the "url" key.
                        handleMarketNotification(message, bundle.get("url"));

                    } else if (type.equals("effid")) {
                        handleEffidNotification(message, bundle.get("effid"));

                    } else if (type.equals("job")) {
                        handleJobNotification(message, bundle.get("url"), bundle.get("prefix"));

                    } else if (type.equals("url")) {
                        handleUrlNotification(message, bundle.get("url"));
                    }
                    else if (type.equals("community")) {
                        handleCommunityNotification(message, bundle.get("activity"));
                    }
                    else {
                        // Any other type, for example "promo", still shows with the default
                        // intent.
                        showNotification(this, message, this.createDefaultIntent());
                    }

                    Utils.logInfo("MyFirebaseMsgService", "Received: " + bundle.toString());
                }
            }
        }
    }

    /**
     * Posts nothing when the setting is off. Otherwise it builds an auto-cancelling notification
     * titled with the app name, with msg as its text and as expanded big text.
     */
    private static void showNotification(Context context, String msg, Intent intent) {
        //check if notifications are enabled
        if (SettingsFragment.areNotificationsEnabled(context)) {
            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            Utils.logDebug("MyFirebaseMsgService", "Notification: " + msg + " app: " + context.getString(AppResources.StringRes.app_name));

            // With CLEAR_TOP, if the target activity is already in the task, the activities above
            // it are cleared so it comes to the front.
            if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationCompat.Builder mBuilder;
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // From API 26 a notification shows only in a channel.
            String channelId = context.getPackageName();
            // The channel id is the package name; calling createNotificationChannel again with the
            // same id keeps the existing channel, so running this on every notification is
            // harmless.
            if (AppConfig.sdkVersion >= 26)
                mNotificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(AppResources.StringRes.app_name), NotificationManager.IMPORTANCE_DEFAULT));

            mBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(AppResources.DrawableRes.notif_icon)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(context.getString(AppResources.StringRes.app_name))
                    .setSound(alarmSound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg);

            // getColor with a Theme argument exists from API 23; older versions use the
            // single-argument form.
            if (AppConfig.sdkVersion >= 23)
                mBuilder.setColor(context.getResources().getColor(AppResources.ColorRes.app_color, null));
            else
                mBuilder.setColor(context.getResources().getColor(AppResources.ColorRes.app_color));

            if (intent != null) {
                // Intents that match on action, data and component share one PendingIntent under
                // request code 0, and FLAG_UPDATE_CURRENT swaps in the newest extras, such as a
                // second job notification's url and prefix.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(contentIntent);
            }

            // The fixed id means only the latest notification from this service stays in the
            // shade.
            mNotificationManager.notify(1, mBuilder.build());
        }
    }

    /**
     * Sets the Job notification
     * @param msg the message to display
     * @param server the url of page to go
     */
    private void handleJobNotification(String msg, String server, String prefix) {
        Utils.logDebug("MyFirebaseMsgService", "Job Notification: " + msg + " app: " + getString(AppResources.StringRes.app_name) + " server: " + server + " prefix: " + prefix);

        Utils.logDebug("MyFirebaseMsgService", "App visible: " + MLApplication.isVisible());

        //check if notifications are enabled and app not visible
        if (SettingsFragment.areNotificationsEnabled(this) && !MLApplication.isVisible()) {

            showNotification(this, msg, createJobIntent (server, prefix));

        }
    }

    /**
     * Sets the Effect notification
     * @param msg the message to display
     * @param effid the effect to download
     */
    private void handleEffidNotification(String msg, String effid) {
        Utils.logDebug("MyFirebaseMsgService", "Effid Notification: " + msg + " app: " + getString(AppResources.StringRes.app_name) + " effid: " + effid);

        //check if notifications are enabled
        if (SettingsFragment.areNotificationsEnabled(this)) {

            Utils.logDebug("MyFirebaseMsgService", "ENTRO EN NOTIFF EFFID");

            showNotification(this, msg, createEffidIntent(effid));
        }
    }

    /**
     * Sets the Community notification
     * @param msg the message to display
     * @param activity_string the activity data
     */
    private void handleCommunityNotification(String msg, String activity_string) {
        Utils.logDebug("MyFirebaseMsgService", "Community Notification: " + msg + " app: " + getString(AppResources.StringRes.app_name));

        //check if notifications are enabled
        if (SettingsFragment.areNotificationsEnabled(this)) {

            Utils.logDebug("MyFirebaseMsgService", "ENTRO EN NOTIFF COMMUNITY");

            showNotification(this, msg, createCommunityIntent(activity_string));
        }
    }

    /**
     * Sets the Market notification, which will display a link to the application page in the market.
     * @param msg the message to display
     * @param market_package the package id of app to go
     */
    private void handleMarketNotification(String msg, String market_package) {
        Utils.logDebug("MyFirebaseMsgService", "Market Notification: " + msg + " app: " + getString(AppResources.StringRes.app_name) + " market_package: " + market_package);

        //check if notifications are enabled
        if (SettingsFragment.areNotificationsEnabled(this)) {
            showNotification(this, msg, createMarketIntent(market_package));
        }
    }

    /**
     * Sets the Url notification
     * @param msg the message to display
     * @param url the url to the web page to go
     */
    private void handleUrlNotification(String msg, String url) {
        Utils.logDebug("MyFirebaseMsgService", "Market Notification: " + msg + " app: " + getString(AppResources.StringRes.app_name) + " url: " + url);

        //check if notifications are enabled
        if (SettingsFragment.areNotificationsEnabled(this)) {
            // A null url falls back to the default intent, so the notification still opens the
            // app.
            showNotification(this, msg, url != null ? createUrlIntent(url) : createDefaultIntent());
        }
    }

    public Intent createDefaultIntent()
    {
        return new Intent(this, activityClass);
    }

    public Intent createUrlIntent(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public Intent createMarketIntent(String market_package)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package id is appended to the market base; a null id becomes the text "null" through
        // string concatenation.
        intent.setData(Uri.parse(AppConfig.marketDetailsBase + market_package));
        return intent;
    }

    public Intent createEffidIntent(String effid)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The effect id is turned into a URL built from the lower-cased app name derived from the
        // package name.
        intent.setData(Uri.parse(Utils.buildEffectUrl(Utils.getAppNameLower(getPackageName()), effid)));
        // setPackage limits resolution to this app, so the VIEW intent opens one of its own
        // activities rather than any other handler.
        intent.setPackage(getPackageName());
        return intent;
    }

    public Intent createCommunityIntent(String activity_string)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The built URL is logged before parsing to help trace community notifications that open
        // the wrong screen.
        String activity_data = Utils.buildActivityUrl(Utils.getAppNameLower(getPackageName()), activity_string);
        Utils.logDebug("MyFirebaseMsgService", "Community Notification Uri: " + activity_data);
        intent.setData(Uri.parse(activity_data));
        intent.setPackage(getPackageName());
        return intent;
    }

    public Intent createJobIntent(String server, String prefix)
    {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("url", server);
        Utils.logDebug("MyFirebaseMsgService", "prefix: " + prefix);
        // Keeps only the text after the first underscore: "a_b_c" becomes "b_c". A prefix with no
        // underscore, or null, is passed unchanged.
        intent.putExtra("prefix", prefix != null && prefix.contains("_") ? prefix.substring(prefix.indexOf("_") + 1) : prefix);
        return intent;
    }
}
