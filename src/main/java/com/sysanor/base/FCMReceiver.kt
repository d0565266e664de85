/*
 * Receives Firebase Cloud Messaging data messages and either posts a tray notification or cancels
 * existing ones. Each message goes from onMessageReceived to handleTrayNotification. That step
 * either cancels by the payload's notificationId, or all notifications when no id is sent, or
 * displays one. To display, it parses the id, checks it against the foreground state, downloads an
 * optional large icon, and builds a notification with a tap intent to SysanorActivity. A
 * process-wide lifecycle observer, added in onCreate and removed in onDestroy, keeps
 * isAppInForeground current.
 */
package com.sysanor.base

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysanor.sysanor.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * A wrapper class that extends Firebase's [FirebaseMessagingService] class to receive FCM Push Notifications.
 */
class FCMReceiver : FirebaseMessagingService(), LifecycleObserver {
    companion object {
        const val SYSANOR_CUSTOM_KEY = "sysanor"
        const val NOTIFICATION_ACTION = "com.sysanor.sysanor.HANDLE_NOTIFICATION"

        private const val LOG_TAG = "FCMReceiver"
        /**
         * The only channel used on Android O and later for the notifications posted here.
         */
        private const val NOTIFICATION_DEFAULT_CHANNEL_ID =
            "SYSANOR_DEFAULT_PUSH_NOTIFICATION_CHANNEL"

        /**
         * Notification id that is suppressed while the app is in the foreground; see
         * shouldDisplayNotification.
         */
        private const val REMAINING_ACTIVITY_NOTIFICATION_ID = 746197236

        private const val NOTIFICATION_ID_KEY = "notificationId"
        private const val SHOULD_DISMISS_KEY = "shouldDismiss"
        private const val TRAY_TITLE_KEY = "trayTitle"
        private const val MESSAGE_BODY_KEY = "messageBody"
        private const val IMAGE_URL = "imageUrl"
    }

    private var isAppInForeground: Boolean = false

