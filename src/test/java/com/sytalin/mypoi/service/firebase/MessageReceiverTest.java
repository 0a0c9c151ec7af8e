/*
 * Tests push-message handling. MessageReceiver must post a notification only when MessageFilter
 * passes and the message carries a notification part. filterRules calls MessageFilter directly
 * with data maps, covering language include and exclude lists and the premium flag against the
 * app's ads-free state. The data helper builds those maps from alternating keys and values in
 * insertion order.
 */
package com.sytalin.mypoi.service.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.ui.map.MapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    @Test
    public void shownOnlyWhenFilterPassesWithNotification() {
        // The language rules below are written against "en", so the default locale is set first.
        Locale.setDefault(Locale.ENGLISH);
        MessageReceiver receiver = Robolectric.buildService(MessageReceiver.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first message is blocked by its excluded language despite having a notification; the
        // second passes the filter but has no notification part. Neither posts anything.
        receiver.onMessageReceived(new RemoteMessage(data("exclude_language", "en"), new RemoteMessage.Notification("T", "B")));
        receiver.onMessageReceived(new RemoteMessage(data("only_language", "en"), null));
        assertEquals(0, shadowOf(manager).size());

        // Passing filter plus notification part: its title and body become the notification's
        // extras, and tapping it opens MapsActivity.
        receiver.onMessageReceived(new RemoteMessage(data("only_language", "en"), new RemoteMessage.Notification("Title", "Body")));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MapsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        InstanceIdService idService = Robolectric.buildService(InstanceIdService.class).create().get();
        // Only checks that a token is available after the refresh callback runs.
        idService.onTokenRefresh();
        assertNotNull(FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void filterRules() {
        Locale.setDefault(Locale.ENGLISH);
        // No rules at all means the message is shown.
        assertTrue(show(Collections.emptyMap()));
        // Lists are separated by "; ", and a match anywhere in the list decides, as with "fr; en".
        assertFalse(show(data("exclude_language", "en; de")));
        assertFalse(show(data("exclude_language", "fr; en")));     // each listed value counts
        assertTrue(show(data("only_language", "en; de")));
        assertTrue(show(data("only_language", "sk; en")));
        // An only list that lacks the device language hides the message.
        assertFalse(show(data("only_language", "sk; fr")));
        assertFalse(show(data("only_language", "en", "exclude_language", "en")));  // a block wins over a show
        // The same keys in the reverse insertion order give the same result, so the order in which
        // rules appear does not matter.
        assertFalse(show(data("exclude_language", "en", "only_language", "en")));
        // An exclusion that misses the language plus an inclusion that hits it lets the message
        // through.
        assertTrue(show(data("exclude_language", "de", "only_language", "en")));

        // premium against ads-free: no MapsActivity (an exception) counts as ads-free
        PoiApplication.setMapsActivity(null);
        // The premium rule matches when its value equals the ads-free state: true is shown while
        // treated as ads-free, false is not.
        ProductUtils.setAdsFree(false);
        assertTrue(show(data("premium", "true")));
        assertFalse(show(data("premium", "false")));
        TestApp.startMaps(null);                                    // billing up, nothing owned
        assertFalse(show(data("premium", "true")));
        // A failing premium rule hides the message even though the language rule passes.
        assertFalse(show(data("only_language", "en", "premium", "true")));
        assertTrue(show(data("premium", "false")));
        // Ownership makes the app ads-free again, so premium true is shown; the flag is reset
        // right after.
        PoiApplication.setOwn(true);
        assertTrue(show(data("premium", "true")));
        PoiApplication.setOwn(false);
    }

    private static boolean show(Map<String, String> data) {
        return MessageFilter.filter(new RemoteMessage(data, null));
    }

    /**
     * Expects pairs: an odd-length argument list throws at i + 1. LinkedHashMap keeps insertion
     * order, which the reversed-order checks rely on.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
