/*
 * Guest payment form that takes a civil ID and an account number, looks up the amount due, then
 * starts an online payment. When either field loses focus, requestAmountValue asks the back office
 * for the loan. On success it shows the amount and stores the account number in accountFetched; a
 * blocked account or an error clears both. Pay proceeds only when accountFetched matches the
 * current account field, and otherwise starts a new lookup. After validation it posts the payment,
 * opens PaymentWebview with the returned paymentURL, and finishes. Back office replies are
 * strings, and those starting with "error" count as failures.
 */
package com.velvaro.app.payment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R

import java.util.Locale

import kotlinx.android.synthetic.main.activity_payment_without_loans.*

import org.json.JSONObject

class PaymentWithoutLoans : AppCompatActivity() {
    /**
     * Account number from the last successful lookup, or empty if there was none. Pay compares it
     * with the field, so editing the number after a lookup forces a new one.
     */
    var accountFetched = ""

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase,
                Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_without_loans)
        App.setNavigationBar(this, getString(R.string.payment))

        // LOGIN_DATA holds JSON; the string "null" is the fallback, and then nothing is prefilled.
        // A customer object fills the civil ID and locks the field.
        if (App.instance.preferences.contains("LOGIN_DATA")) {
            val loginData = App.instance.preferences.getString("LOGIN_DATA", "null")
            if (loginData != "null") {
                val loginObject = JSONObject(loginData)
                if (loginObject.optJSONObject("customer") != null) {
                    val cust = loginObject.getJSONObject("customer")
                    civil_id.setText(App.getJsonString(cust, "civil_id"))
                    App.disableEditText(civil_id)
                }
            }
        }
        civil_id.setOnFocusChangeListener({ _, hasFocus ->
            if (!hasFocus) requestAmountValue()
        })
        // Clearing focus fires the focus listener above, so the editor action starts the lookup.
        // Returning false leaves the default action handling in place.
        civil_id.setOnEditorActionListener { _, _, _ ->
            civil_id.clearFocus()
            false
        }

        guest_account_number.setOnFocusChangeListener({ _, hasFocus ->
            if (!hasFocus) requestAmountValue()
        })
        guest_account_number.setOnEditorActionListener { _, _, _ ->
            guest_account_number.clearFocus()
            false
        }

        pay_bt.setOnClickListener {
            val civilIDText = civil_id.text.toString()
            val accountNumberText = guest_account_number.text.toString()
            // For example, if accountFetched is "123" and the field now reads "124", Pay looks up
            // again instead of paying.
            if (accountFetched != "" && accountFetched == accountNumberText) {
                // This is the amount text that requestAmountValue wrote.
                val amount = remaining_amount.text.toString()
                if (isDataValid(civilIDText, accountNumberText, amount)) {

                    if (App.isOnline(this)) {
                        App.instance.backOffice.postPaymentsGuest(civilIDText, accountNumberText, amount, Response.Listener<Any> {
                            val response = it as String
                            if (!response.startsWith("error")) {
                                val data = JSONObject(response)
                                val paymentUrl = data.getJSONObject("data").getString("paymentURL")

                                val intent = Intent(this, PaymentWebview::class.java)
                                intent.putExtra("URL", paymentUrl)
                                // Passes this activity's result target on to PaymentWebview, so
                                // its RESULT_OK reaches the caller after this activity finishes.
                                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                                startActivity(intent)
                                finish()
                            } else {
                                internalError(response)
                            }
                        })
                    } else {
                        App.internetError(this)
                    }
                }
            } else {
                requestAmountValue()
            }
        }
    }

    fun requestAmountValue() {
        val civilIDText = civil_id.text.toString()
        val accountNumberText = guest_account_number.text.toString()

        // No lookup runs until both fields have text.
        if (civilIDText.isEmpty() || accountNumberText.isEmpty()) return
        if (App.isOnline(this)) {
            val progressDialog = ProgressDialog(this)
            progressDialog.isIndeterminate = true
            // A non-cancelable dialog blocks input until the reply arrives.
            progressDialog.setCancelable(false)
            progressDialog.show()
            progressDialog.setContentView(R.layout.loading)

            App.instance.backOffice.getCustomerLoan(civilIDText, accountNumberText, Response.Listener<Any> {
                // Once the activity is closing, the reply is ignored and no views are touched.
                if (isFinishing) return@Listener

                progressDialog.dismiss()
                val response = it as String
                if (!response.startsWith("error")) {
                    val data = JSONObject(response)
                    var amountDue = data.getJSONObject("data").getString("amount_due").toDouble()
                    if (amountDue < 0) amountDue = 0.0
                    val blockField = data.getJSONObject("data").getInt("block_field")

                    // A block_field of 1 shows the blocked message and clears accountFetched and any
                    // earlier amount, so Pay keeps repeating the lookup.
                    if (blockField == 1) {
                        accountFetched = ""
                        remaining_amount.text.clear()
                        remaining_amount_parent.visibility = View.GONE
                        internalError(getString(R.string.guest_blocked_account))
                    } else {
                        // Double.toString gives text such as "12.5" or "0.0", and Pay sends
                        // exactly this text.
                        remaining_amount.setText(amountDue.toString())
                        remaining_amount_parent.visibility = View.VISIBLE
                        accountFetched = accountNumberText
                    }
                } else {
                    // A failed lookup hides any earlier amount so it cannot be paid against, and
                    // Pay looks the account up again.
                    accountFetched = ""
                    remaining_amount.text.clear()
                    remaining_amount_parent.visibility = View.GONE
                    internalError(response)
                }
            })
        } else {
            App.internetError(this)
        }
    }

    fun internalError(error: String) {
        // Only the first "error;" is removed, so "error;Not found" shows as "Not found".
        val dialog = App.getDialog(this, getString(R.string.warning), error.replaceFirst("error;", ""))
        dialog.setPositiveButton(getString(android.R.string.ok), null)
        dialog.show()
    }

    /**
     * The checks run in order, and the first failure shows its toast and returns false. Civil ID
     * validity is decided by App.isValidCivilId.
     */
    fun isDataValid(civilIDText: String, accountNumberText: String, amount: String): Boolean {
        if (!App.isValidCivilId(civilIDText)) {
            Toast.makeText(this, getString(R.string.civil_id_error), Toast.LENGTH_SHORT).show()
            return false
        }
        if (accountNumberText.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.account_number_error), Toast.LENGTH_SHORT).show()
            return false
        }
        if (amount.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.amount_error), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