    /**
     * Tracks the whole process rather than one activity: onStart fires when the first activity
     * becomes visible and onStop shortly after the last one stops.
     */
    private val lifecycleObserver: LifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            isAppInForeground = true
        }

        override fun onStop(owner: LifecycleOwner) {
            isAppInForeground = false
        }
    }

    override fun onCreate() {
        super.onCreate()
        // addObserver replays events up to the current state, so if the app is already visible
        // onStart runs at once and isAppInForeground starts out correct.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }

    override fun onNewToken(token: String) {
        Log.i(LOG_TAG, "Firebase push token received")
        DataStore.setFcmRegistrationId(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // An empty data map is only logged and still passes on; every lookup then yields null, so
        // no id is found and nothing is displayed.
        if (remoteMessage.data.isEmpty()) {
            Log.d(LOG_TAG, "Message data payload is empty, ignoring.")
        }
        handleTrayNotification(this, remoteMessage)
    }

    private fun handleTrayNotification(ctx: Context, remoteMessage: RemoteMessage) {
        // toBoolean is true only for "true" in any letter case; a missing or other value leads to
        // display.
        if (remoteMessage.data[SHOULD_DISMISS_KEY].toBoolean()) {
            cancelNotifications(ctx, remoteMessage)
        } else {
            displayNotification(ctx, remoteMessage)
        }
    }

    private fun displayNotification(ctx: Context, remoteMessage: RemoteMessage) {
        val notificationId = getNotificationId(remoteMessage)
        if (shouldDisplayNotification(notificationId)) {
            // onMessageReceived runs off the main thread, which allows the blocking download here,
            // but a slow download delays the notification.
            val icon = getLargeIcon(ctx, remoteMessage.data[IMAGE_URL])
            val notification = buildTrayNotification(ctx, remoteMessage, icon)
            if (notification == null) {
                Log.e(LOG_TAG, "Unable to build notification for display - id: $notificationId")
                return
            }
            // The id cannot be null here, because shouldDisplayNotification returns false for a
            // null id.
            sendNotification(ctx, notificationId!!, notification)
        }
    }


    private fun shouldDisplayNotification(notificationId: Int?): Boolean {
        if (notificationId == null) {
            return false
        }
        val isRemainingActivityNotification = notificationId == REMAINING_ACTIVITY_NOTIFICATION_ID
        // Only REMAINING_ACTIVITY_NOTIFICATION_ID while the app is visible is suppressed; e.g. id
        // 5 in the foreground shows, and the reserved id shows once the app is in the background.
        return !isAppInForeground || !isRemainingActivityNotification
    }

    private fun getLargeIcon(ctx: Context, url: String?): Bitmap? {
        // No URL means no large icon; the notification is still built.
        if (url.isNullOrEmpty()) {
            return null
        }
        return try {
            // Malformed URLs and network failures raise IOException subclasses, caught below, and
            // give no icon.
            val stream: InputStream = URL(url).openConnection().getInputStream()
            // Content that is not a decodable image gives no icon.
            val rawBitmap = BitmapFactory.decodeStream(stream) ?: return null
            val croppedBitmap = cropImageSquare(rawBitmap)
            val sizeDp = 64
            // Example: at density 2.0 the 64 dp icon becomes 128 x 128 px, scaled with filtering.
            val sizePx = Math.round(sizeDp * ctx.resources.displayMetrics.density)
            Bitmap.createScaledBitmap(croppedBitmap, sizePx, sizePx, true)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to load image from URL: $url", e)
            null
        }
    }

    private fun cropImageSquare(source: Bitmap): Bitmap {
        // Takes the centred square of side min(width, height); e.g. 300x200 gives minDim 200, an x
        // offset of 50 and a y offset of 0.
        val minDim = Math.min(source.width, source.height)
        return Bitmap.createBitmap(
            source,
            (source.width - minDim) / 2,
            (source.height - minDim) / 2,
            minDim,
            minDim
        )
    }

    private fun sendNotification(ctx: Context, notificationId: Int, note: Notification?) {
        val manager = ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(notificationId, note)
    }

    private fun buildTrayNotification(
        ctx: Context,
        remoteMessage: RemoteMessage,
        largeIcon: Bitmap?
    ): Notification? {
        val contentIntent = buildPendingIntent(ctx, remoteMessage)

        val title = remoteMessage.data[TRAY_TITLE_KEY]
        val body = remoteMessage.data[MESSAGE_BODY_KEY]

        // Auto-cancel removes the notification on tap, setOnlyAlertOnce keeps updates to the same
        // id from alerting again, and BigTextStyle shows the full body when expanded; a missing
        // title or body key leaves that field empty.
        val builder: NotificationCompat.Builder =
            createNotificationBuilder(ctx)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(ContextCompat.getColor(ctx, R.color.pushNotificationBackground))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        body
                    )
                )

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }
        return builder.build()
    }

    private fun buildPendingIntent(ctx: Context, remoteMessage: RemoteMessage): PendingIntent {
        val intent: Intent = buildIntent(ctx, remoteMessage)
        // The request code is the notification id, or 0 when absent, so each id gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT makes a later message with the same id replace the
        // extras.
        return PendingIntent.getActivity(
            ctx,
            getNotificationIdOrDefault(remoteMessage),
            intent,
            PendingIntentCompat.flagImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    /**
     * Builds the intent that opens [SysanorActivity] when the notification is tapped,
     * carrying the Sysanor payload when the message has one.
     */
    private fun buildIntent(ctx: Context, remoteMessage: RemoteMessage): Intent {
        val intent = Intent(ctx, SysanorActivity::class.java)
        val sysanorPayload = remoteMessage.data[SYSANOR_CUSTOM_KEY]
        if (!sysanorPayload.isNullOrEmpty()) {
            intent.action = NOTIFICATION_ACTION
            intent.putExtra(SYSANOR_CUSTOM_KEY, sysanorPayload)
        }
        return intent
    }

    @Suppress("DEPRECATION")
    private fun createNotificationChannel(context: Context): String {
        val manager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Remove the previously stored channel in favour of the default one
        val oldChannelId: String? = DataStore.getChannelId(context)
        if (oldChannelId != null) {
            manager.deleteNotificationChannel(oldChannelId)
            DataStore.removeChannelId(context)
        }

        val channelName = context.getString(R.string.notifications_channel_name)
        val channelDescription = context.getString(R.string.notifications_channel_description)
        val newChannel = NotificationChannel(
            NOTIFICATION_DEFAULT_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        newChannel.description = channelDescription
        // Uri.EMPTY with no attributes, together with disabled lights and vibration, makes the
        // channel silent.
        newChannel.setSound(Uri.EMPTY, null)
        newChannel.enableLights(false)
        newChannel.enableVibration(false)

        manager.createNotificationChannel(newChannel)
        return NOTIFICATION_DEFAULT_CHANNEL_ID
    }

    @Suppress("DEPRECATION")
    private fun createNotificationBuilder(context: Context): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder
        // Channels exist only from API 26; older versions take the priority from the builder
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = createNotificationChannel(context)
            builder = NotificationCompat.Builder(context, channelId)
        } else {
            builder = NotificationCompat.Builder(context).setPriority(
                NotificationCompat.PRIORITY_DEFAULT
            )
        }
        return builder
    }

    /** Cancels all Sysanor notifications. */
    private fun cancelNotifications(ctx: Context) {
        val manager =
            ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
    }

    private fun cancelNotifications(ctx: Context, remoteMessage: RemoteMessage) {
        val notificationId = getNotificationId(remoteMessage)
        // A dismiss message without a notificationId clears everything; with one, only that id is
        // cancelled.
        if (notificationId != null) {
            cancelNotifications(ctx, notificationId)
        } else {
            cancelNotifications(ctx)
        }
    }

    /** Cancels the Android status bar notification given an ID. */
    private fun cancelNotifications(ctx: Context, id: Int) {
        val manager =
            ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(id)
    }

    private fun getNotificationId(remoteMessage: RemoteMessage): Int? {
        // A missing key gives null; a value that is not a decimal int makes Integer.parseInt throw
        // NumberFormatException, which is not caught on this path.
        return remoteMessage.data[NOTIFICATION_ID_KEY]?.let { Integer.parseInt(it) }
    }

    private fun getNotificationIdOrDefault(remoteMessage: RemoteMessage): Int {
        return getNotificationId(remoteMessage) ?: 0
    }
}
