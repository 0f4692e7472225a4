/*
 * Checks the local notification receiver. It delivers broadcasts carrying a title, a text and an
 * optional notifyId while the app's process is reported as cached, then reads the posted
 * notifications, their channel, icon and tap target back through Robolectric's notification
 * shadow. The second case keeps the default process list, where AppActivity.isRunningForeground is
 * true, and expects nothing to be posted, so whether a notification is posted turns on that
 * foreground check.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.elbenia.bloodlinegame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNtfReceiverTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = application.getSystemService(NotificationManager.class);

    /** Delivers the broadcast to the receiver that the manifest registers, as Android would. */
    private void deliver(Intent intent) throws Exception {
        ComponentName receiver = new ComponentName(application, LocalNtfReceiver.class);
        // Takes the class name from the manifest entry, so a receiver missing from the manifest
        // fails here instead of being called directly.
        String name = application.getPackageManager().getReceiverInfo(receiver, 0).name;
        ((LocalNtfReceiver) Class.forName(name).getDeclaredConstructor().newInstance())
                .onReceive(application, intent.setComponent(receiver));
    }

    private static Intent notice(String title, String text) {
        return new Intent().putExtra("title", title).putExtra("text", text);
    }

    private void moveToBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                application.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the process list, so isRunningForeground finds the package at IMPORTANCE_CACHED
        // and returns false.
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void backgroundBroadcastPostsNotificationThatOpensTheGame() throws Exception {
        moveToBackground();
        deliver(notice("Energy full", "Come back and fight").putExtra("notifyId", 7));
        deliver(notice("Raid", "Boss is here").putExtra("notifyId", 8));
        // Has no notifyId, so it is posted under id 0, as checked below.
        deliver(notice("Daily", "Reward waits"));

        // The ids 7, 8 and 0 are all different, so all three notifications stay posted.
        assertEquals(3, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and fight", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Boss is here", shadowOf(manager).getNotification(8).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Reward waits", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        int icon = application.getResources().getIdentifier("notification_icon", "drawable", application.getPackageName());
        // The icon is looked up by name, which confirms a drawable exists under that name.
        assertEquals(R.drawable.notification_icon, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        NotificationChannel channel = manager.getNotificationChannel("my_channel_01");
        assertEquals("my_channel_01", notification.getChannelId());
        assertEquals("Notice", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // The content intent's saved intent names AppActivity, so tapping the notification opens
        // the game.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void foregroundBroadcastPostsNothing() throws Exception {
        // Without moveToBackground, Robolectric reports this process in the foreground.
        assertTrue(AppActivity.isRunningForeground(application));
        deliver(notice("Energy full", "Come back and fight").putExtra("notifyId", 7));
        assertEquals(0, shadowOf(manager).size());
    }
}
