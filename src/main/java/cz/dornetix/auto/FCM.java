/*
 * Turns Firebase data messages into system notifications that open MainActivity, and keeps the
 * app's server-side push subscription in line with the device token and the notification settings.
 * requestToken fetches the token, onTokenReceived stores it and drops the old server subscription
 * when the token changed, then syncSubscription compares the in-app switch, the system permission
 * and the stored subscribed flag on a new thread. These methods share state only through
 * AppSettings.
 */
package cz.dornetix.auto;

import com.google.android.gms.tasks.Task;

import app.article.AnalyticsTracker;
import app.article.SubscriptionManager;
import app.article.AppSettings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.fetch.ImageLoader;
import app.fetch.AppUtils;

import java.util.Map;
import java.util.Random;

public class FCM extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            // Messages without data are ignored, as are messages whose "act" is missing or not one
            // of 1, 2, 3 or 5.
            if (!data.isEmpty()) {
                String action = remoteMessage.getData().get("act");
                if (action == null) return;
                switch (action) {
                    case "1":
                    case "2":
                    case "3":
                    case "5":
                        break;
                    default: return;
                }
                String title = data.get("ttl");
                // The app name stands in for a missing title.
                if (title == null) title = getString(R.string.app_name);
                String message = data.get("msg");
                String articleId = data.get("aid");
                String link = data.get("url");
                String imageUrl = data.get("img");
                String iconUrl = data.get("ico");
                String artTitle = data.get("at");
                String artImg = data.get("ai");
                int articleIdDec = 0;
                // Integer.decode also accepts hex and octal forms, so "0x1A" becomes 26; a
                // malformed id leaves 0 instead of dropping the message.
                try {
                    if (articleId != null) {
                        articleIdDec = Integer.decode(articleId);
                    }
                } catch (NumberFormatException ignore) {
                }
                // The article image falls back to the notification image when "ai" is empty.
                if (TextUtils.isEmpty(artImg)) {
                    artImg = imageUrl;
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    Bitmap largeIcon = null;
                    // The bitmap is fetched within this call; with no icon URL, largeIcon stays
                    // null and the notification has no large icon.
                    if (!TextUtils.isEmpty(iconUrl)) {
                        largeIcon = ImageLoader.getBitmap(iconUrl);
                    }

                    String channelId = "default";
                    String channelName = getString(R.string.default_notification_channel_name);
                    // Registering the channel on every message is harmless, since creating a
                    // channel with an existing id keeps the user's settings for it.
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    channel.setShowBadge(true);
                    notificationManager.createNotificationChannel(channel);

                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, channelId);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setTicker(title);
                    notificationBuilder.setContentText(message);
                    notificationBuilder.setSmallIcon(R.drawable.app_logo_notify);
                    notificationBuilder.setLargeIcon(largeIcon);
                    notificationBuilder.setAutoCancel(true);
                    // -1 is DEFAULT_ALL, turning on the default sound, vibration and lights.
                    notificationBuilder.setDefaults(-1);

                    Bitmap image = null;
                    if (!TextUtils.isEmpty(imageUrl)) {
                        image = ImageLoader.getBitmap(imageUrl);
                    }
                    // With an image the notification expands to the picture with the message as
                    // its summary; otherwise it expands to the full message text.
                    if (image != null) {
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(image);
                        style.setSummaryText(message);
                        notificationBuilder.setStyle(style);
                    } else {
                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                        style.bigText(message);
                        notificationBuilder.setStyle(style);
                    }

                    notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

                    // The extras repeat the payload keys for MainActivity, with "src" set to 1 and
                    // the article id already decoded to an int.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("act", action); //action
                    intent.putExtra("src", 1); //source
                    intent.putExtra("msg", message); //message
                    intent.putExtra("ttl", title); //title
                    intent.putExtra("aid", articleIdDec); //article id
                    intent.putExtra("url", link); //link
                    intent.putExtra("at", artTitle); //article title
                    intent.putExtra("ai", artImg); //article image
                    // An existing MainActivity at the top receives the intent instead of a new
                    // instance being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Random request codes and notification ids keep each message as its own
                    // notification with its own extras, rather than replacing the previous one.
                    notificationBuilder.setContentIntent(AppUtils.createPendingIntent(this, (new Random()).nextInt(), intent, 0));
                    notificationManager.notify((new Random()).nextInt(), notificationBuilder.build());
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onNewToken(String s) {
    }

    /**
     * Registers the given token when notifications are wanted but not yet subscribed, deletes the
     * stored token when they are no longer wanted but still subscribed, and otherwise only updates
     * the two analytics properties. Wanted needs both the in-app switch and the system permission.
     */
    private static void applySubscription(Context context, String token) {
        boolean appEnabled = AppSettings.isNotificationsEnabled(context);
        boolean systemEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean wanted = appEnabled && systemEnabled;
        boolean subscribed = AppSettings.isPushSubscribed(context);
        AnalyticsTracker.setUserProperty("notification_sys_enabled", Boolean.toString(systemEnabled));
        AnalyticsTracker.setUserProperty("notification_app_enabled", Boolean.toString(appEnabled));
        if (wanted && !subscribed) {
            SubscriptionManager.registerToken(token, context);
        }
        if (!wanted && subscribed) {
            SubscriptionManager.deleteToken(AppSettings.getPushToken(context), context);
        }
    }

    /**
     * Does nothing until a token has been stored; the subscription work runs on a new plain
     * thread.
     */
    public static void syncSubscription(Context context) {
        String token = AppSettings.getPushToken(context);
        if (!TextUtils.isEmpty(token)) {
            new Thread(() -> applySubscription(context, token)).start();
        }
    }

    public static void requestToken(Context context) {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> onTokenReceived(context, task));
    }

    /**
     * A failed fetch changes nothing. An empty token keeps the stored one, but the subscription is
     * still synced against it.
     */
    private static void onTokenReceived(Context context, Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            String storedToken = AppSettings.getPushToken(context);
            if (!TextUtils.isEmpty(token)) {
                if (!TextUtils.isEmpty(storedToken) && !storedToken.equals(token)) {
                    // Token changed: cancel the old subscription server-side before switching.
                    SubscriptionManager.deleteToken(storedToken, context);
                    AppSettings.setPushSubscribed(false, context);
                }
                AppSettings.setPushToken(token, context);
            }
            syncSubscription(context);
        }
    }
}
