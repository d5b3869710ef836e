/*
 * Launch screen that normalizes the saved language, waits three seconds, then opens Main and
 * finishes itself so that Back does not return here.
 */
package com.velvaro.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import java.util.Locale

class Splashscreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)
        checkLanguageSettings()
        Handler().postDelayed({
            startActivity(Intent(this@Splashscreen, Main::class.java))
            finish()
        }, 3000)
    }
    private fun checkLanguageSettings() {
        val defaultLanguaege = Locale.getDefault().language
        // Uses the saved choice, or else the device language. Any other value, such as "fr", is
        // replaced by "en" and saved.
        var appLanguage = App.instance.preferences.getString("Language", defaultLanguaege) ?: "en"
        if (appLanguage != "en" && appLanguage != "ar")
            appLanguage = "en"
        App.instance.preferences.edit().putString("Language", appLanguage).apply()
    }
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate and wraps the base context with the saved Language, using "en" when
        // none is stored yet.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }
}
