// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
// onNewToken(String) the Firebase host calls when a new registration token is issued.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
