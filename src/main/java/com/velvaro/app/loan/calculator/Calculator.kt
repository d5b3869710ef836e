/*
 * Lets the user pick a loan product and an optional promotion, set amount, term and down payment
 * on seek bars, and ask the back office for an installment calculation. Products arrive as JSON
 * strings in the PRODUCTS extra and are shown in a cover flow. Each product or promotion change
 * goes through setSeekBarParams, which resets the shared amount, period, roi and down_payment
 * fields to that object's minimums and rebinds the seek bar listeners. Those listeners then write
 * the user's choices into the same fields. The submit handler reads them, posts amount minus down
 * payment with period and rate, and on a non-error reply forwards the figures to
 * CalculatorResults.
 */
package com.velvaro.app.loan.calculator

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.SeekBar

import at.technikum.mti.fancycoverflow.FancyCoverFlow
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter

import com.android.volley.Response
import com.velvaro.app.App
import com.velvaro.app.App.Companion.STEPS_AMOUNT
import com.velvaro.app.App.Companion.STEPS_TERMS
import com.velvaro.app.App.Companion.dpToPx
import com.velvaro.app.App.Companion.getDialog
import com.velvaro.app.App.Companion.isRTLConfig
import com.velvaro.app.App.Companion.setNavigationBar
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import com.velvaro.app.loan.OffersAdapter
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import java.util.Locale

import kotlinx.android.synthetic.main.activity_calculator.*

import org.json.JSONArray
import org.json.JSONObject

class Calculator : AppCompatActivity() {

    /**
     * Compared against each product's "product_type" value in the cover flow adapter to choose its
     * icon; any other value gets the question icon.
     */
    private val CASH = "Cash Loan"
    private val AUTOMOBILE = "Automobile Loan"
    private val FURNITURE = "Furniture Loan"
    private val MARINE = "Marine Loan"
    private val ELECTRICAL = "Electrical Loan"
    private val INSTALLMENT = "Installment Loan"
    private val COMMERCIAL = "Commercial Loan"
    /**
     * One JSON object string per product; positions match the cover flow positions.
     */
    lateinit var products: ArrayList<String>
    /**
     * Stays -1 until the first setSeekBarParams call in onCreate sets it to a minimum.
     */
    private var amount = -1
    private var period = -1
    private var roi: Double = 0.0
    /**
     * Holds the shown product name, read from product_type_ar under an RTL configuration and from
     * product_type otherwise; it is logged and sent to the results screen.
     */
    private var productType = "null"
    /**
     * Null while no promotion is chosen; each product change clears it.
     */
    private var offer: String? = null
    /**
     * Subtracted from amount when submitting, whether or not the down-payment panel is visible.
     */
    private var down_payment: Int = 0
    /**
     * The product picked in the cover flow. It stays unchanged while a promotion is chosen, so
     * down-payment visibility follows the product, not the promotion.
     */
    private var parentType = JSONObject()

