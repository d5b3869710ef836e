/*
 * Shows one swipeable page per loan account received under "LOANS_DATA" and keeps the navigation
 * bar title set to the visible account's id. The locale saved under "Language" is applied in
 * attachBaseContext, before onCreate runs. onCreate reads the list, sets the first account as the
 * title, makes the summary view open Summary with the same list, and attaches an adapter that
 * builds an AccountFrag per position.
 */
package com.velvaro.app.accounts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import java.util.Locale

class AccountsPager : AppCompatActivity() {

    private lateinit var pagerAdapter: AccountsAdapter

    companion object {
        /**
         * Holds the most recently created pager; assigned in onCreate and cleared when that pager
         * is destroyed.
         */
        var instance : AccountsPager? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accounts)
        AccountsPager.instance = this

        val loansList = intent.extras!!.getSerializable("LOANS_DATA") as ArrayList<AccountItem>
        App.setNavigationBar(this, loansList[0].accountId)
        var summary = findViewById<TextView>(R.id.summary)
        summary.visibility = View.VISIBLE
        findViewById<TextView>(R.id.summary).setOnClickListener{
            val intent = Intent(this, Summary::class.java)
            intent.putExtra("LOANS_DATA", loansList)
            startActivity(intent)
        }
        findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager), true)
        val fragmentManager = supportFragmentManager
        pagerAdapter = AccountsAdapter(fragmentManager, loansList)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Swiping to position 2, for example, shows loansList[2].accountId as the title.
                findViewById<TextView>(R.id.navigation_bar_title).text = loansList[position].accountId
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Compares by identity so that destroying an older pager leaves a newer pager's reference
        // in place.
        if (instance === this) instance = null
    }

    inner class AccountsAdapter(fragmentManager : FragmentManager,
                                private val accounts : ArrayList<AccountItem>): FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            // FragmentStatePagerAdapter may destroy pages and call this again for the same
            // position, so each call builds a fresh fragment from that account and the full list.
            return AccountFrag.newInstance(accounts[position], accounts)
        }

        override fun getCount(): Int {
            return accounts.count()
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // Falls back to "en" when no language has been saved.
        var locale = Locale(App.instance.preferences.getString("Language", "en"))

        super.attachBaseContext(ContextWrapper.wrap(newBase, locale))
    }
}
