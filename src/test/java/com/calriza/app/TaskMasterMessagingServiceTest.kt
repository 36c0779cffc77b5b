/*
 * Drives TaskMasterMessagingService's callbacks directly under Robolectric and reads back what
 * they leave behind: TokenStore, the user's Firestore document, and the notifications posted to
 * the NotificationManager. The post helper clears every notification before delivering a message,
 * so the one it returns came from that message. channelFor builds a data-only message from
 * key/value pairs and reduces the result to its channel id. tearDown resets
 * MainActivity.isAppVisible and signs out because both outlive a single test.
 */
package com.calriza.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TaskMasterMessagingServiceTest {
    /**
     * Built again for each test, since JUnit makes a new instance of the class per test method.
     */
    private val service = Robolectric.buildService(TaskMasterMessagingService::class.java).create().get()
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    @After
    fun tearDown() {
        MainActivity.isAppVisible = false
        FirebaseAuth.getInstance().signOut()
    }

    /** The notification that a message posts, or null when it posts none. */
    private fun post(message: RemoteMessage): Notification? {
        manager.cancelAll()
        service.onMessageReceived(message)
        // Null both when nothing was posted and when more than one notification was posted.
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    private fun channelFor(vararg data: Pair<String, String>) =
        post(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))?.channelId

    @Test
    fun newTokenIsKeptAndSavedForTheSignedInUser() {
        val auth = FirebaseAuth.getInstance()
        // A random address keeps this sign-up from colliding with an account made earlier in the
        // same process. The stub's Tasks are already complete, so result is read without waiting.
        val user = auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@example.com", "secret1").result.user!!
        val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid)
        // Seeds another field so the later name check shows that the token was merged in rather
        // than replacing the document.
        doc.set(mapOf("name" to "Thandi"), SetOptions.merge())

        service.onNewToken("token-1")
        // Lets anything onNewToken posted to the main looper run before the document is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("token-1", TokenStore.latestToken)
        assertEquals("token-1", doc.get().result.getString("fcmToken"))
        assertEquals("Thandi", doc.get().result.getString("name"))
    }

    @Test
    fun newTokenWithNobodySignedInIsOnlyKept() {
        // Signs out explicitly so no user from another test is still signed in; only TokenStore is
        // checked.
        FirebaseAuth.getInstance().signOut()
        service.onNewToken("token-2")
        assertEquals("token-2", TokenStore.latestToken)
    }

    @Test
    fun eachEventTypeIsPostedOnItsChannel() {
        assertEquals("admin_alerts_v6", channelFor("eventType" to "admin_generic"))
        assertEquals("user_acceptance_alerts_v6", channelFor("eventType" to "tasker_selected"))
        assertEquals("user_message_reply_alerts_v1", channelFor("eventType" to "admin_message_reply"))
        assertEquals("user_general_alerts_v6", channelFor("eventType" to "application_declined"))
        assertEquals("task_alerts_v6", channelFor("eventType" to "task_available"))
        // A message with no eventType falls back to the task channel.
        assertEquals("task_alerts_v6", channelFor("title" to "no event type"))
        // adminAlert outranks the event type, which would otherwise pick the task channel.
        assertEquals("admin_alerts_v6", channelFor("adminAlert" to "1", "eventType" to "task_available"))
    }

    @Test
    fun notificationBlockGivesTitleBodyAndChannel() {
        val posted = post(RemoteMessage(Bundle().apply {
            // This flag makes RemoteMessage read the gcm.n.* keys below as a notification payload
            // with a title, body and channel id.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Reply")
            putString("gcm.n.body", "Hello")
            putString("gcm.n.android_channel_id", "user_message_reply_alerts_v1")
        }))!!
        assertEquals("user_message_reply_alerts_v1", posted.channelId)
        assertEquals("Reply", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TEXT))
        // Auto-cancel means the notification is removed once tapped.
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun ordinaryUserEventIsDroppedWhileTheAppIsVisible() {
        MainActivity.isAppVisible = true
        assertNull(channelFor("eventType" to "application_declined"))
        // The test expects this event to be dropped even with surrounding spaces and different
        // capitals.
        assertNull(channelFor("eventType" to " Task_Applied "))
        // While the app is visible, admin_broadcast and task_available are still posted.
        assertEquals("user_general_alerts_v6", channelFor("eventType" to "admin_broadcast"))
        assertEquals("task_alerts_v6", channelFor("eventType" to "task_available"))
    }
}
