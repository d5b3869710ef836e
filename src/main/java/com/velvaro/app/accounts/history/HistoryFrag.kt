/*
 * Shows either a repayment schedule or a list of payment statements in one fragment, chosen by
 * which argument key is present. The companion factories store the list under "REPAYMENTS" or
 * "STATEMENTS". onViewCreated checks for the repayment key, reads the matching list and builds a
 * HistoryAdapter with a flag that decides how every row is cast and filled. HistoryAdapter is an
 * inner class so it can reach the fragment's activity, context and getString, and it is created
 * only after the view exists.
 */
package com.velvaro.app.accounts.history

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.velvaro.app.App
import com.velvaro.app.R

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryFrag : Fragment() {

    inner class HistoryAdapter(private val dataSource: ArrayList<Serializable>, private val isRepayment: Boolean) : BaseAdapter() {

        /**
         * Resolved once when the adapter is built, so the fragment must already be attached to an
         * activity at that moment.
         */
        private val inflater: LayoutInflater
                = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return dataSource[position]
        }

        override fun getCount(): Int {
            return dataSource.size
        }

        /**
         * Both item kinds share one row layout, so recycled rows can move between modes and every
         * field that varies is set in each branch.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = inflater.inflate(R.layout.history_item, parent, false)
                holder = ViewHolder()
                holder.dueDate = view.findViewById(R.id.due_date) as TextView
                holder.dueDateLabel = view.findViewById(R.id.due_date_label) as TextView
                holder.line1 = view.findViewById(R.id.line1) as TextView
                holder.line2 = view.findViewById(R.id.line2) as TextView
                holder.line3 = view.findViewById(R.id.line3) as TextView
                view.tag = holder
            } else {
                // get view holder back...
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            // The flag fixes the item type for the whole list; an element of the other type would
            // fail at the cast.
            if (isRepayment) {
                val repayment = getItem(position) as RepaymentItem
                // sdfInput parses the stored date string and sdfOutput formats it for display as
                // day/month/year; parse throws if due_date does not match the pattern.
                val sdfOutput = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                val sdfInput = SimpleDateFormat("yyyy-MM-dd hh:mm:ss.ss", Locale.ENGLISH)
                holder.dueDate.text = sdfOutput.format(sdfInput.parse(repayment.due_date))
                holder.dueDateLabel.visibility = View.VISIBLE

                // The due date is parsed again here to compare it with the current time.
                val due = sdfInput.parse(repayment.due_date)
                val today = Date()
                // Black is set first because a recycled row may still carry green or red from an
                // earlier item.
                holder.dueDate.setTextColor(context!!.resources.getColor(android.R.color.black))
                // Full payment wins over lateness: received 500 of 500 shows green even when
                // overdue, while received 0 of 500 with a due date before now shows red.
                if (repayment.received_amount == repayment.installment_amount)
                    holder.dueDate.setTextColor(context!!.resources.getColor(android.R.color.holo_green_dark))
                else if (due.before(today))
                    holder.dueDate.setTextColor(context!!.resources.getColor(android.R.color.holo_red_dark))
                holder.line1.text = getString(R.string.repayment_due) + ": " +
                    App.format(repayment.installment_amount) + getString(R.string.coin)
                holder.line2.text = getString(R.string.received_amount) + ": " +
                    App.format(repayment.received_amount) + getString(R.string.coin)
                holder.line3.text = getString(R.string.installments_number) + ": " + repayment.number
            } else {
                val statement = getItem(position) as StatementItem
                val sdfOutput = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                // Statements with pending equal to 1 are parsed with the pattern lacking the
                // trailing ".ss" part; any other pending value uses the longer pattern.
                val sdfInput = if (statement.pending == 1)
                    SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH)
                else
                    SimpleDateFormat("yyyy-MM-dd hh:mm:ss.ss", Locale.ENGLISH)
                holder.dueDate.text = sdfOutput.format(sdfInput.parse(statement.pay_date))
                // The label is hidden for statements, which is why the repayment branch sets it
                // back to VISIBLE on reused rows.
                holder.dueDateLabel.visibility = View.GONE
                holder.line1.text = getString(R.string.method) + ": " + statement.transaction_type
                holder.line2.text = getString(R.string.amount_paid) + ": " +
                        App.format(statement.amount) + getString(R.string.coin)
                holder.line3.text = statement.description
            }
            return view
        }

        private inner class ViewHolder {
            lateinit var dueDate: TextView
            lateinit var dueDateLabel: TextView
            lateinit var line1: TextView
            lateinit var line2: TextView
            lateinit var line3: TextView
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The REPAYMENTS key alone picks the mode; without it the STATEMENTS list is read, and a
        // bundle holding neither gives null, which throws at the non-null cast.
        val isRepayment = arguments!!.containsKey("REPAYMENTS")
        val dataSet: ArrayList<Serializable> = if (isRepayment)
            arguments!!.getSerializable("REPAYMENTS") as ArrayList<Serializable>
        else
            arguments!!.getSerializable("STATEMENTS") as ArrayList<Serializable>

        // getView() returns the root inflated in onCreateView, which is non-null by the time
        // onViewCreated runs.
        val listView = getView()!!.findViewById(R.id.listview) as ListView
        listView.adapter = HistoryAdapter(dataSet, isRepayment)
    }

    companion object {
        /**
         * The argument key written here is the one onViewCreated tests, so the two must stay in
         * step.
         */
        fun newInstanceRepayments(repayments: ArrayList<RepaymentItem>): Fragment {
            val args = Bundle()
            args.putSerializable("REPAYMENTS", repayments)
            val historyFrag = HistoryFrag()
            historyFrag.arguments = args
            return historyFrag
        }

        fun newInstanceStatements(statements: ArrayList<StatementItem>): Fragment {
            val args = Bundle()
            args.putSerializable("STATEMENTS", statements)
            val historyFrag = HistoryFrag()
            historyFrag.arguments = args
            return historyFrag
        }
    }
}
