/*
 * Shows a static services screen under a navigation bar titled from our_services_title, with the
 * base context wrapped in the locale stored under the Language preference, English when none is
 * set.
 */
package com.velvaro.app.cfc

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import java.util.Locale

class OurServices : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val lang = App.instance.preferences.getString("Language", "en")
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_services)

        App.setNavigationBar(this, getString(R.string.our_services_title))
    }
}
