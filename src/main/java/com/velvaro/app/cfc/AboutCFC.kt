/*
 * Shows an about screen whose buttons open the requirements, services and contact screens or an
 * external privacy page, or check the network, fetch the branch list from the back office and pass
 * the raw response string to OurBranches in the BRANCHES extra. Before any resource loads, the
 * display locale is taken from the stored Language preference, defaulting to en.
 */
package com.velvaro.app.cfc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import java.util.Locale

class AboutCFC : AppCompatActivity() {

    companion object {
        const val NUMBER = "555000000"

        const val EMAIL = "info@company.example"
    }

    /**
     * This runs before onCreate, so wrapping the base context here makes every getString and
     * layout inflation below use the chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = App.instance.preferences.getString("Language", "en")
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_cfc)

        App.setNavigationBar(this, getString(R.string.about_us))

        val req = findViewById<View>(R.id.requirements_bt)
        req.setOnClickListener { startActivity(Intent(this@AboutCFC, Requirements::class.java)) }

        val branches = findViewById<View>(R.id.our_brances_bt)
        branches.setOnClickListener {
            // An offline device gets an immediate toast and no request is sent.
            if (!App.isOnline(this)) {
                Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show()
            } else {
                // The listener receives the response as Any and casts it to String. A reply
                // beginning with error; counts as a failure: its remainder is toasted, so
                // error;Timeout shows Timeout, and the branches screen is not opened.
                App.instance.backOffice.getBranches(Response.Listener<Any> { response ->
                    val response = response as String
                    if (response.startsWith("error;")) {
                        Toast.makeText(this@AboutCFC, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                    } else {
                        val intent = Intent(this@AboutCFC, OurBranches::class.java)
                        intent.putExtra("BRANCHES", response)
                        startActivity(intent)
                    }
                })
            }
        }

        val services = findViewById<View>(R.id.our_services_bt)
        services.setOnClickListener { startActivity(Intent(this@AboutCFC, OurServices::class.java)) }

        val contact = findViewById<View>(R.id.contact_us_bt)
        contact.setOnClickListener { startActivity(Intent(this@AboutCFC, com.velvaro.app.cfc.Contact::class.java)) }

        val privacy = findViewById<View>(R.id.privacy_bt)
        privacy.setOnClickListener {
            // The page opens in whichever app handles ACTION_VIEW for this URI.
            val uri = Uri.parse("https://www.company.example/privacy_policy.html")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }
}
