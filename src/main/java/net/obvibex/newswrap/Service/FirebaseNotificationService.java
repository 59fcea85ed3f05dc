/*
 * Turns incoming Firebase data messages into custom notifications. The title comes from "t", the
 * link from "u" and the image URL from "ui". A message is dropped when its title equals the last
 * title stored under "lastNotification" in "AppPreferences". The notification has collapsed and
 * expanded layouts, and tapping it opens MainActivity with the link as the "newsURL" extra. It is
 * posted first with a placeholder image, and Glide then loads the remote image into the expanded
 * layout and re-posts it.
 */
package net.obvibex.newswrap.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.obvibex.newswrap.MainActivity;
import net.obvibex.newswrap.R;

public class FirebaseNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Only messages with a data payload are handled, so one with an empty data map does
        // nothing.
        if (remoteMessage.getData().size() > 0) {

            String Title = remoteMessage.getData().get("t");
            String NewsURL = remoteMessage.getData().get("u");
            String ImageURL = remoteMessage.getData().get("ui");

            SharedPreferences sharedPref = getSharedPreferences("AppPreferences", MODE_PRIVATE);

            // Compares only with the single most recent title. A sequence of titles A, B, A
            // therefore shows all three, while A, A shows only the first.
            if (sharedPref.contains("lastNotification")) {
                String lastTitle = sharedPref.getString("lastNotification", null);
                if (!lastTitle.equals(Title)) {
                    sharedPref.edit().putString("lastNotification", Title).apply();
                    sendNotification(Title, NewsURL, ImageURL);
                }
            } else {
                // No title stored yet, so the first message is saved and shown unconditionally.
                sharedPref.edit().putString("lastNotification", Title).apply();
                sendNotification(Title, NewsURL, ImageURL);
            }
        }
    }

    private void sendNotification(String title, String newsURL, String imageURL) {

        String channelId = getString(R.string.default_notification_channel_id);
        // The cast keeps the low 32 bits of the millisecond clock. The value serves as both the
        // notification id and the PendingIntent request code, so notifications from different
        // milliseconds neither replace each other nor share an intent.
        int notificationId = (int) System.currentTimeMillis();

        RemoteViews expandedView = new RemoteViews(getPackageName(),
                R.layout.expanded_notification_layout);
        expandedView.setTextViewText(R.id.notificationText, title);
        // The placeholder drawable stays until Glide delivers the downloaded image.
        expandedView.setImageViewResource(R.id.notificationImage, R.drawable.notification_image_expanded_view);
        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.collapsed_notification_layout);
        collapsedView.setTextViewText(R.id.notificationText, title);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("newsURL", newsURL);
        // If MainActivity is already on top of its task it is reused and receives this intent
        // instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setVibrate(new long[]{1000, 1000})
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating one with an id that already exists keeps the
        // user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Headlines",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = notificationBuilder.build();
        // Posting before the image loads shows the text at once. NotificationTarget then needs
        // this notification and id to update the same entry when the bitmap arrives.
        notificationManager.notify(notificationId, notification);

        NotificationTarget notificationTarget = new NotificationTarget(getApplicationContext(),
                R.id.notificationImage, expandedView, notification, notificationId);

        // The image is rounded with a 16-pixel corner radius and set only in the expanded layout,
        // so the collapsed view stays text-only.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageURL)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(16)))
                .into(notificationTarget);
    }

}
