package com.velvaro.app

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Runs whenever Firebase Messaging issues a new registration token.
     */
    override fun onNewToken(token: String?) {
        print(token)
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String?) {
    }

}
