/*
 * Lets the user choose open, unblocked loan accounts, set an amount for each, and send them
 * together as one payment request. Every eligible account becomes a tappable row in a
 * LinearLayout. Tapping a row toggles it in PaymentsAdapter, which backs the ListView of chosen
 * accounts and keeps a map from account id to amount. Amount edits update that map and call
 * updatePayButton to refresh the button label. The pay button turns the map into a JSON array,
 * posts it through backOffice, and on success opens PaymentWebview with the returned URL.
 */
package com.velvaro.app.payment

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.CustomEditText
import com.velvaro.app.R
import com.velvaro.app.UpdateListener
import com.velvaro.app.accounts.AccountItem
import java.util.Arrays
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Payment : AppCompatActivity() {

    /**
     * Builds a Locale from the stored "Language" preference, which defaults to "en", and passes
     * the base context through ContextWrapper.wrap. Resources then resolve in that language before
     * onCreate inflates any layout.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(App.instance.preferences.getString("Language", "en"))

        super.attachBaseContext(ContextWrapper.wrap(newBase, locale))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // The extras are force-unwrapped, so launching without extras throws. ACCOUNT_ID may be
        // absent, in which case no account is preselected.
        val accounts = intent.extras!!.getSerializable("LOANS_DATA") as ArrayList<AccountItem>
        val accountToOpen = intent.extras!!.getString("ACCOUNT_ID")
        // Indexed by position in the full accounts list, not by shown rows, so skipped accounts
        // simply stay false.
        val selectedItems = BooleanArray(accounts.size)
        Arrays.fill(selectedItems, false)

        App.setNavigationBar(this, getString(R.string.payment))

        val paymentsList = findViewById(R.id.payments_parent) as ListView
        // The adapter starts empty and holds only the selected accounts. Every listener reaches
        // this same instance through paymentsList.adapter.
        paymentsList.adapter = PaymentsAdapter(this, ArrayList<AccountItem>())

        for (i in accounts.indices) {
            val accountItem = accounts[i]
            // Only accounts that are still open and have blockField 0 get a row.
            if (accountItem.stillOpen && accountItem.blockField == 0) {

                val accountRoot = layoutInflater.inflate(R.layout.payment_account_item, null)
                accountRoot.setFocusable(true)

                // A negative amountDue falls back to installmentsAmount. For example, amountDue -1
                // and installmentsAmount 250 display 250. The adapter uses the same rule.
                val amount = if (accountItem.amountDue < 0) accountItem.installmentsAmount else accountItem.amountDue

                val amountTxt = accountRoot.findViewById(R.id.amount) as TextView
                amountTxt.text = App.format(amount) + " " + getString(R.string.coin)
                val accountText = accountRoot.findViewById(R.id.account_number) as TextView
                accountText.setText(App.format(accountItem.accountId))
                // Copies the loop index so the listener flags the right entry in selectedItems.
                val position = i
                accountRoot.setOnClickListener( object:View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // A selected row turns white and leaves the adapter; an unselected row
                        // turns gray and joins it. The flag flips only after the adapter call.
                        if (selectedItems[position]) {
                            accountRoot.findViewById<View>(R.id.bg).setBackgroundResource(android.R.color.white)
                            var paymentsAdapter = paymentsList.adapter as Payment.PaymentsAdapter
                            paymentsAdapter.removeItem(accountItem)
                        } else {
                            accountRoot.findViewById<View>(R.id.bg).setBackgroundResource(R.color.medium_gray)
                            var paymentsAdapter = paymentsList.adapter as Payment.PaymentsAdapter
                            paymentsAdapter.addItem(accountItem)
                        }

                        selectedItems[position] = !selectedItems[position]
                    }
                })

                val parent = findViewById(R.id.accounts_list) as LinearLayout
                parent.addView(accountRoot)

                if (accountToOpen != null) {
                    // Preselects the account named by ACCOUNT_ID and marks it selected, so the
                    // first tap on that row deselects it.
                    if (accountItem.accountId.equals(accountToOpen)) {
                        accountRoot.findViewById<View>(R.id.bg).setBackgroundResource(R.color.medium_gray)
                        var paymentsAdapter = paymentsList.adapter as Payment.PaymentsAdapter
                        paymentsAdapter.addItem(accountItem)
                        selectedItems[position] = true
                    }
                }
            }
        }

        val payBt = findViewById(R.id.pay_bt) as TextView
        payBt.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // When offline, App.internetError is shown and nothing is sent.
                if (App.isOnline(this@Payment)) {
                    val progress = ProgressDialog(this@Payment)
                    progress.isIndeterminate = true
                    progress.setCancelable(false)
                    progress.show()
                    // Called after show(), so this layout replaces the content the dialog sets up
                    // while showing.
                    progress.setContentView(R.layout.loading)

                    val payments = JSONArray()
                    val paymentsAdapter = paymentsList.adapter as PaymentsAdapter
                    val hash = paymentsAdapter.getPayments()

                    // An empty map means no account is selected. The user gets a toast, the dialog
                    // closes, and nothing is posted.
                    if (hash.size == 0) {
                        Toast.makeText(this@Payment, this@Payment.getString(R.string.select_accounts_to_pay), Toast.LENGTH_SHORT).show()
                        progress.dismiss()
                        return
                    }

                    var sum = 0.0
                    // Each entry becomes {"number": id, "amount": value}. Zero or negative amounts
                    // are still sent; only the total is checked. For example, 100 and 0 send both
                    // entries, while 100 and -100 total 0 and are rejected.
                    for (key in hash.keys) {
                        val payment = JSONObject()
                        val value = hash[key]!!
                        payment.put("number", key)
                        payment.put("amount", value)
                        sum += value
                        payments.put(payment)
                    }

                    if (sum <= 0) {
                        Toast.makeText(this@Payment, this@Payment.getString(R.string.payment_greater_than_zero), Toast.LENGTH_SHORT).show()
                        progress.dismiss()
                        return
                    }

                    val lang = App.instance.preferences.getString("Language", "en")

                    // The callback does nothing once this activity is finishing.
                    App.instance.backOffice.postPayment(payments, lang, Response.Listener<Any> { response ->
                        if (!this@Payment.isFinishing()) {
                            progress.dismiss()

                            // A response starting with "error" goes to internalError. Any other
                            // response is parsed as JSON, and its data.paymentURL is opened.
                            val data = response as String
                            if (!data.startsWith("error")) {
                                val parsed = JSONObject(data)
                                val paymentUrl = parsed.getJSONObject("data").getString("paymentURL")
                                val i = Intent(this@Payment, PaymentWebview::class.java)
                                i.putExtra("URL", paymentUrl)
                                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target
                                // to PaymentWebview. finish() then removes the selection screen
                                // from the back stack.
                                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                                startActivity(i)
                                finish()
                            } else {
                                this@Payment.internalError(data)
                            }
                        }
                    })
                } else {
                     App.internetError(this@Payment)
                }
            }


        })
    }

    /**
     * Sums and counts only positive amounts. For example, {A:100, B:0, C:50} gives total 150 for 2
     * accounts and uses the for_x_accounts plural. With no positive amount, the plain pay label is
     * shown. Any exception is only printed.
     */
    private fun updatePayButton() {
        try {
            val paymentsList = findViewById(R.id.payments_parent) as ListView
            val paymentsAdapter = paymentsList.adapter as PaymentsAdapter
            val paymentsHash = paymentsAdapter.getPayments()

            var total = 0.0
            var validAccounts = 0
            for (account in paymentsHash.keys) {
                val debt = paymentsHash[account]!!
                if (debt > 0.0) {
                    total += debt
                    validAccounts++
                }
            }

            if (total <= 0 || validAccounts <= 0) {
                val payButton = findViewById(R.id.pay_bt) as TextView
                payButton.text = getString(R.string.pay_upper)
            } else {
                val payButton = findViewById(R.id.pay_bt) as TextView
                payButton.text = resources.getQuantityString(R.plurals.for_x_accounts, validAccounts, validAccounts, App.format(total))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Removes the first "error;" from the server text and shows the rest in a warning dialog with
     * an OK button.
     */
    internal fun internalError(error: String) {
        App.getDialog(this, getString(R.string.warning), error.replaceFirst("error;", "")).setPositiveButton(getString(android.R.string.ok), null).show()
    }

    /**
     * data lists the selected accounts in the order they were added. paymentsMap holds the amount
     * per accountId and is the source both for submitting the payment and for the button label.
     */
    class PaymentsAdapter(context: Payment, data: ArrayList<AccountItem>) : BaseAdapter() {

        private val context: Payment
        private val data: ArrayList<AccountItem>
        private val paymentsMap = HashMap<String, Double>()

        init {
            this.context = context
            this.data = data
        }

        /**
         * Uses the ViewHolder pattern: a fresh view is inflated and tagged, while a recycled view
         * reuses its tagged holder.
         */
        override fun getView(position: Int, inView: View?, parent: ViewGroup?): View {
            var view = inView
            val holder: ViewHolder

            if (view == null) {
                view = context.layoutInflater.inflate(R.layout.payment_item, parent, false)
                holder = ViewHolder()
                holder.accountNum = view!!.findViewById(R.id.account_num) as TextView
                holder.amount = view.findViewById(R.id.amount) as CustomEditText
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val accountItem = getItem(position) as AccountItem
            holder.accountNum.text = App.format(accountItem.accountId)

            // A stored amount wins, so an edited value survives rebinding. Otherwise the default
            // amount is shown and saved into the map.
            if (paymentsMap.containsKey(accountItem.accountId)) {
                holder.amount.setText(paymentsMap.get(accountItem.accountId).toString())
            } else {
                val amount: Double = if (accountItem.amountDue < 0) accountItem.installmentsAmount else accountItem.amountDue

                holder.amount.setText(amount.toString())
                paymentsMap.put(accountItem.accountId, amount)
            }

            // Listeners are reset on every bind, so a recycled view writes to the account it
            // currently shows, not a former one.
            holder.amount.setListener(object: UpdateListener {
                override fun update() {
                    updateMap(holder, accountItem)
                }
            })
            holder.amount.setOnFocusChangeListener(object: View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, focus: Boolean) {
                    // On focus loss, the map is updated only if the account is still there, so an
                    // account removed meanwhile is not added back.
                    if (!focus) {
                        if (paymentsMap.containsKey(accountItem.accountId)) {
                            updateMap(holder, accountItem);
                        }
                    }
                }

            })
            holder.amount.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, p0: Int, p1: KeyEvent?): Boolean {
                    updateMap(holder, accountItem)

                    // Returning false leaves the editor action to its default handling.
                    return false
                }

            })

            return view!!
        }

        private fun updateMap(holder: ViewHolder, accountItem: AccountItem) {
            val value = holder.amount.getText().toString()

            if (value.length > 0)
                paymentsMap.put(accountItem.accountId, value.toDoubleOrNull() ?: 0.0)
            else
                paymentsMap.put(accountItem.accountId, 0.0)

            context.updatePayButton()
        }

        override fun getItem(position: Int): Any {
            return data.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return data.size
        }

        /**
         * Appends the account and sets its default amount, replacing any amount edited before it
         * was removed.
         */
        fun addItem(item: AccountItem) {
            data.add(item)

            var amount: Double = if (item.amountDue < 0) item.installmentsAmount else item.amountDue
            paymentsMap.put(item.accountId, amount)

            notifyDataSetChanged()
            context.updatePayButton()
        }

        /**
         * Removes the account's amount and row. Once no rows remain, the whole map is cleared so
         * no amounts are left over.
         */
        fun removeItem(item: AccountItem) {
            paymentsMap.remove(item.accountId)

            data.remove(item)
            if (data.isEmpty()) {
                paymentsMap.clear()
            }

            notifyDataSetChanged()
            context.updatePayButton()
        }

        /**
         * Returns the live map, not a copy, so later edits show up in it.
         */
        fun getPayments(): HashMap<String, Double> {
           return paymentsMap
        }

        /**
         * Caches a row's views so getView does not repeat findViewById on recycled rows.
         */
        private class ViewHolder {
            internal lateinit var accountNum: TextView
            internal lateinit var amount: CustomEditText
        }
    }
}