    override fun attachBaseContext(newBase: Context) {
        // Applies the saved "Language" preference, defaulting to "en", before any resources are
        // resolved.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)

        setNavigationBar(this, getString(R.string.calculate_title))

        // Throws if the extras are missing, and onCreate later needs at least one entry.
        products = intent.extras!!.getSerializable("PRODUCTS") as ArrayList<String>

        val adapter = OffersAdapter(this, ArrayList())
        spinner_offers.adapter = adapter

        spinner_offers.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Get selected item
                if (position == 0) {
                    // The first entry is the "without promotions" placeholder, so the limits of
                    // the product currently selected in the cover flow are restored, which also
                    // clears offer.
                    setSeekBarParams(JSONObject(products[horizontal_scroll_view.selectedItemPosition]), true)
                } else {
                    // A promotion must carry the same limit and rate keys as a product; a missing
                    // key makes getInt throw.
                    val sel = spinner_offers.adapter.getItem(position) as JSONObject

                    setSeekBarParams(sel, false)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Must come before setSeekBarParams, which reads parentType's "id"; the initial empty
        // JSONObject has no "id" and getInt would throw.
        parentType = JSONObject(products[0])

        setSeekBarParams(JSONObject(products[0]), true)
        horizontal_scroll_view.adapter = FancyCoverFlowSampleAdapter(this, products)
        horizontal_scroll_view.setSelection(0)
        // Click and selection run the same update, so both tapping and scrolling to a product
        // reset the calculator.
        horizontal_scroll_view.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                parentType = JSONObject(products[position])
                setSeekBarParams(JSONObject(products[position]), true)
            }
        }
        horizontal_scroll_view.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                parentType = JSONObject(products[position])
                setSeekBarParams(JSONObject(products[position]), true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        submit_bt.setOnClickListener {
            // Check Network
            if (App.isOnline(this)) {
                val dialog = ProgressDialog(this)
                dialog.isIndeterminate = true
                dialog.setCancelable(false)
                dialog.show()

                // Called after show() so that it replaces the view ProgressDialog builds when
                // first shown.
                dialog.setContentView(R.layout.loading)
                // Log submit
                Answers.getInstance().logContentView(ContentViewEvent()
                        .putContentName("Calculator")
                        .putCustomAttribute("Product Type", productType)
                        .putCustomAttribute("Amount", amount)
                        .putCustomAttribute("Period", period))

                // Send Data
                App.instance.backOffice.postCalculator(amount - down_payment, period, roi, Response.Listener<Any> { response ->
                    if (!isFinishing) {
                        // The dialog is dismissed and results handled only while the activity is
                        // not finishing.
                        dialog.dismiss()

                        // Replies starting with "error" are messages for the user; anything else
                        // must be JSON with a "data" object holding emi, total_amount and
                        // first_payment.
                        val result = response as String
                        // Error Handling
                        if (!result.startsWith("error")) {
                            // Starting results Activity
                            val jsonObject = JSONObject(result)
                            val intent = Intent(this@Calculator, CalculatorResults::class.java)
                            intent.putExtra("INSTALLMENT", jsonObject.getJSONObject("data").getDouble("emi"))
                            intent.putExtra("INTEREST", roi)
                            intent.putExtra("TOTAL_LOAN", jsonObject.getJSONObject("data").getDouble("total_amount"))
                            intent.putExtra("START_DATE", jsonObject.getJSONObject("data").getString("first_payment"))
                            intent.putExtra("PRODUCTS", products)
                            // AMOUNT is the gross seek bar amount, not the net amount posted.
                            intent.putExtra("AMOUNT", amount)
                            intent.putExtra("PERIOD", period)
                            intent.putExtra("PRODUCT_TYPE", productType)
                            intent.putExtra("OFFER", offer)
                            intent.putExtra("DOWN_PAYMENT", down_payment)
                            startActivity(intent)
                        } else {
                            internalError(result);
                        }
                    }
                })
            } else {
                App.internetError(this)
            }
        }
    }

    private fun internalError(result: String) {
        // Strips only the first literal "error;": "error;Amount too low" shows "Amount too low",
        // while a bare "error" is shown unchanged.
        getDialog(this, getString(R.string.warning), result.replaceFirst("error;", "")).setPositiveButton(getString(android.R.string.ok), null).show()
    }

