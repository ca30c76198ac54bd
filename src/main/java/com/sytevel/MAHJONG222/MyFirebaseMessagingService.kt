/*
 * Turns Firebase Cloud Messaging data messages into system notifications that reopen
 * SplashscreenActivity, and reports delivery problems through Slack.log. onMessageReceived accepts
 * only messages from the topic built from WEB_ID and CURRENCY in Config.env, reads title and desc
 * from the data payload and posts a high-priority notification on a channel named after the app.
 * Exceptions while building or posting are caught and reported instead of ending the service.
 */
package com.sytevel.MAHJONG222

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // With WEB_ID "web1" and CURRENCY "usd", only messages from "/topics/web1-usd" pass;
        // direct messages and other topics are dropped silently.
        if (remoteMessage.from != "/topics/${Config.env["WEB_ID"]}-${Config.env["CURRENCY"]}") {
            return
        }
        try {
            // A missing key gives null, and the notification is then shown without that text.
            val title = remoteMessage.data["title"]
            val desc = remoteMessage.data["desc"]
            val intent = Intent(this@MyFirebaseMessagingService, SplashscreenActivity::class.java)
            // NEW_TASK lets the activity start from a service context, and CLEAR_TASK drops any
            // existing task so the app restarts from the splash screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent; FLAG_IMMUTABLE is needed for PendingIntents when targeting Android 12
            // and later.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Channels exist only from API 26; creating a channel that already exists does not
            // reset the user's settings for it, so repeating this on each message keeps them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(
                    getString(R.string.app_name),
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
            // The channel id must match the one created above, both being the app_name string; the
            // vibration pattern waits 0 ms, vibrates 200 ms, pauses 100 ms and vibrates 200 ms.
            val notificationBuilder = NotificationCompat.Builder(
                this, getString(R.string.app_name)
            )
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(desc).setStyle(NotificationCompat.BigTextStyle().bigText(desc))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setVibrate(longArrayOf(0, 200, 100, 200))
                .setAutoCancel(true)
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Hashing a random UUID gives an Int id, so each notification almost always gets a new
            // id and does not replace an earlier one.
            val newNotificationId = UUID.randomUUID().hashCode()
            notificationManager.notify(newNotificationId, notificationBuilder.build())
        } catch (e: Exception) {
            Slack.log(
                "*File*\nonMessageReceived in MyFirebaseMessagingService\n" +
                        "*Message*\n$e\n" +
                        "*Web Id*\n${Config.env["WEB_ID"]}\n" +
                        "*Currency*\n${Config.env["CURRENCY"]}"
            )
        }
    }

    /**
     * FCM calls this when pending messages were deleted before delivery; the event is only
     * reported.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Slack.log(
            "*File*\nonDeletedMessages in MyFirebaseMessagingService\n" +
                    "*Message*\nDevice not registered\n" +
                    "*Web Id*\n${Config.env["WEB_ID"]}\n" +
                    "*Currency*\n${Config.env["CURRENCY"]}"
        )
    }

    /**
     * Called when an upstream message fails to send; the exception is reported together with the
     * web id and currency.
     */
    override fun onSendError(messageId: String, exception: Exception) {
        super.onSendError(messageId, exception)
        Slack.log(
            "*File*\nonSendError in MyFirebaseMessagingService\n" +
                    "*Message*\nInvalid server key: $exception\n" +
                    "*Web Id*\n${Config.env["WEB_ID"]}\n" +
                    "*Currency*\n${Config.env["CURRENCY"]}"
        )
    }
}
