/*
 * Covers MyFirebaseInstanceService message handling and the PackageUtils helpers. The message test
 * builds a RemoteMessage from a bundle of notification keys and shows that a notification is
 * posted only after PreferenceStore's started flag is set to false. The helper test pins how
 * parseValue splits its input and how package lookup answers.
 */
package com.cylerel.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cylerel.videomaker.Activities.HomeActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingAndHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messagePostsNotificationOnlyWhenNotStarted() {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Hello");
        data.putString("gcm.n.body", "New effects");
        MyFirebaseInstanceService service = Robolectric.setupService(MyFirebaseInstanceService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before the started flag is cleared, the message posts nothing.
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        new PreferenceStore(app).setStarted(false);
        service.onMessageReceived(new RemoteMessage(data));
        // The notification is posted with id 1 on "channel-01". Its tap opens Home with "notify"
        // set to true.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New effects", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel-01", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("notify", false));
    }

    @Test
    public void packageHelpers() {
        // The result is the second "="-separated piece: "a=b=c" gives "b" and "a==c" gives an
        // empty string. Input with no second piece throws, including "a=", whose trailing empty
        // piece does not count.
        assertEquals("b", PackageUtils.parseValue("a=b=c"));
        assertEquals("", PackageUtils.parseValue("a==c"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> PackageUtils.parseValue("abc"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> PackageUtils.parseValue("a="));

        // Robolectric's package manager knows the app's own package but not the other one.
        assertTrue(PackageUtils.isPackageInstalled(app.getPackageName(), app));
        assertFalse(PackageUtils.isPackageInstalled("com.whatsapp", app));
    }
}
