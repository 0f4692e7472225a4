/*
 * Posts a local notification built from the broadcast's title, text and notifyId extras, but only
 * when AppActivity reports that the app is not in the foreground. On Android 8.0 and later it
 * first registers a high-importance channel and builds the notification on that channel; earlier
 * versions use the compat builder without a channel. Tapping the notification opens AppActivity
 * and dismisses the notification.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * BroadcastReceiver 就是一个无界面的监听器
 * <p>
 * 前台不显示
 */
public class LocalNtfReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("LocalNtfReceiver  onReceive 111");
        // A broadcast that arrives while the app is in the foreground is dropped, not shown later.
        if (AppActivity.isRunningForeground(context)) {
            return;
        }
        System.out.println("LocalNtfReceiver  onReceive 111");
        //标题
        String title = intent.getStringExtra("title");
        //正文
        String text = intent.getStringExtra("text");
        // ID
        int notifyId = intent.getIntExtra("notifyId", 0);
        // 使用兼容版本
        NotificationCompat.Builder builder = null;
        // 图标
        String notification_icon = "notification_icon";

        // Looks up the drawable named notification_icon in this package; getIdentifier returns 0
        // if no such drawable exists.
        int smallIcon = context.getResources().getIdentifier(notification_icon, "drawable", context.getPackageName());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //点击的意图ACTION是跳转到Intent
        Intent resultIntent = new Intent(context, AppActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses the same
        // PendingIntent to AppActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;

        System.out.println("LocalNtfReceiver  onReceive SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            System.out.println("LocalNtfReceiver  onReceive SDK_INT >= 26");
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists does not reset its settings. Running this
            // on every broadcast therefore does no harm, but later changes to the lights or
            // vibration here will not reach devices that already have the channel.
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", "Notice", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(notificationChannel);

            Notification.Builder ntfSDK26Builder = new Notification.Builder(context, "my_channel_01");
            ntfSDK26Builder.setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());
            notification = ntfSDK26Builder.build();
        } else {
            System.out.println("LocalNtfReceiver  onReceive SDK_INT >= 23");
            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    // 一旦点击，移除
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    // 非常驻
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());

            notification = builder.build();
        }
        if (null != notification) {
            System.out.println("LocalNtfReceiver  onReceive：notifyId=" + notifyId);
            // A missing notifyId extra defaults to 0. Posting with an id that is already shown
            // replaces that notification instead of adding another one.
            manager.notify(notifyId, notification);
        }

    }
}
