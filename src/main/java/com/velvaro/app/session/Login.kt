/*
 * Runs the sign-in screen: it checks the typed email and password, sends them to the back office
 * and, on success, stores the returned account data and restarts the app at Main. The other two
 * buttons open SignUp and a password-reset dialog. Both network calls follow one pattern. A
 * non-cancelable loading dialog is shown, and the reply is read as a String. A reply starting with
 * "error;" is shown as a toast with that prefix removed, and any other reply counts as success.
 */
package com.velvaro.app.session

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.Main
import com.velvaro.app.R
import java.util.Locale
import org.json.JSONObject

class Login : AppCompatActivity() {

    /**
     * Wraps the base context in the locale saved under "Language", or "en" when none is stored, so
     * this activity's strings resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        App.setNavigationBar(this, getString(R.string.login))


        // Checks stop at the first failure with one toast, in this order: email format, empty
        // password, connectivity. An empty email with an empty password reports only the email
        // error.
        findViewById<TextView>(R.id.sign_in_bt).setOnClickListener {
            val emailtxt = findViewById<TextInputEditText>(R.id.email).text.toString()
            val passtxt = findViewById<TextInputEditText>(R.id.password).text.toString()

            if (App.isValidEmail(emailtxt)) {
                if (passtxt.isEmpty()) {
                    Toast.makeText(this, getString(R.string.password_error), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (!App.isOnline(this)) {
                    Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The user cannot cancel this dialog; the reply listener dismisses it.
                // setContentView comes after show() so the loading layout replaces the one the
                // dialog installs when first shown.
                val dialog = ProgressDialog(this)
                dialog.isIndeterminate = true
                dialog.setCancelable(false)
                dialog.show()
                dialog.setContentView(R.layout.loading)

                App.instance.backOffice.postLoginAccount(
                        emailtxt, passtxt,
                        Response.Listener<Any> { response ->
                            dialog.dismiss()
                            // "error;Wrong password" would toast "Wrong password"; any other reply
                            // is parsed as JSON holding a "data" object.
                            if (!(response as String).startsWith("error;")) {
                                // After 100 ms, "data" is saved whole as LOGIN_DATA and its "id"
                                // as USER_ID. Main then starts with CLEAR_TASK and NEW_TASK, so
                                // Back cannot return to this screen.
                                Handler().postDelayed({
                                    val jobj = JSONObject(response).getJSONObject("data")
                                    App.instance.preferences.edit().putString("LOGIN_DATA", jobj.toString()).apply()
                                    App.instance.preferences.edit().putString("USER_ID", jobj.getString("id")).apply()
                                    val i = Intent(this, Main::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(i)
                                    finish()
                                }, 100)
                            } else Toast.makeText(this, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                        })
            } else Toast.makeText(this, getString(R.string.email_address_error), Toast.LENGTH_SHORT).show()

        }

        findViewById<TextView>(R.id.sign_up_bt).setOnClickListener {
            startActivity(Intent(this, SignUp::class.java))
        }

        findViewById<TextView>(R.id.forgot_password_bt).setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.forgot_password, null)
            // Pre-fills the dialog's email field with whatever is typed on the login screen.
            dialogView.findViewById<TextInputEditText>(R.id.email).setText(findViewById<TextInputEditText>(R.id.email).text.toString())
            // The positive button gets a null listener here and its real one in the show listener.
            // A builder listener would close the dialog on every click, even for an invalid email.
            val alertDialog = AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.send), null)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()

            // The dialog's buttons exist only once it is shown, so this setup waits for onShow.
            alertDialog.setOnShowListener {
                val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val emailEditText = alertDialog.findViewById<TextInputEditText>(R.id.email)

                button.setOnClickListener {
                    val emailtxt = emailEditText.text.toString()

                    if (App.isValidEmail(emailtxt)) {
                        if (!App.isOnline(this)) {
                            Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show()
                        } else {
                            // Hides the soft keyboard opened by the email field before the loading
                            // dialog appears.
                            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(emailEditText.windowToken, 0)

                            val dialog = ProgressDialog(this)
                            dialog.isIndeterminate = true
                            dialog.setCancelable(false)
                            dialog.show()
                            dialog.setContentView(R.layout.loading)

                            App.instance.backOffice.getForgotPassword(
                                    emailtxt,
                                    Response.Listener<Any> { response ->
                                        dialog.dismiss()
                                        // On success the reset dialog stays up 100 ms after the
                                        // toast, then closes as Main starts a fresh task. On
                                        // failure it stays open so the address can be corrected.
                                        if (!(response as String).startsWith("error;")) {
                                            Toast.makeText(this, getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show()
                                            Handler().postDelayed({
                                                alertDialog.dismiss()
                                                val i = Intent(this, Main::class.java)
                                                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(i)
                                                finish()
                                            }, 100)
                                        } else {
                                            Toast.makeText(this, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                                        }
                                    })

                        }
                    } else {
                        Toast.makeText(this, getString(R.string.email_address_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            alertDialog.show()
        }
    }


}
