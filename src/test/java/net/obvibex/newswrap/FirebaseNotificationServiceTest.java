/*
 * Checks that a data message delivered to the notification service posts one notification whose
 * tap intent starts MainActivity and leads to a Custom Tab on the article, and that a repeated
 * title or a message without data posts nothing. A message is an intent with the messaging action
 * whose extras become its data. Notifications are read back from the shadow of the
 * NotificationManager.
 */
package net.obvibex.newswrap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import net.obvibex.newswrap.Service.FirebaseNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class FirebaseNotificationServiceTest extends NewsWrapTest {

    private static final String URL = "http://localhost/article";

    @Test
    public void dataMessagePostsANotificationThatOpensItsArticle() {
        deliver(message("Headline"));

        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        // The saved intent is the one that tapping the notification would start.
        Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The article must open both when the activity is created with the intent and when a
        // running activity receives it again through newIntent, so each path has its own check of
        // the next started activity.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertCustomTabOpened(URL);
        activity.newIntent(opened);
        assertCustomTabOpened(URL);
    }

    @Test
    public void sameTitleAgainOrAMessageWithoutDataPostsNone() {
        deliver(message("Headline"));
        deliver(message("Headline"));
        // With no extras the intent's bundle is null, which gives a message with empty data.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT"));

        assertEquals(1, notifications().size());
    }

    private static Intent message(String title) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("t", title).putExtra("u", URL).putExtra("ui", "http://localhost/image.jpg");
    }

    private static void deliver(Intent message) {
        // startCommand calls onStartCommand, which hands a messaging intent to onMessageReceived
        // and then stops the service.
        Robolectric.buildService(FirebaseNotificationService.class, message).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }
}