    /**
     * Resets every input to the minimums of the given product or promotion. isLoan true means a
     * product: it sets productType and the title, clears offer and rebuilds the promotion spinner.
     * False means a promotion: it only sets offer.
     */
    private fun setSeekBarParams(jsonObject: JSONObject, isLoan: Boolean) {
        val amountStep = STEPS_AMOUNT

        // Amount
        val maxAmount = jsonObject.getInt("max_amount")
        val minAmount = jsonObject.getInt("min_amount")

        // Period
        val periodStep = STEPS_TERMS

        val maxPeriod = jsonObject.getInt("max_tenure")
        val minPeriod = jsonObject.getInt("min_tenure")

        // Min Down payment
        val minDownPayment = jsonObject.getInt("min_down_payment")

        roi = jsonObject.getDouble("rate_of_interest")

        amount = minAmount
        period = minPeriod
        down_payment = minDownPayment

        if (isLoan) {
            if (isRTLConfig(this)) {
                productType = jsonObject.getString("product_type_ar");
                loan_type_text.text = jsonObject.getString("product_type_ar")
            } else {
                productType = jsonObject.getString("product_type");
                loan_type_text.text = jsonObject.getString("product_type")
            }
        } else {
            if (isRTLConfig(this)) {
                offer = jsonObject.getString("product_type_ar")
            } else {
                offer = jsonObject.getString("product_type")
            }
        }

        loan_amount_text.text = minAmount.toString()
        loan_terms_text.text = minPeriod.toString()


        // The previous listener would map the resets below (setMax reports progress too) with the
        // previous minimum, overwriting amount.
        seek_bar_loan_amount.setOnSeekBarChangeListener(null)
        // Only the amount listener is detached. The term and down-payment listeners ignore changes
        // not made by the user, so these resets leave period and down_payment as just set.
        seek_bar_loan_amount.progress = 0
        seek_bar_loan_terms.progress = 0
        seek_bar_downpayment.progress = 0

        // Integer division. With min 5000, max 50000 and a step of 1000 the bar has 45 positions;
        // if the range is not a multiple of the step, the top position stops below max.
        seek_bar_loan_amount.max = (maxAmount - minAmount) / amountStep
        seek_bar_loan_terms.max = (maxPeriod - minPeriod) / periodStep

        minimum_amount.text = minAmount.toString()
        maximum_amount.text = maxAmount.toString()

        minimum_terms.text = minPeriod.toString()
        maximum_terms.text = maxPeriod.toString()

        // The panel is shown only when the selected product's id is 21.
        calculator_downpayment.visibility = if (parentType.getInt("id") == 21) View.VISIBLE else View.GONE

        // The down-payment bar runs in units of 1 from 0 to maxAmount, not from the minimum.
        seek_bar_downpayment.max = maxAmount
        minimum_downpayment.text = minDownPayment.toString()
        maximum_downpayment.text = maxAmount.toString()
        downpayment_text.text = minDownPayment.toString()

        seek_bar_loan_amount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // With min 5000 and a step of 1000, progress 3 gives 8000. Unlike the other bars,
                // this applies programmatic changes too.
                val temp = minAmount + progress * amountStep
                loan_amount_text.text = temp.toString()
                amount = temp
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        seek_bar_loan_terms.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val temp = minPeriod + progress * periodStep
                    loan_terms_text.text = temp.toString()
                    period = temp
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        seek_bar_downpayment.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Dragging below the minimum snaps the thumb back. With minimum 2000, progress
                    // 500 sets both down_payment and the bar to 2000.
                    if (progress < minDownPayment) {
                        down_payment = minDownPayment
                        seekBar.progress = down_payment
                        downpayment_text.text = down_payment.toString()
                    } else {
                        downpayment_text.text = progress.toString()
                        down_payment = progress
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        if (isLoan) {
            offer = null
            val promotions = if (jsonObject.has("promotions")) jsonObject.getJSONArray("promotions") else JSONArray()
            val adapterOffer = ArrayList<JSONObject>()

            if (promotions.length() > 0) {
                // Placeholder entry at position 0, named in both language fields so the adapter
                // can show either.
                val json = JSONObject()
                json.put("product_type", getString(R.string.without_promotions))
                json.put("product_type_ar", getString(R.string.without_promotions))
                adapterOffer.add(json)

                for (i in 0..promotions.length() - 1) {
                    adapterOffer.add(promotions.getJSONObject(i))
                }

                (spinner_offers.adapter as OffersAdapter).changeData(adapterOffer)
                // Keeps the placeholder selected after each product change, matching offer being
                // null.
                spinner_offers.setSelection(0)
                offers_parent.visibility = View.VISIBLE
            } else {
                offers_parent.visibility = View.GONE
            }
        }
    }

    /**
     * Shows one icon per product string. getItem parses the string again on every call.
     */
    inner class FancyCoverFlowSampleAdapter(private val mContext: Activity, private val itemsArray: ArrayList<String>) : FancyCoverFlowAdapter() {

        override fun getCount(): Int {
            return itemsArray.size
        }

        override fun getItem(i: Int): JSONObject {
            return JSONObject(itemsArray[i])
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * A recycled view is reused as is, so size and mirroring are set only on creation, while
         * the icon, padding and white tint are applied on every bind.
         */
        override fun getCoverFlowItem(i: Int, reuseableView: View?, viewGroup: ViewGroup): View? {
            var customView = reuseableView

            var image: ImageView

            if (customView != null) {
                image = customView as ImageView

            } else {

                image = ImageView(viewGroup.context)
                image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                image.layoutParams = FancyCoverFlow.LayoutParams(dpToPx(mContext, 65), dpToPx(mContext, 35))

                if (isRTLConfig(mContext)) {
                    // Mirrors the icon horizontally under a right-to-left configuration.
                    image.scaleX = -1f
                }
            }
            // Uses the product_type field even in RTL, because the icon constants match those
            // values.
            val product_type = getItem(i).get("product_type")

            image.setImageResource(if (product_type == CASH) R.drawable.money_bill_alt else
                if (product_type == AUTOMOBILE) R.drawable.car else
                    if (product_type == FURNITURE) R.drawable.ic_couch_solid else
                        if (product_type == MARINE) R.drawable.ship else
                            if (product_type == ELECTRICAL) R.drawable.lightbulb else
                                if (product_type == INSTALLMENT) R.drawable.home_solid else
                                    if (product_type == COMMERCIAL) R.drawable.university else R.drawable.question)
            image.setPaddingRelative(dpToPx(viewGroup.context, 13), 0, dpToPx(viewGroup.context, 13), 0)
            image.setColorFilter(Color.WHITE)

            return image
        }
    }

}
