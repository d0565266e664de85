/*
 * Robolectric tests of the app's Firebase messaging service and of notification taps.
 * MessagingHost delivers data messages whose keys become a notification, with an id, title, text,
 * a large icon read from imageUrl, and a tap intent carrying the "sysanor" payload. A message with
 * shouldDismiss cancels one notification, or all of them. One id is held back while the app is in
 * the foreground. A tap stores the payload, which the page receives once through
 * requestNotificationPayload.
 */
package com.sysanor.base

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.sysanor.app
import com.sysanor.lastMessageToPage
import com.sysanor.launchSysanor
import com.sysanor.sendFromPage
import com.sysanor.stubs.MessagingHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each deliver call hands the app's service one data message built from the given pairs.
     */
    private val messaging = MessagingHost(app)

    @Test
    fun messageShowsANotificationThatOpensSysanorActivityWithThePayload() {
        val image = File.createTempFile("icon", ".png").apply { deleteOnExit() }
        // A real 80×60 PNG on disk; its file URI as imageUrl lets the service load a large icon.
        ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", image)

        messaging.deliver(
            "notificationId" to "7", "trayTitle" to "New course", "messageBody" to "Start it today",
            "imageUrl" to image.toURI().toString(), "sysanor" to """{"courseId":3}"""
        )

        // The string notificationId "7" becomes the notification id 7.
        val notification = shadowOf(notifications).getNotification(7)!!
        assertEquals("New course", shadowOf(notification).contentTitle)
        assertEquals("Start it today", shadowOf(notification).contentText)
        assertNotNull(notification.getLargeIcon())
        assertNotNull(notifications.getNotificationChannel(notification.channelId))
        // The content intent's saved intent targets SysanorActivity with NOTIFICATION_ACTION and
        // carries the "sysanor" JSON unchanged.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SysanorActivity::class.java.name, tap.component!!.className)
        assertEquals(FCMReceiver.NOTIFICATION_ACTION, tap.action)
        assertEquals("""{"courseId":3}""", tap.getStringExtra(FCMReceiver.SYSANOR_CUSTOM_KEY))

        // By default Robolectric's BitmapFactory decodes any bytes into a bitmap; turning that off
        // makes the text file fail, so the notification is posted with no large icon.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val text = File.createTempFile("icon", ".txt").apply { deleteOnExit(); writeText("not an image") }
        messaging.deliver("notificationId" to "8", "trayTitle" to "Plain", "imageUrl" to text.toURI().toString())
        assertNull(shadowOf(notifications).getNotification(8)!!.getLargeIcon())
    }

    @Test
    fun shouldDismissCancelsTheGivenNotificationOrAll() {
        messaging.deliver("notificationId" to "1", "trayTitle" to "a")
        messaging.deliver("notificationId" to "2", "trayTitle" to "b")
        messaging.deliver("notificationId" to "3", "trayTitle" to "c")

        // "TRUE" is accepted in any case; with an id, only notification 1 is cancelled, and 2 and
        // 3 stay.
        messaging.deliver("notificationId" to "1", "shouldDismiss" to "TRUE")
        assertEquals(listOf(2, 3), shadowOf(notifications).activeNotifications.map { it.id }.sorted())

        // Without an id, every notification is cancelled.
        messaging.deliver("shouldDismiss" to "true")
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun remainingActivityNotificationIsHeldBackOnlyInTheForeground() {
        // Robolectric does not start content providers by itself, so the androidx.startup provider
        // is set up before the launch.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.sysanor.sysanor.androidx-startup")
        val remaining = arrayOf("notificationId" to "746197236", "trayTitle" to "Keep going")
        val activity = launchSysanor("acme")
        messaging.deliver(*remaining)
        // With the activity resumed, this id is not posted.
        assertNull(shadowOf(notifications).getNotification(746197236))

        activity.pause().stop()
        // The process lifecycle reports a stop only after a short delay, so the looper is advanced
        // a second before the next message, which is then posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        messaging.deliver(*remaining)
        assertNotNull(shadowOf(notifications).getNotification(746197236))
    }

    @Test
    fun newTokenIsStored() {
        messaging.newToken("token-1")
        assertEquals("token-1", DataStore.getFcmRegistrationId(app))
    }

    @Test
    fun notificationTapStoresThePayloadThatThePageGetsOnce() {
        val tap = Intent(app, SysanorActivity::class.java)
            .setAction(FCMReceiver.NOTIFICATION_ACTION)
            .putExtra(FCMReceiver.SYSANOR_CUSTOM_KEY, """{"courseId":3}""")

        launchSysanor(intent = Intent(tap))
        // Without a saved tenant, the tap's payload is not stored.
        assertNull(DataStore.getPushNotificationPayload(app))

        val activity = launchSysanor("acme", Intent(tap)).get()
        activity.sendFromPage("requestNotificationPayload")
        assertEquals("notificationPayload", activity.lastMessageToPage().getString("action"))
        assertEquals(3, activity.lastMessageToPage().getJSONObject("data").getInt("courseId"))
        activity.sendFromPage("requestNotificationPayload")
        // The second request gets an empty data object, so the payload is handed to the page only
        // once.
        assertEquals(0, activity.lastMessageToPage().getJSONObject("data").length())
    }
}
