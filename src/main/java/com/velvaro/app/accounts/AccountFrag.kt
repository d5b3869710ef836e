/*
 * Shows one loan account's figures in a fragment, using the AccountItem and loan list that
 * newInstance puts in its arguments. onViewCreated fills the text fields and a progress ring, then
 * wires two buttons. One fetches the loan history from the back office and opens HistoryPager with
 * a repayment list and a statement list. The other opens Payment with the loan list and the
 * account id, and appears only for open accounts whose blockField is 0.
 */
package com.velvaro.app.accounts

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.R
import com.velvaro.app.accounts.history.HistoryPager
import com.velvaro.app.accounts.history.RepaymentItem
import com.velvaro.app.accounts.history.StatementItem
import com.velvaro.app.payment.Payment
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class AccountFrag : Fragment() {
    companion object {
        /**
         * The keys ACCOUNT and LOANS_DATA must match the ones read in onViewCreated, which asserts
         * the account is present. The loan list is stored as a Serializable and passed on
         * unchanged to Payment.
         */
        fun newInstance(account: AccountItem, loansList: ArrayList<AccountItem>): AccountFrag {
            val args = Bundle()
            args.putParcelable("ACCOUNT", account)
            args.putSerializable("LOANS_DATA", loansList)
            val fragment = AccountFrag()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val account = arguments!!.getParcelable<AccountItem>("ACCOUNT")!!
        val loansList = arguments!!.getSerializable("LOANS_DATA")
        // Whole-number format with CEILING rounding and English grouping, used for the tenure and
        // months-left fields: 3.2 shows as 4, 3.0 stays 3, and 1234 shows as 1,234.
        val nf = DecimalFormat.getInstance(Locale.ENGLISH)
        nf.roundingMode = RoundingMode.CEILING
        nf.minimumFractionDigits = 0
        nf.maximumFractionDigits = 0

        requireView().findViewById<TextView>(R.id.loan_amount).text = App.format(account.loanAmount)
        requireView().findViewById<TextView>(R.id.interest_rate_text).text = App.format(account.installmentsAmount)
        requireView().findViewById<TextView>(R.id.tenure).text = nf.format(account.monthsTillMaturity)
        requireView().findViewById<TextView>(R.id.remaining_amount).text = App.format(account.balanceAmount)
        // The status text is chosen only by stillOpen, so a closed account shows loan_closed
        // whatever its balance.
        requireView().findViewById<TextView>(R.id.account_status).text = getString(if (account.stillOpen) R.string.active else R.string.loan_closed)
        requireView().findViewById<TextView>(R.id.months_number).text = nf.format(getMonthsTillMaturity(account))
        requireView().findViewById<TextView>(R.id.due_amount).text = App.format(account.amountDue)
        requireView().findViewById<TextView>(R.id.loan_type).text = account.productType

        // Remaining balance as a share of the loan, scaled to 70
        val value = (account.balanceAmount * 70 / account.loanAmount).toInt()
        Log.e("Account", "Value $value")

        // For a balance of 499 on a loan of 1000 the value is 499 * 70 / 1000 = 34.93, which toInt
        // cuts to 34.
        requireView().findViewById<ProgressBar>(R.id.circle_progress_bar).progress = value

        requireView().findViewById<LinearLayout>(R.id.repayments_bt).setOnClickListener {
            // A blocking spinner the user cannot cancel; the response listener dismisses it as its
            // first step, before the reply is checked.
            val dialog = ProgressDialog(view.context).apply {
                isIndeterminate = true
                setCancelable(false)
                show()
                setContentView(R.layout.loading)
            }

            val backOffice = App.instance.backOffice
            // The user id comes from preferences, and "-1" is sent when none is stored.
            backOffice.getLoanHistory(
                    App.instance.preferences.getString("USER_ID", "-1"),
                    account.accountId,
                    Response.Listener<Any> { response ->
                        dialog.dismiss()
                        // Replies starting with "error;" only close the dialog. Anything else is
                        // parsed as JSON whose data object must hold the repayment, payments and
                        // statement arrays.
                        if (!(response as String).startsWith("error;")) {
                            val payload = JSONObject(response).getJSONObject("data")
                            val repaymentArray = payload.getJSONArray("repayment")
                            val payments = ArrayList<RepaymentItem>()
                            // The range 0..length-1 is empty for an empty array, so no rows give
                            // an empty list. Amounts and numbers arrive as strings and are parsed
                            // here, so non-numeric text throws.
                            for (i in 0..(repaymentArray.length() - 1)) {
                                val item = repaymentArray.getJSONObject(i)
                                val date = item.getString("due_date")
                                val received = item.getString("received_amount").toDouble()
                                val due = item.getString("installment_amount").toDouble()
                                val number = item.getString("number").toInt()
                                payments.add(RepaymentItem(date, received, due, number))
                            }

                            // The statement merges two sources without sorting. Online payments
                            // come first, labelled ONLINE PAYMENT and CR with flag 1, then
                            // statement rows with their own description and type and flag 0, each
                            // in server order.
                            val statement = ArrayList<StatementItem>()
                            val paymentsArray = payload.getJSONArray("payments")
                            for (i in 0..(paymentsArray.length() - 1)) {
                                val item = paymentsArray.getJSONObject(i)
                                val date = item.getString("date")
                                val amount = item.getString("amount")
                                statement.add(StatementItem(date, "ONLINE PAYMENT", amount, "CR", 1))
                            }

                            val statementArray = payload.getJSONArray("statement")
                            for (i in 0..(statementArray.length() - 1)) {
                                val item = statementArray.getJSONObject(i)
                                val date = item.getString("pay_date")
                                val desc = item.getString("description")
                                val amount = item.getString("amount")
                                val type = item.getString("transaction_type")
                                statement.add(StatementItem(date, desc, amount, type, 0))
                            }

                            // Both lists go to HistoryPager as extras under REPAYMENTS and
                            // STATEMENT.
                            val intent = Intent(activity, HistoryPager::class.java)
                            intent.putExtra("REPAYMENTS", payments)
                            intent.putExtra("STATEMENT", statement)
                            startActivity(intent)
                        }
                    }
            )
        }

        val payBt = requireView().findViewById<TextView>(R.id.pay_bt)
        // Paying is offered only while the account is open and blockField is 0. INVISIBLE hides
        // the button but keeps its space in the layout.
        if (account.stillOpen && account.blockField == 0) {
            payBt.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pay_bt).setOnClickListener {
                val intent = Intent(activity, Payment::class.java)
                intent.putExtra("LOANS_DATA", loansList)
                intent.putExtra("ACCOUNT_ID", account.accountId)
                // FORWARD_RESULT hands this activity's result target on to Payment, so any result
                // Payment sets goes to whichever activity started this one for a result.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                startActivity(intent)
            }
        } else {
            payBt.visibility = View.INVISIBLE
        }
    }

    // Support Fragment 28.0.0 has no requireView(): the view created in onCreateView.
    private fun requireView(): View = view!!

    private fun getMonthsTillMaturity(account: AccountItem): Double {
        // Left as a fraction: the CEILING format counts a part installment as a month, so balance
        // 1000 and installment 300 give 3.33, shown as 4.
        return account.balanceAmount / account.installmentsAmount
    }

    private fun monthsBetween(minDate: Date, maxDate: Date): Int {
        val cal = Calendar.getInstance()

        // Start from the earlier date and count months up to the later one
        val max: Date
        if (minDate.before(maxDate)) {
            cal.setTime(minDate)
            max = maxDate
        } else {
            cal.setTime(maxDate)
            max = minDate
        }

        var monthsBetween = 0
        while (cal.time.before(max)) {
            cal.add(Calendar.MONTH, 1)
            monthsBetween++
        }
        return monthsBetween - 1
    }
}
