/*
 * Tests MyFirebaseMessagingService by handing it delivered messages through handleIntent, with
 * title and desc as data extras. Results are read from what Robolectric's NotificationManager
 * shadow holds. JUnit makes a new test object, and so a new service, for each test.
 */
package com.sytevel.MAHJONG222

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    /** Hands a pushed message to the service as the device does. */
    private fun push(from: String, title: String) = service.handleIntent(
        Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("from", from).putExtra("title", title).putExtra("desc", "$title details")
    )

    @Test
    fun topicMessagePostsANotificationThatOpensTheSplash() {
        // Only this topic posts a notification: another topic or a plain sender id gives nothing,
        // as the next test checks.
        push("/topics/101-IDR", "Bonus")
        val notification = notifications.single()
        assertEquals("MAHJONG222", notification.channelId)
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bonus details", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Bonus details", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashscreenActivity::class.java.name, opens.component?.className)
        // The open intent must carry exactly these two flags, so the splash starts in a fresh
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, opens.flags)

        push("/topics/101-IDR", "Second")
        // A second message adds a notification rather than replacing the first, so each must get
        // its own id or tag.
        assertEquals(2, notifications.size)
    }

    @Test
    fun messagesFromAnywhereElseAreIgnored() {
        push("/topics/202-USD", "Bonus")
        push("1234567890", "Direct")
        assertEquals(0, notifications.size)
    }

    @Test
    fun deletedMessagesAndSendErrorsAreReportedToSlack() {
        // Backend.site clears the records, so awaitSlack matches only this test's posts; the
        // error's message must appear in the send-error report.
        Backend.site()
        service.onDeletedMessages()
        Backend.awaitSlack("onDeletedMessages in MyFirebaseMessagingService")
        service.onSendError("message-1", IllegalStateException("rejected"))
        assertTrue("rejected" in Backend.awaitSlack("onSendError in MyFirebaseMessagingService"))
    }
}
