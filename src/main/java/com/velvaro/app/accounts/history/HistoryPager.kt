/*
 * Shows repayment history and statement history as two swipeable pages inside one activity.
 * onCreate reads both lists from the launching intent, hands them to HistoryAdapter, sets that
 * adapter on the ViewPager and links the tab dots to the pager. A page-change listener then keeps
 * the navigation bar title matched to the visible page. attachBaseContext runs before onCreate and
 * applies the language saved in preferences.
 */
package com.velvaro.app.accounts.history

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import java.util.Locale

class HistoryPager : AppCompatActivity() {

    private lateinit var pagerAdapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accounts)
        // Both extras are required: the !! calls throw if the intent carries no extras, and a
        // missing key fails at assignment to the non-null type.
        val repayments: ArrayList<RepaymentItem> = intent!!.extras!!.getParcelableArrayList("REPAYMENTS")
        val statement: ArrayList<StatementItem> = intent!!.extras!!.getParcelableArrayList("STATEMENT")
        // The starting title is repayments because page 0 is shown first.
        App.setNavigationBar(this, getString(R.string.repayments))

        // Passing true lets the tabs refresh when the adapter is assigned afterwards, so this
        // order still gives one dot per page.
        findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager), true)
        pagerAdapter = HistoryAdapter(supportFragmentManager, repayments, statement)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // Keeps the navigation bar title in sync with the selected page
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // getCount is 2, so only positions 0 and 1 occur; any other position would
                    // leave the title unchanged.
                    when (position) {
                        0 -> findViewById<TextView>(R.id.navigation_bar_title).text = getString(R.string.repayments)
                        1 -> findViewById<TextView>(R.id.navigation_bar_title).text = getString(R.string.statements)
                    }
                }
            }
        )
    }

    /**
     * The state adapter may destroy and rebuild page fragments, calling getItem again with the
     * same two lists.
     */
    inner class HistoryAdapter(fragmentManager: FragmentManager, private val repayments: ArrayList<RepaymentItem>, private val statements: ArrayList<StatementItem>): FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Every position except 0 gets the statements page, which with two pages means
                // position 1.
                0 -> HistoryFrag.newInstanceRepayments(repayments)
                else -> HistoryFrag.newInstanceStatements(statements)
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Uses the locale saved under "Language", defaulting to "en", so strings loaded later
        // appear in that language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }
}
