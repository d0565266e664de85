package com.sysanor.stubs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric

/**
 * Stand-in for Firebase Cloud Messaging's delivery, which needs Google Play services: starts the
 * service that the app's manifest registers for MESSAGING_EVENT, as the host does, and hands it
 * new tokens and messages.
 */
class MessagingHost(private val context: Context) {
    private val service: FirebaseMessagingService by lazy {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        val name = context.packageManager.resolveService(event, 0)!!.serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create().get()
    }

    fun newToken(token: String) = service.onNewToken(token)

    fun deliver(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
}
