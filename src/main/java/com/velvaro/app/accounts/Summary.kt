/*
 * Displays the loan accounts passed in by the launching intent as a list. Before anything else,
 * the activity wraps its base context with a locale read from the app preferences. onCreate then
 * takes the serialized account list from the intent extras and hands it to ListViewAdapter. The
 * adapter turns each AccountItem into a row of four labelled text fields, reusing recycled rows
 * through a ViewHolder kept in each row's tag.
 */
package com.velvaro.app.accounts

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R

import java.util.Locale

class Summary : AppCompatActivity() {

    class ListViewAdapter(private val context: Context, private val dataSource: ArrayList<AccountItem>) : BaseAdapter() {

        private val inflater: LayoutInflater
                = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItem(position: Int): Any {
            return dataSource[position]
        }

        /**
         * The row position doubles as its id, so ids only stay meaningful while the list is
         * unchanged.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return dataSource.size
        }

        /**
         * A null convertView means a new row is inflated and its four TextViews are looked up once
         * and cached in a ViewHolder set as the tag; a recycled row gets that holder back, so
         * every reused row must have come from this method.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder

            if (convertView == null) {
                view = inflater.inflate(R.layout.account_list_item, parent, false)
                holder = ViewHolder()
                holder.accountNumber = view.findViewById(R.id.account_id) as TextView
                holder.loanAmount = view.findViewById(R.id.loan_amount) as TextView
                holder.remainingAmount = view.findViewById(R.id.remaining_amount) as TextView
                holder.status = view.findViewById(R.id.status) as TextView
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            val item = getItem(position) as AccountItem

            // Each label comes from a string resource used as a format pattern, so the account id
            // and the amounts formatted by App.format are substituted into localized text.
            holder.accountNumber.text = String.format(
                context.getString(R.string.summary_loan_account), item.accountId)
            holder.loanAmount.text = String.format(
                context.getString(R.string.summary_loan_amount), App.format(item.loanAmount))
            holder.remainingAmount.text = String.format(
                    context.getString(R.string.summary_loan_remaining), App.format(item.balanceAmount))
            // Open loans show the active label and all others the closed label; both branches
            // assign, so a recycled row never keeps an old status.
            holder.status.text = if (item.stillOpen) context.getString(R.string.active) else context.getString(R.string.loan_closed)
            return view
        }

        private class ViewHolder {
            lateinit var accountNumber: TextView
            lateinit var loanAmount: TextView
            lateinit var remainingAmount: TextView
            lateinit var status: TextView
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // Falls back to "en" when no Language preference is stored; this runs before onCreate, so
        // strings resolved later use that locale.
        val lang = App.instance.preferences.getString("Language", "en")
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.summary)
        App.setNavigationBar(this, getString(R.string.summary))
        // Get the loans that user has
        val loans = intent.extras!!.getSerializable("LOANS_DATA") as ArrayList<AccountItem>
        // The adapter receives the activity as its context, which carries the locale wrapped in
        // attachBaseContext.
        val listView = findViewById(R.id.listview) as ListView
        listView.adapter = ListViewAdapter(this@Summary, loans)
    }

}
