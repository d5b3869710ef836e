/*
 * Shows a contact screen in the language the user picked, whose phone and e-mail rows hand off to
 * other apps. attachBaseContext applies the stored locale before onCreate inflates the layout, so
 * every string and the title come out translated.
 */
package com.velvaro.app.cfc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import com.velvaro.app.cfc.AboutCFC.Companion.EMAIL
import com.velvaro.app.cfc.AboutCFC.Companion.NUMBER
import java.util.Locale

/**
 * Contact screen opened from AboutCFC: the phone number opens the dialer and the e-mail address
 * the mail app; both are the values AboutCFC holds.
 */
class Contact : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Falls back to "en" when no language is stored; the locale has to be set here, before any
        // resource is read.
        val lang = App.instance.preferences.getString("Language", "en")
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        App.setNavigationBar(this, getString(R.string.contact_us))

        val phone = findViewById<TextView>(R.id.contact_phone)
        phone.text = NUMBER
        // ACTION_DIAL only fills in the dialer, and the user still places the call.
        phone.setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$NUMBER"))) }

        val email = findViewById<TextView>(R.id.contact_email)
        email.text = EMAIL
        // A mailto: URI with ACTION_SENDTO offers only apps that handle that scheme.
        email.setOnClickListener { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$EMAIL"))) }
    }
}
