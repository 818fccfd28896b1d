/*
 * Robolectric tests for the local alert schedule and the remote-notification set-up, both driven
 * through vcfirebasemessagingservice's static methods. The bridge singleton is first handed a
 * started gameactivity. Then the content provider the library needs is created by hand, and the
 * test reads back WorkManager's unique-work records, the notification channel and the last
 * permission request. The order matters: Initialize, then the provider, then the bridge call.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ixvetor.myteam2k26v2.aapt.R;
import com.ixvetor.myteam2k26v2.gameactivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import strings.StringDecoder;

/** vcfirebasemessagingservice's alert schedule and remote-notification set-up, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class MessagingBridgeTest {

    /**
     * Builds a fully set-up activity and hands it to the bridge. The static calls that follow use
     * that bridge state.
     */
    private static gameactivity startGame() {
        gameactivity game = Robolectric.buildActivity(gameactivity.class).setup().get();
        vcfirebasemessagingservice.getInstance().Initialize(game);
        return game;
    }

    @Test
    public void localAlertIsOneUniquePeriodicWork() throws Exception {
        gameactivity game = startGame();
        // The host creates the manifest's providers before the app; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixvetor.myteam2k26v2.androidx-startup");
        String tag = StringDecoder.decode(5397);

        // Two calls are made for the same unique work: a 60 s alert, then a 3600 s one that
        // replaces it.
        vcfirebasemessagingservice.SetLocalAlertNotification("Match", "Your team waits", 60);
        vcfirebasemessagingservice.SetLocalAlertNotification("Match", "Kick-off", 3600);

        // REPLACE keeps one live schedule; a repeat shorter than 15 min is raised to 15 min,
        // while the first run keeps the asked delay.
        List<WorkInfo> infos = WorkManager.getInstance(game).getWorkInfosForUniqueWork(tag).get(10, TimeUnit.SECONDS);
        // Replaced work may still be listed as finished. Any second unfinished entry fails the
        // null check.
        WorkInfo live = null;
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) {
                assertEquals(null, live);
                live = info;
            }
        }
        assertNotNull(live);
        assertEquals(WorkInfo.State.ENQUEUED, live.getState());
        assertTrue(live.getTags().contains(tag));
        // 3600 s is one hour, used both as the repeat interval and as the first delay.
        assertEquals(TimeUnit.HOURS.toMillis(1), live.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.HOURS.toMillis(1), live.getInitialDelayMillis());
        // The schedule is expected to run only when the battery is not low.
        assertTrue(live.getConstraints().requiresBatteryNotLow());

        // A 60 s request raises the repeat to the 15-minute minimum, while the first delay stays
        // at 60 s.
        vcfirebasemessagingservice.SetLocalAlertNotification("Match", "Soon", 60);
        infos = WorkManager.getInstance(game).getWorkInfosForUniqueWork(tag).get(10, TimeUnit.SECONDS);
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) {
                assertEquals(TimeUnit.MINUTES.toMillis(15), info.getPeriodicityInfo().getRepeatIntervalMillis());
                assertEquals(TimeUnit.SECONDS.toMillis(60), info.getInitialDelayMillis());
            }
        }
    }

    @Test
    public void remoteNotificationSetUp() {
        gameactivity game = startGame();
        // The host creates the manifest's providers before the app; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixvetor.myteam2k26v2.firebaseinitprovider");

        // This enables auto-init, creates the default channel and asks for the notification
        // permission.
        vcfirebasemessagingservice.InitRemoteNotification();

        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        NotificationManager notifications = game.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(game.getString(R.string.default_notification_channel_id)));
        // The requested permission is checked against the first entry of the last request.
        assertEquals(StringDecoder.decode(5396), Shadows.shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }
}
