/*
 * Main screen of the app: it switches between a logged-in and a logged-out layout based on whether
 * LOGIN_DATA is stored, and wires the buttons that open the other screens. Products and loans are
 * fetched from the back office through getProducts and getLoans and cached in productsList and
 * loansList. If a button fires before its cache is filled, it hands its Intent to the fetch, which
 * starts it once the response arrives. Screens started with request code 1 trigger a silent loan
 * reload when they return RESULT_OK. The UI language comes from the Language preference, applied
 * in attachBaseContext.
 */
package com.velvaro.app

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.velvaro.app.accounts.AccountItem
import com.velvaro.app.accounts.AccountsPager
import com.velvaro.app.accounts.history.RepaymentItem
import com.velvaro.app.accounts.history.StatementItem
import com.velvaro.app.cfc.AboutCFC
import com.velvaro.app.loan.apply.PersonalDetails
import com.velvaro.app.loan.calculator.Calculator
import com.velvaro.app.payment.Payment
import com.velvaro.app.payment.PaymentWithoutLoans
import com.velvaro.app.session.Login
import com.velvaro.app.session.SignUp
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers

import io.fabric.sdk.android.Fabric

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class Main : AppCompatActivity() {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means no press
     * yet, so the first press never exits.
     */
    var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press actually leaves the screen.
     */
    private val TIME_INTERVAL = 2000
    /**
     * Each entry is one product's JSON object as a string, passed as the PRODUCTS extra to the
     * apply and calculator screens.
     */
    private val productsList = ArrayList<String>()
    /**
     * Null until the first successful loan fetch; the pay button treats null as "not loaded yet"
     * and fetches before deciding where to go.
     */
    private var loansList: ArrayList<AccountItem>? = null

    /**
     * Builds the screen once: login-dependent views and listeners first, then a silent product
     * prefetch, then the buttons that work in both states.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registers crash reporting and analytics with the current activity before any network
        // calls or user actions.
        Fabric.with(this, Crashlytics())
        Fabric.with(this, Answers())

        // A stored LOGIN_DATA entry is what marks the user as logged in throughout this class.
        if (App.instance.preferences.contains("LOGIN_DATA")) {
            findViewById<View>(R.id.login_and_sign_up).visibility = View.GONE
            findViewById<View>(R.id.sign_out).visibility = View.VISIBLE

            // Signing out removes both stored keys, so later getLoans calls see USER_ID as "-1"
            // and skip the request.
            findViewById<View>(R.id.sign_out).setOnClickListener {
                App.instance.preferences.edit().remove("LOGIN_DATA").apply()
                App.instance.preferences.edit().remove("USER_ID").apply()
                Toast.makeText(this, getString(R.string.logout), Toast.LENGTH_SHORT).show()
                fillLoggedOut()
            }

            // The edit, refresh and crash-user setup below are shown only when the stored login
            // JSON carries a non-blank id.
            val customerId = JSONObject(App.instance.preferences.getString("LOGIN_DATA", "null")).getString("id")

            if (customerId.isNotBlank()) {
                findViewById<View>(R.id.edit_profile).visibility = View.VISIBLE
                // Email and mobile are read from storage at click time rather than captured here,
                // so the dialog shows values saved by an earlier successful edit.
                findViewById<View>(R.id.edit_profile).setOnClickListener {
                    val email = JSONObject(App.instance.preferences.getString("LOGIN_DATA", "null")).getString("username")
                    val mobile = JSONObject(App.instance.preferences.getString("LOGIN_DATA", "null")).getJSONObject("info").getString("mobile")
                    showEditProfileDialog(customerId, email, mobile)
                }

                findViewById<View>(R.id.refresh).visibility = View.VISIBLE
                // Manual refresh passes showError true, so being offline is reported to the user.
                findViewById<View>(R.id.refresh).setOnClickListener {
                    getLoans(true, null)
                }

                // Tags crash reports with the stored user id and the login username and mobile.
                Crashlytics.setUserIdentifier(App.instance.preferences.getString("USER_ID", "-1"))
                Crashlytics.setUserEmail(JSONObject(App.instance.preferences.getString("LOGIN_DATA", "null")).getString("username"))
                Crashlytics.setUserName(JSONObject(App.instance.preferences.getString("LOGIN_DATA", "null")).getJSONObject("info").getString("mobile"))
            } else {
                findViewById<View>(R.id.edit_profile).visibility = View.GONE
                findViewById<View>(R.id.refresh).visibility = View.GONE
            }

            // Loads loans on start with errors shown; the totals and the logged-in account button
            // are filled in by the response.
            getLoans(true, null)
        } else
            fillLoggedOut()

        // Silent prefetch (showError false) so apply and calculator can usually start at once; if
        // it has not filled productsList, those buttons fetch again with errors shown.
        getProducts(false, null)

        findViewById<View>(R.id.logo).setOnClickListener {
            startActivity(Intent(this, AboutCFC::class.java))
        }

        // Passing the intent to getProducts makes the fetch start PersonalDetails after the list
        // arrives, rather than leaving the user to tap again.
        findViewById<View>(R.id.apply_bt).setOnClickListener {
            val intent = Intent(this, PersonalDetails::class.java)
            if (productsList.isNotEmpty()) {
                intent.putExtra("PRODUCTS", productsList)
                startActivity(intent)
            } else {
                getProducts(true, intent)
            }
        }

        findViewById<View>(R.id.login_bt).setOnClickListener {
            startActivity(Intent(this, Login::class.java))
        }

        findViewById<View>(R.id.sign_up_bt).setOnClickListener {
            startActivity(Intent(this, SignUp::class.java))
        }

        findViewById<View>(R.id.calculate_bt).setOnClickListener {
            val intent = Intent(this, Calculator::class.java)
            if (productsList.isNotEmpty()) {
                intent.putExtra("PRODUCTS", productsList)
                startActivity(intent)
            } else {
                getProducts(true, intent)
            }
        }

        // Routes payment: logged in with an active account goes to Payment with the loans, and
        // every other case goes to PaymentWithoutLoans; both use request code 1 so a successful
        // return reloads loans.
        findViewById<View>(R.id.pay_bt).setOnClickListener {
            val intent = Intent(this, Payment::class.java)

            // Logged out users skip loan handling entirely, and only the online check guards the
            // loan-free payment screen.
            if (App.instance.preferences.contains("LOGIN_DATA")) {
                if (loansList != null) {
                    if (hasActiveAccounts(loansList as ArrayList<AccountItem>)) {
                        intent.putExtra("LOANS_DATA", loansList as ArrayList<AccountItem>)
                        startActivityForResult(intent, 1)
                    } else {
                        startActivityForResult(Intent(this, PaymentWithoutLoans::class.java), 1)
                    }
                } else {
                    // Loans not loaded yet: getLoans applies the same active-account test on its
                    // response and starts either this intent or PaymentWithoutLoans.
                    getLoans(true, intent)
                }
            } else {
                if (App.isOnline(this)) {
                    startActivityForResult(Intent(this, PaymentWithoutLoans::class.java), 1)
                } else {
                    App.internetError(this)
                }
            }
        }

        findViewById<View>(R.id.switch_language).setOnClickListener {
            showPickLanguageDialog()
        }
    }

    /**
     * Shows a two-choice language dialog and saves the choice to the Language preference read by
     * attachBaseContext.
     */
    private fun showPickLanguageDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.settings_language_form, null, false)
        val preferences = App.instance.preferences

        val englishRadio: RadioButton = dialogView.findViewById(R.id.english_rb)
        val arabicRadio: RadioButton = dialogView.findViewById(R.id.arabic_rb)
        val englishRadioParent: LinearLayout = dialogView.findViewById(R.id.english_rb_parent)
        val arabicRadioParent: LinearLayout = dialogView.findViewById(R.id.arabic_rb_parent)

        // Tapping a row sets its radio and clears the other one, so only one option is checked at
        // a time.
        englishRadioParent.setOnClickListener {
            if (!englishRadio.isChecked) {
                englishRadio.isChecked = true
                arabicRadio.isChecked = false
            }
        }

        arabicRadioParent.setOnClickListener {
            if (!arabicRadio.isChecked) {
                englishRadio.isChecked = false
                arabicRadio.isChecked = true
            }
        }

        // Pre-checks the stored language; with no stored value neither option is checked.
        when (preferences.getString("Language", "")) {
            "ar" -> arabicRadio.isChecked = true
            "en" -> englishRadio.isChecked = true
        }

        AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(getString(R.string.language))
                .setNegativeButton(getString(R.string.close), null)
                .setPositiveButton(getString(R.string.change), DialogInterface.OnClickListener { dialog, _ ->
                    val lang = when {
                        // English wins if checked, and with nothing checked the choice also falls
                        // back to "en".
                        englishRadio.isChecked -> "en"
                        arabicRadio.isChecked -> "ar"
                        else -> "en"
                    }

                    // Only an actual change is saved; picking the current language just dismisses
                    // the dialog.
                    if (preferences.getString("Language", "") != lang) {
                        preferences.edit().putString("Language", lang).apply()
                        // The locale is applied only when a context is attached, so the activity
                        // is finished instead of updating its views in place.
                        finish()
                    }

                    dialog.dismiss()
                })
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Shows a form prefilled with the current email and mobile; on a valid submit it sends the
     * edit and merges the returned values into the stored login JSON.
     */
    private fun showEditProfileDialog(customerId: String, email: String, mobile: String) {
        val dialogView = layoutInflater.inflate(R.layout.edit_profile, null)

        val emailEditText = dialogView.findViewById<TextInputEditText>(R.id.username)
        emailEditText.setText(email)

        val mobileEditText = dialogView.findViewById<TextInputEditText>(R.id.account_no)
        mobileEditText.setText(mobile)

        val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.submit), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()

        // The positive button's listener is replaced after the dialog is shown, because a builder
        // button dismisses the dialog on every click and getButton has nothing to return before
        // show; this keeps the form open when validation or the request fails.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val newEmail = dialogView.findViewById<TextInputEditText>(R.id.username).text.toString()
                val newMobile = dialogView.findViewById<TextInputEditText>(R.id.account_no).text.toString()
                val password = dialogView.findViewById<TextInputEditText>(R.id.password).text.toString()
                val confirmPassword = dialogView.findViewById<TextInputEditText>(R.id.confirm_password).text.toString()

                // Validation runs before the online check, so invalid input is reported even when
                // offline.
                if (isValidData(newEmail, newMobile, password, confirmPassword)) {
                    if (!App.isOnline(this)) {
                        Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show()
                    } else {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Hides the keyboard from whichever dialog field has focus before the
                        // progress overlay appears.
                        imm.hideSoftInputFromWindow(dialog.currentFocus!!.windowToken, 0)
                        // show() comes before setContentView because the dialog builds its own
                        // default content when first shown, which would replace a layout set
                        // earlier.
                        val progressDialog = ProgressDialog(this).apply {
                            isIndeterminate = true
                            setCancelable(false)
                            show()
                            setContentView(R.layout.loading)
                        }
                        // An empty password is sent as is; isValidData only lets it through when
                        // both password fields are empty.
                        App.instance.backOffice.putEditProfile(
                                customerId,
                                newEmail,
                                newMobile,
                                password,
                                Response.Listener<String> { response ->
                                    progressDialog.dismiss()
                                    // The back office signals failure with an "error;" prefix, and
                                    // the rest of the text is shown to the user as the message.
                                    if (!response.startsWith("error;")) {
                                        val jsonObject = JSONObject(response).getJSONObject("data")

                                        // Only username, info.mobile and password are overwritten;
                                        // every other field in LOGIN_DATA, including the id, is
                                        // kept.
                                        val loginObject = JSONObject(App.instance.preferences.getString("LOGIN_DATA", "null"))
                                        loginObject.put("username", jsonObject.getString("email"))
                                        loginObject.getJSONObject("info").put("mobile", jsonObject.getString("mobile"))
                                        loginObject.put("password", jsonObject.getString("password"))

                                        App.instance.preferences.edit().putString("LOGIN_DATA", loginObject.toString()).apply()

                                        Toast.makeText(this, getString(R.string.edit_your_profile_success), Toast.LENGTH_SHORT).show()
                                        dialog.dismiss()
                                    } else {
                                        Toast.makeText(this, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                                    }
                                })
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Returns true only for a valid email and mobile plus either two empty password fields
     * (password unchanged) or two equal non-empty ones. Each failure shows its own toast and
     * returns at the first failed check; for example "abc" and "abd" fail with the mismatch
     * message, and "abc" with an empty confirm fails with the fill-both message.
     */
    fun isValidData(emailText: String, mobileText: String, passwordText: String, passwordConfirmText: String): Boolean {
        if (!App.isValidEmail(emailText)) { // Tell the user about invalid email
            Toast.makeText(this, getString(R.string.email_address_error), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!App.isValidMobileNumber(mobileText)) { // Tell the user about invalid mobile
            Toast.makeText(this, getString(R.string.mobile_number_error), Toast.LENGTH_SHORT).show()
            return false
        } else {
            if (passwordText.isEmpty() && passwordConfirmText.isEmpty()) // No need to change password
                return true
            else if (passwordText.isNotEmpty() && passwordConfirmText.isNotEmpty()) { // Check if both are matched
                if (passwordText == passwordConfirmText) {
                    return true
                } else {
                    Toast.makeText(this, getString(R.string.password_confirm_matches_error), Toast.LENGTH_SHORT).show()
                    return false
                }
            } else { // Tell the user that either should be empty or both fields should be filled
                Toast.makeText(this, getString(R.string.password_confirm_error), Toast.LENGTH_SHORT).show()
                return false
            }
        }
    }

    /**
     * Request code 1 covers the payment screens and the accounts pager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK leave loansList and the totals unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Reload is silent (showError false), since the user did not ask for it.
            getLoans(false, null)
        }
    }

    /**
     * Shows the login and sign-up row and the plain account button, and hides every view that only
     * applies to a logged-in user.
     */
    private fun fillLoggedOut() {
        findViewById<View>(R.id.login_and_sign_up).visibility = View.VISIBLE
        findViewById<View>(R.id.sign_out).visibility = View.GONE
        findViewById<View>(R.id.edit_profile).visibility = View.GONE
        findViewById<View>(R.id.refresh).visibility = View.GONE
        findViewById<View>(R.id.cfc_button).visibility = View.VISIBLE
        findViewById<View>(R.id.cfc_button_logged_in).visibility = View.GONE
    }

    /**
     * Fetches the product list when online and appends each product's JSON; with an intent given,
     * that intent is started with the list once it arrives.
     */
    private fun getProducts(showError: Boolean, intentToStart: Intent?) {
        if (App.isOnline(this)) {
            val progressDialog = ProgressDialog(this).apply {
                isIndeterminate = true
                setCancelable(false)
                show()
                setContentView(R.layout.loading)
            }
            App.instance.backOffice.getProducts(Response.Listener<String> { response ->
                progressDialog.dismiss()
                // This check looks for the bare "error" prefix, while internalError strips
                // "error;" before showing the message.
                if (!response.startsWith("error")) {
                    val json = JSONObject(response)
                    val jsonProducts: JSONArray = json.getJSONArray("data")
                    // An empty data array makes this range empty, so nothing is added, yet a
                    // pending intent is still started.
                    for (i in 0..(jsonProducts.length() - 1)) {
                        productsList.add(jsonProducts.getJSONObject(i).toString())
                    }

                    if (intentToStart != null) {
                        intentToStart.putExtra("PRODUCTS", productsList)
                        startActivity(intentToStart)
                    }
                } else {
                    internalError(response)
                }
            })
        } else {
            if (showError) {
                App.internetError(this)
            }
        }
    }

    /**
     * Needs both a connection and a stored USER_ID other than "-1"; otherwise it shows the plain
     * account button and reports only when showError is set.
     */
    private fun getLoans(showError: Boolean, intentToStart: Intent?) {
        if (App.isOnline(this) && App.instance.preferences.getString("USER_ID", "-1") != "-1") {
            val progressDialog = ProgressDialog(this).apply {
                isIndeterminate = true
                setCancelable(false)
                show()
                setContentView(R.layout.loading)
            }
            App.instance.backOffice.getLoans(App.instance.preferences.getString("USER_ID", "-1"), Response.Listener<String> { response ->
                progressDialog.dismiss()
                if (!response.startsWith("error;")) {
                    // A new list replaces the old one on each success, so accounts from an earlier
                    // fetch never pile up.
                    loansList = ArrayList()
                    val jsonArray = JSONObject(response).getJSONArray("data")
                    var installmentTotal = 0.0
                    var amountDue = 0.0
                    var balanceAmount = 0.0
                    var myLoanAmount = 0.0
                    for (i in 0..(jsonArray.length() - 1)) {
                        val obj: JSONObject = jsonArray.getJSONObject(i)
                        val repaymentItemList = ArrayList<RepaymentItem>()
                        val statementItemList = ArrayList<StatementItem>()
                        var productType = obj.getJSONObject("product").getString("product_type")
                        // In a right-to-left configuration the Arabic product type replaces the
                        // default one.
                        if (App.isRTLConfig(this)) {
                            productType = obj.getJSONObject("product").getString("product_type_ar")
                        }
                        val accountItem = AccountItem(
                                obj.getString("account_no"),
                                obj.getString("total_loan_amount").toDouble(),
                                obj.getString("present_balance").toDouble(),
                                obj.getString("amount_due").toDouble(),
                                obj.getString("status") == "A",
                                obj.getString("tenure").toDouble(),
                                obj.getString("installment_amount").toDouble(),
                                productType,
                                obj.getString("maturity_date"),
                                obj.getInt("block_field"),
                                repaymentItemList,
                                statementItemList)
                        loansList!!.add(accountItem)

                        // Totals count open accounts only; for example open accounts with
                        // installments of 150 and 250 plus a closed one of 100 give an installment
                        // total of 400.
                        if (accountItem.stillOpen) {
                            installmentTotal += accountItem.installmentsAmount
                            amountDue += accountItem.amountDue
                            balanceAmount += accountItem.balanceAmount
                            myLoanAmount += accountItem.loanAmount
                        }
                    }

                    (findViewById<View>(R.id.installment_amount) as TextView).text = App.format(installmentTotal)
                    (findViewById<View>(R.id.remaining_amount) as TextView).text = App.format(amountDue)
                    (findViewById<View>(R.id.paid_amount) as TextView).text = App.format(balanceAmount)
                    (findViewById<View>(R.id.my_loan_amount) as TextView).text = App.format(myLoanAmount)
                    // A successful fetch swaps the plain account button for the logged-in one,
                    // even when the list is empty.
                    findViewById<View>(R.id.cfc_button).visibility = View.GONE
                    findViewById<View>(R.id.cfc_button_logged_in).visibility = View.VISIBLE

                    // Tapping does nothing while the list is empty; otherwise the pager gets the
                    // loans with request code 1.
                    findViewById<View>(R.id.cfc_button_logged_in).setOnClickListener {
                        if (loansList!!.isNotEmpty()) {
                            val intent = Intent(this, AccountsPager::class.java)
                            intent.putExtra("LOANS_DATA", loansList)
                            startActivityForResult(intent, 1)
                        }
                    }

                    // Set only by the pay button, so this repeats that button's routing once loans
                    // are known.
                    if (intentToStart != null) {
                        if (hasActiveAccounts(loansList!!)) {
                            intentToStart.putExtra("LOANS_DATA", loansList)
                            startActivityForResult(intentToStart, 1)
                        } else {
                            startActivityForResult(Intent(this, PaymentWithoutLoans::class.java), 1)
                        }
                    }
                } else {
                    Toast.makeText(this, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            // Reached when offline or with no stored user id; it falls back to the plain account
            // button.
            findViewById<View>(R.id.cfc_button).visibility = View.VISIBLE
            findViewById<View>(R.id.cfc_button_logged_in).visibility = View.GONE
            if (showError) {
                App.internetError(this)
            }
        }
    }

    /**
     * True as soon as an account is open and its blockField is 0. For [closed, open with
     * blockField 1, open with blockField 0] it returns true at the third item, and an empty list
     * returns false.
     */
    fun hasActiveAccounts(loansList: ArrayList<AccountItem>): Boolean {
        if (loansList.isNotEmpty()) {
            for (i in loansList.indices) {
                val loan = loansList[i]
                if (loan.stillOpen && loan.blockField == 0) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Needs two presses within TIME_INTERVAL to leave. A first press at 10000 ms stores that time,
     * so a second at 11500 exits (10000 + 2000 > 11500), while one at 12500 shows the toast again.
     */
    override fun onBackPressed() {

        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed()
            return

        } else {
            Toast.makeText(baseContext, getString(R.string.touch_again_to_exit), Toast.LENGTH_SHORT).show()
        }

        // Reached only on the toast path, since the exit path returns early.
        mBackPressed = System.currentTimeMillis()
    }

    /**
     * Shows a warning dialog with the back-office message, minus its first "error;" if present.
     */
    private fun internalError(message: String) {
        App.getDialog(this, getString(R.string.warning), message.replaceFirst("error;", ""))
                .setPositiveButton(getString(android.R.string.ok), null)
                .show()
    }

    /**
     * Applies the stored language, or "en" if none is stored, by wrapping the base context before
     * the activity uses it, so strings and layout direction follow that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }
}
