/*
 * Handles Firebase Cloud Messaging token refreshes and incoming messages. A new token is kept in
 * TokenStore and, if a user is signed in, written to that user's document in the Firestore "users"
 * collection. For each message it picks a title and body, then classifies the message into flags
 * using the "eventType" data key and the notification channel id. It then either drops the message
 * while MainActivity.isAppVisible is true or passes it to one NotificationHelper method. Which
 * method is used depends on the order of the if-chain.
 */
package com.calriza.app

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TaskMasterMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("TaskMasterFCM", "New token received")
        // The token is cached before the sign-in check, so it is kept even when nobody is signed
        // in.
        TokenStore.latestToken = token

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null) {
            // update changes only the fcmToken field, and Firestore rejects it if the user
            // document does not exist. The outcome is only logged and is not retried.
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .update(mapOf("fcmToken" to token))
                .addOnSuccessListener { Log.d("TaskMasterFCM", "Token saved to Firestore") }
                .addOnFailureListener { e -> Log.e("TaskMasterFCM", "Failed to save token", e) }
        } else {
            Log.e("TaskMasterFCM", "User not logged in, cannot save token")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d("TaskMasterFCM", "Message received")

        // Log everything that arrived.
        Log.d("TaskMasterFCM", "Data payload: ${message.data}")
        Log.d("TaskMasterFCM", "Notification title: ${message.notification?.title}")
        Log.d("TaskMasterFCM", "Notification body: ${message.notification?.body}")

        // Title and body come from the notification block, then the data payload, then a default.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "🔥 New Task Available!"

        val body = message.notification?.body
            ?: message.data["body"]
            ?: "A new task has been posted"

        // A missing key becomes an empty string, and " Task_Available " becomes "task_available".
        // Channel ids below are compared exactly, including case.
        val eventType = (message.data["eventType"] ?: "").trim().lowercase()
        val notificationChannel = message.notification?.channelId ?: ""
        // Only the exact string "1" counts as an admin hint.
        val isAdminAlertHint = message.data["adminAlert"] == "1"
        val isAdminMessage =
            isAdminAlertHint ||
                eventType == "admin_users_count_changed" ||
                eventType == "admin_payment_submitted" ||
                eventType == "admin_generic" ||
                notificationChannel == "admin_alerts_v6" ||
                notificationChannel == "admin_alerts_v3"
        val isAdminMessageReply =
            eventType == "admin_message_reply" ||
                notificationChannel == "user_message_reply_alerts_v1"
        // Matches broadcasts, declines, task_applied and the general user channel.
        val isDeclineNotification =
            eventType == "admin_broadcast" ||
                eventType == "application_declined" ||
                eventType == "task_applied" ||
                notificationChannel == "user_general_alerts_v6"
        val isPosterAcceptanceNotification =
            eventType == "tasker_selected" ||
                eventType == "service_live_owner" ||
                eventType == "task_payment_verified" ||
                notificationChannel == "user_acceptance_alerts_v6"
        val isTaskAlert =
            eventType == "task_available" ||
                notificationChannel == "task_alerts_v6"

        // System tray:
        // - If app is in foreground: ordinary user events are not shown in the system tray.
        // - Admin alerts, broadcasts, owner/payment events and task alerts are always shown.
        val shouldSuppressSystemNotification = !(isAdminMessage ||
            eventType == "admin_broadcast" ||
            eventType == "service_live_owner" ||
            eventType == "task_payment_verified" ||
            isTaskAlert)
        // Example: with the app visible, "tasker_selected" is not in the always-show list and
        // returns here. "task_payment_verified" is exempt, so it is still shown. A message with no
        // eventType and no matching channel is also dropped while the app is visible.
        if (shouldSuppressSystemNotification && MainActivity.isAppVisible) {
            Log.d("TaskMasterFCM", "App is visible; skipping duplicate user system notification for eventType=$eventType")
            return
        }

        // Show the notification on the channel that matches the event.
        if (isAdminMessage) {
            // The first matching flag wins. A message with eventType "admin_broadcast" on channel
            // "admin_alerts_v6" goes to the admin alert and not the general notification.
            NotificationHelper.showAdminAlertNotification(this, title, body)
        } else if (isPosterAcceptanceNotification) {
            NotificationHelper.showUserAcceptanceNotification(this, title, body)
        } else if (isAdminMessageReply) {
            NotificationHelper.showUserMessageReplyNotification(this, title, body)
        } else if (isDeclineNotification) {
            NotificationHelper.showUserGeneralNotification(this, title, body)
        } else {
            // Anything matching no flag, including a message with an empty eventType, is shown as
            // a task notification.
            NotificationHelper.showTaskNotification(this, title, body)
        }
    }
}
