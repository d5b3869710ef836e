/*
 * Runs the registration screen: it validates six fields, posts the new account to the back office
 * and, on success, logs in with the same email and password. isDataValid gates every network call.
 * The login request is sent from inside the account reply listener, and each request has its own
 * non-cancelable loading dialog. A successful login stores LOGIN_DATA and USER_ID as the login
 * screen does, then restarts the app at Main.
 */
package com.velvaro.app.session

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.Main
import com.velvaro.app.R
import java.util.Locale
import org.json.JSONObject

class SignUp : AppCompatActivity() {

    /**
     * Smallest accepted password length, tested with <: "ab" fails, "abc" passes.
     */
    private val PASSWORD_MININUM_CARACTERES = 3

    /**
     * Applies the saved "Language" locale, defaulting to "en", before any resources load.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        App.setNavigationBar(this, getString(R.string.sign_up))

        //cancel sign-up
        findViewById<TextView>(R.id.signup_cancel_bt).setOnClickListener {
            // Leaves through the default Back behaviour without sending anything.
            onBackPressed()
        }

        //post data on sign up
        findViewById<TextView>(R.id.sign_in_bt).setOnClickListener {
            // Fields are read untrimmed, so surrounding spaces reach the validators and the
            // request.
            val civilIDtxt = findViewById<TextInputEditText>(R.id.civil_id).text.toString()
            val accountNumbertxt = findViewById<TextInputEditText>(R.id.account_bt).text.toString()
            val mobileNumbertxt = findViewById<TextInputEditText>(R.id.mobile_number).text.toString()
            val emailtxt = findViewById<TextInputEditText>(R.id.email).text.toString()
            val passtxt = findViewById<TextInputEditText>(R.id.password).text.toString()
            val confirmPasstxt = findViewById<TextInputEditText>(R.id.password_confirm).text.toString()

            if (isDataValid(civilIDtxt, accountNumbertxt, mobileNumbertxt, emailtxt, passtxt, confirmPasstxt)) {

                // Connectivity is checked only after validation passes, so input errors are
                // reported even while offline.
                if (!App.isOnline(this)) {
                    Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show()
                } else {
                    val dialog = ProgressDialog(this)
                    dialog.isIndeterminate = true
                    dialog.setCancelable(false)
                    dialog.show()
                    dialog.setContentView(R.layout.loading)

                    //request post accounts
                    App.instance.backOffice.postAccounts(civilIDtxt, accountNumbertxt, mobileNumbertxt, emailtxt, passtxt,
                            Response.Listener<Any> { response ->
                                dialog.dismiss()
                                // Failure here is any reply starting with "error", with no
                                // semicolon, unlike the login test. The toast strips "error;" only
                                // when present: "error;Email in use" shows "Email in use", but a
                                // bare "error" shows as is.
                                if (!(response as String).startsWith("error")) {

                                    // The first dialog was dismissed when the account reply came,
                                    // so a second one covers the automatic login.
                                    val dialogLogin = ProgressDialog(this)
                                    dialogLogin.isIndeterminate = true
                                    dialogLogin.setCancelable(false)
                                    dialogLogin.show()
                                    dialogLogin.setContentView(R.layout.loading)

                                    //request login
                                    App.instance.backOffice.postLoginAccount(
                                            emailtxt, passtxt,
                                            Response.Listener<Any> { response ->
                                                dialogLogin.dismiss()
                                                // This response shadows the account reply and is the
                                                // login reply. On success its "data" and "id" are
                                                // stored before Main starts as a new task.
                                                if (!(response as String).startsWith("error;")) {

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
                                } else Toast.makeText(this, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                            })

                }
            }


        }
    }

    /**
     * Returns false at the first failing check after one toast, so only one error shows at a time.
     * A valid civil ID with an empty account number reports only the account-number error. Account
     * number and confirmation are checked only for emptiness.
     */
    internal fun isDataValid(civilIDText: String, accountNumberText: String, mobileNumberText: String, emailText: String, passwordText: String, passwordConfirmText: String): Boolean {

        if (!App.isValidCivilId(civilIDText)) {
            Toast.makeText(this, getString(R.string.civil_id_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if (accountNumberText.isEmpty()) {
            Toast.makeText(this, getString(R.string.account_number_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if (!App.isValidMobileNumber(mobileNumberText)) {
            Toast.makeText(this, getString(R.string.mobile_number_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if (!App.isValidEmail(emailText)) {
            Toast.makeText(this, getString(R.string.email_address_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if (passwordText.length < PASSWORD_MININUM_CARACTERES) {
            Toast.makeText(this, getString(R.string.password_error), Toast.LENGTH_SHORT).show()
            return false
        }

        // An empty confirmation gets its own message before the match test, so it never shows the
        // mismatch error.
        if (passwordConfirmText.isEmpty()) {
            Toast.makeText(this, getString(R.string.password_confirm_error), Toast.LENGTH_SHORT).show()
            return false
        }

        // Comparison is exact and case-sensitive: "Abc" and "abc" do not match.
        if (passwordConfirmText != passwordText) {
            Toast.makeText(this, getString(R.string.password_confirm_matches_error), Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }


}
