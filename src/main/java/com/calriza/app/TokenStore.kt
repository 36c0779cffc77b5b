package com.calriza.app

// Singleton to hold the latest FCM token
object TokenStore {
    /**
     * Held in memory only; null until a token is assigned, lost on process restart.
     */
    var latestToken: String? = null
}
