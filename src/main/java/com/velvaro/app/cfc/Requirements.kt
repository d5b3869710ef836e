/*
 * Shows a static requirements screen under a navigation bar titled from requirements, with the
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

class Requirements : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val lang = App.instance.preferences.getString("Language", "en")
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_requirements)

        App.setNavigationBar(this, getString(R.string.requirements))
    }
}
