/*
 * Robolectric tests that call the static bridge methods as the engine does. They then check what
 * reaches the layers below: MobileProtect's user data, the Firebase Analytics and Crashlytics
 * instances' recorded fields, SharedPreferences, and an activity's private preferences. A test
 * that needs an activity builds its own gameactivity and hands it to the bridge's Initialize
 * before making any other call. Analytics state carries over between calls, so the test resets it
 * first.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;


import com.brisario.mobileprotect.MobileProtect;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvetor.myteam2k26v2.gameactivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import strings.StringDecoder;

/** vcmobileprotect, vcfirebase and vcfirebasemessagingservice, driven as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseBridgeTest {

    @Test
    public void mobileProtectUserIdIsDroppedBeforeInit() throws Exception {
        // Inited is forced to false by reflection, so a bridge init from earlier in the process
        // cannot hide the before-init case.
        Field inited = vcmobileprotect.class.getDeclaredField("Inited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        // The identifier is cleared first, so an empty result shows the early call was dropped and
        // is not left over.
        MobileProtect.setUserIdentifier("");
        vcmobileprotect.SetUserId("early");
        assertEquals("", MobileProtect.INSTANCE.getUserData().getUserIdentifier());

        // onCreate on the singleton marks the bridge as initialized, and only after that may
        // SetUserId pass the id through.
        vcmobileprotect.getInstance().onCreate(RuntimeEnvironment.getApplication());
        vcmobileprotect.SetUserId("player7");
        assertEquals("player7", MobileProtect.INSTANCE.getUserData().getUserIdentifier());
    }

    @Test
    public void analyticsTrackingAndDataCollectionPerUser() {
        gameactivity game = Robolectric.buildActivity(gameactivity.class).setup().get();
        vcfirebase.getInstance().Initialize(game);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(game);
        // Earlier calls may have recorded events, so the analytics data is cleared to keep the
        // indices below starting at zero.
        analytics.resetAnalyticsData();

        vcfirebase.SetUserId("alice");
        assertEquals("alice", analytics.userId);
        // -1 means no data-collection choice is saved for this user.
        assertEquals(-1, vcfirebase.IsDataCollectionDisabled());
        vcfirebase.SetUserProperty("level", "12");
        assertEquals("12", analytics.userProperties.get("level"));
        vcfirebase.TrackEvent("match_won", "3-1");
        assertEquals("match_won", analytics.eventNames.get(0));
        // The event's value is stored as a single string parameter under one key.
        assertEquals("3-1", analytics.eventParams.get(0).getString(StringDecoder.decode(5991)));
        vcfirebase.TrackCrashlyticsEvent("entered store");
        List<String> logged = FirebaseCrashlytics.getInstance().messages;
        // Crashlytics may hold messages from earlier, so only the last one is checked.
        assertEquals("entered store", logged.get(logged.size() - 1));

        // Passing 1 disables collection. Events tracked afterwards are dropped, so the event count
        // stays at one.
        vcfirebase.DisableDataCollection(1);
        assertEquals(1, vcfirebase.IsDataCollectionDisabled());
        assertFalse(analytics.analyticsCollectionEnabled);
        vcfirebase.TrackEvent("dropped", "x");
        assertEquals(1, analytics.eventNames.size());

        // The choice is saved under the user's key; another user starts with none and the
        // collection setting stays as it was until that user makes a choice.
        SharedPreferences saved = game.getSharedPreferences(StringDecoder.decode(5987), Context.MODE_PRIVATE);
        // The choice is stored under the key prefix plus the user id. The default of -1 would show
        // it is missing.
        assertEquals(1, saved.getInt(StringDecoder.decode(5989) + "alice", -1));
        vcfirebase.SetUserId("bob");
        // bob has no saved choice, so -1 is returned and collection stays off as alice left it.
        assertEquals(-1, vcfirebase.IsDataCollectionDisabled());
        assertFalse(analytics.analyticsCollectionEnabled);
        // Passing 0 turns collection back on and saves 0 under bob's key.
        vcfirebase.DisableDataCollection(0);
        assertTrue(analytics.analyticsCollectionEnabled);
        assertEquals(0, saved.getInt(StringDecoder.decode(5989) + "bob", -1));

        // The reset clears the user id and the events. With no user set, there is no saved choice
        // either.
        vcfirebase.ResetAnalyticsData();
        assertEquals(-1, vcfirebase.IsDataCollectionDisabled());
        assertNull(analytics.userId);
        assertTrue(analytics.eventNames.isEmpty());
    }

    /** A data message carrying the locker command, keyed by the code's own (hidden) keys. */
    private static Bundle lockerCommand(String code) {
        // The bundle holds five string entries. Only the last one varies, carrying the locker
        // code.
        Bundle data = new Bundle();
        data.putString(StringDecoder.decode(5412), "1");
        data.putString(StringDecoder.decode(5400), "1");
        data.putString(StringDecoder.decode(5401), StringDecoder.decode(5403));
        data.putString(StringDecoder.decode(5404), StringDecoder.decode(5406));
        data.putString(StringDecoder.decode(5405), code);
        return data;
    }

    @Test
    public void lockerCodeFromPushAndFromLaunchIntent() {
        gameactivity game = Robolectric.buildActivity(gameactivity.class).setup().get();
        vcfirebasemessagingservice.getInstance().Initialize(game);
        vcfirebasemessagingservice service =
                Robolectric.buildService(vcfirebasemessagingservice.class).create().get();
        String stored = StringDecoder.decode(5407);

        // A pushed data message stores its code in the game activity's private preferences.
        service.onMessageReceived(new RemoteMessage(lockerCommand("LOCK-1")));
        assertEquals("LOCK-1", game.getPreferences(Context.MODE_PRIVATE).getString(stored, null));

        // A tap on a notification starts the game with the same command in its extras.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), gameactivity.class)
                .putExtras(lockerCommand("LOCK-2"));
        // Here the command arrives as launch extras instead. Initialize on the new activity reads
        // them and stores LOCK-2 in that activity's preferences.
        gameactivity tapped = Robolectric.buildActivity(gameactivity.class, launch).setup().get();
        vcfirebasemessagingservice.getInstance().Initialize(tapped);
        assertEquals("LOCK-2", tapped.getPreferences(Context.MODE_PRIVATE).getString(stored, null));
    }
}
