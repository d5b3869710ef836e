package com.velvaro.app

import com.android.volley.Response
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Runs whenever Firebase Messaging issues a new registration token.
     */
    override fun onNewToken(token: String?) {
        print(token)
        sendRegistrationToServer(token)
    }

    /**
     * Registers the device's token, and links it to the account when a user is logged in.
     */
    private fun sendRegistrationToServer(token: String?) {
        App.instance.backOffice.postToken(token!!, Response.Listener<String> { })
        if (App.instance.preferences.contains("USER_ID"))
            App.instance.backOffice.putAccountToken(App.instance.preferences.getString("USER_ID", "-1"), token, Response.Listener<String> { })
    }

}
