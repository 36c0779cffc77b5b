/*
 * Posts high-importance notifications into five fixed channels and opens MainActivity when one is
 * tapped. Each public create function pairs one channel id with a display name and passes both to
 * createChannel. Each show function calls its own create function and then showNotification with
 * the same id, so the channel exists before anything is posted to it. showNotification builds the
 * tap intent and the notification, and takes a fresh id from the shared counter for every post.
 */
package com.calriza.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * MainActivityTest expects exactly these five ids among the notification channels once
 * MainActivity has started.
 */
private const val TASK_CHANNEL = "task_alerts_v6"
private const val ADMIN_CHANNEL = "admin_alerts_v6"
private const val USER_GENERAL_CHANNEL = "user_general_alerts_v6"
private const val USER_MESSAGE_REPLY_CHANNEL = "user_message_reply_alerts_v1"
private const val USER_ACCEPTANCE_CHANNEL = "user_acceptance_alerts_v6"

// Each message gets its own notification id, so a new one never replaces an earlier one.
private val nextNotificationId = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

/**
 * Below Android O there are no channels, so the call does nothing. From O on, registering an id
 * that already exists does not add a second channel, so the show functions can register it again
 * on every post.
 */
private fun createChannel(context: Context, channelId: String, name: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH))
}

private fun showNotification(context: Context, channelId: String, title: String, body: String) {
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
    // which each post refreshes. FLAG_IMMUTABLE supplies the mutability flag that newer Android
    // versions require.
    val openApp = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // PRIORITY_HIGH sets the ranking on versions before O, where no channel importance applies.
    // setAutoCancel removes the notification from the shade once it is tapped.
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(openApp)
        .build()
    // incrementAndGet hands each post a distinct id even when calls come from several threads. A
    // counter seeded at 1000 posts ids 1001, then 1002.
    context.getSystemService(NotificationManager::class.java).notify(nextNotificationId.incrementAndGet(), notification)
}

object NotificationHelper {
    fun createTaskAlertsChannel(context: Context) = createChannel(context, TASK_CHANNEL, "Task alerts")

    fun createAdminAlertsChannel(context: Context) = createChannel(context, ADMIN_CHANNEL, "Admin alerts")

    fun createUserGeneralAlertsChannel(context: Context) = createChannel(context, USER_GENERAL_CHANNEL, "General alerts")

    fun createUserMessageReplyAlertsChannel(context: Context) =
        createChannel(context, USER_MESSAGE_REPLY_CHANNEL, "Message replies")

    fun createUserAcceptanceAlertsChannel(context: Context) =
        createChannel(context, USER_ACCEPTANCE_CHANNEL, "Acceptance alerts")

    // The messaging service can run before MainActivity has ever created the channels, so each
    // show call creates its channel first.
    fun showTaskNotification(context: Context, title: String, body: String) {
        createTaskAlertsChannel(context)
        showNotification(context, TASK_CHANNEL, title, body)
    }

    fun showAdminAlertNotification(context: Context, title: String, body: String) {
        createAdminAlertsChannel(context)
        showNotification(context, ADMIN_CHANNEL, title, body)
    }

    fun showUserGeneralNotification(context: Context, title: String, body: String) {
        createUserGeneralAlertsChannel(context)
        showNotification(context, USER_GENERAL_CHANNEL, title, body)
    }

    fun showUserMessageReplyNotification(context: Context, title: String, body: String) {
        createUserMessageReplyAlertsChannel(context)
        showNotification(context, USER_MESSAGE_REPLY_CHANNEL, title, body)
    }

    fun showUserAcceptanceNotification(context: Context, title: String, body: String) {
        createUserAcceptanceAlertsChannel(context)
        showNotification(context, USER_ACCEPTANCE_CHANNEL, title, body)
    }
}
