/*
 * Collects an applicant's job details, lets them pick a loan product and optional promotion, and
 * submits the whole application. onCreate pre-fills the job fields from the stored login JSON and
 * fills the amount, tenure and down payment fields from the launching intent. The two spinners
 * keep the limit fields (min/max amount, min/max tenure, min down payment) in step with the chosen
 * product or offer. isDataValid checks the form against those limits before the back office
 * applyForLoan call runs. Each spinner's tag holds the last position its listener acted on, so a
 * repeated callback for that same position is ignored.
 */
package com.velvaro.app.loan.apply

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.Main
import com.velvaro.app.R
import com.velvaro.app.loan.OffersAdapter

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ProfessionalDetails: AppCompatActivity() {

    /**
     * Limits for the current product or offer, all zero until a product or offer sets them. The
     * submit click passes their values at that moment to isDataValid.
     */
    var minAmount = 0
    var maxAmount = 0
    var minTenure = 0
    var maxTenure = 0
    var minDownPayment = 0
    /**
     * Each entry is one product as a JSON string; products[i] is shown at product spinner position
     * i + 1, because position 0 is the "select product" placeholder.
     */
    private lateinit var products:ArrayList<String>

    /**
     * Wraps the base context with the locale stored under "Language", or "en" when none is stored,
     * so resources and isRTLConfig follow that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_loan_professional)
        App.setNavigationBar(this, getString(R.string.apply_for_loan))

        // Pre-fills the job fields from the cached login response. A stored literal "null" becomes
        // an empty object, and then the customer check below finds nothing to fill.
        if (App.instance.preferences.contains("LOGIN_DATA")) {
            val loginData = App.instance.preferences.getString("LOGIN_DATA", "null")
            val jsonLoginData = if (loginData != "null") JSONObject(loginData) else JSONObject()

            if (jsonLoginData.optJSONObject("customer") != null
                    && jsonLoginData.getJSONObject("customer").optJSONObject("profession") != null) {
                val professionObject = jsonLoginData.getJSONObject("customer").getJSONObject("profession")
                findViewById<TextInputEditText>(R.id.job_title).setText(App.getJsonString(professionObject, "title"))
                findViewById<TextInputEditText>(R.id.organization).setText(App.getJsonString(professionObject, "organization"))
                findViewById<TextInputEditText>(R.id.department).setText(App.getJsonString(professionObject, "department"))
                findViewById<TextInputEditText>(R.id.job_years).setText(App.getJsonString(professionObject, "years"))
                findViewById<TextInputEditText>(R.id.salary).setText(App.getJsonString(professionObject, "salary"))
                findViewById<TextInputEditText>(R.id.other_income).setText(App.getJsonString(professionObject, "other"))
                findViewById<TextInputEditText>(R.id.work_address).setText(App.getJsonString(professionObject, "address"))
            }
        }

        // get extras
        products = intent.getSerializableExtra("PRODUCTS") as ArrayList<String>
        // getInt gives 0 for a missing key, so a missing AMOUNT or PERIOD leaves its field empty
        // below. A missing down payment is still written as "0". OFFER is null when the caller
        // chose no promotion.
        val amount = intent.extras.getInt("AMOUNT")
        val tenure = intent.extras.getInt("PERIOD")
        val productType = intent.extras.getString("PRODUCT_TYPE")
        val offer = intent.extras.getString("OFFER")
        val downPayment = intent.extras.getInt("DOWN_PAYMENT")

        val productNamesList = ArrayList<String>()
        val productTypeMap = HashMap<String, String>()

        // set offers spinner
        val offers = ArrayList<JSONObject>()
        // Index 0 of the offers list is always this "without promotions" entry, so promotion p
        // sits at adapter position p + 1.
        val offerWithoutPromotion = JSONObject()
        offerWithoutPromotion.put("product_type", getString(R.string.without_promotions))
        offerWithoutPromotion.put("product_type_ar", getString(R.string.without_promotions))
        offers.add(offerWithoutPromotion)

        var offerPosition = 0

        // add empty item to product types
        productNamesList.add(getString(R.string.select_product))
        productTypeMap[getString(R.string.select_product)] = "-1"

        // hide down payment unless the selected product type needs it
        findViewById<TextInputLayout>(R.id.down_payment_wrap).visibility = View.GONE

        // set loan types spinner
        var selectedProductTypePosition = 0
        // Finds the product whose localized name equals PRODUCT_TYPE. If none matches, the
        // placeholder stays selected and every limit stays 0.
        for (i in 0 until products.size) {
            val item = JSONObject(products[i])

            // The map is keyed by display name, so two products with the same name keep only the
            // last id.
            val productName = if (App.isRTLConfig(this)) item.getString("product_type_ar") else item.getString("product_type")
            val productTypeId = item.getString("id")
            productTypeMap[productName] = productTypeId
            productNamesList.add(productName)

            if (productName == productType) {
                selectedProductTypePosition = i+1
                // With an offer, the limits come only from the promotion whose localized name
                // equals the offer. If no promotion matches, the limits stay 0 and offerPosition
                // stays 0.
                if (offer != null && productName == productType) {
                    val promotionsArray = if (item.has("promotions")) item.getJSONArray("promotions") else JSONArray()
                    if (promotionsArray.length() > 0) {
                        for (p in 0 until promotionsArray.length()) {
                            val offerJSON = promotionsArray.getJSONObject(p)
                            offers.add(offerJSON)

                            // For example, if the matching promotion is at index 2, offerPosition
                            // becomes 2 and the spinner later selects adapter position 3.
                            if (offerJSON.getString(if (App.isRTLConfig(this)) "product_type_ar" else "product_type") == offer) {
                                minTenure = offerJSON.getInt("min_tenure")
                                maxTenure = offerJSON.getInt("max_tenure")
                                maxAmount = offerJSON.getInt("max_amount")
                                minAmount = offerJSON.getInt("min_amount")
                                minDownPayment = offerJSON.getInt("min_down_payment")
                                offerPosition = p
                            }
                        }
                    }
                    // set spinner offers
                    findViewById<Spinner>(R.id.offers_spinner).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.no_offers).visibility = View.GONE
                } else {
                    // set all params
                    minTenure = item.getInt("min_tenure")
                    maxTenure = item.getInt("max_tenure")
                    maxAmount = item.getInt("max_amount")
                    minAmount = item.getInt("min_amount")
                    minDownPayment = item.getInt("min_down_payment")
                    findViewById<Spinner>(R.id.offers_spinner).visibility = View.GONE
                    findViewById<TextView>(R.id.no_offers).visibility = View.VISIBLE
                    offerPosition = 0
                }
                // Only the product with this id shows the down payment field. The first listener
                // callback for the preselected product is skipped because of its tag, so the field
                // is opened here.
                if (item.getInt("id") == 21) {
                    findViewById<TextInputLayout>(R.id.down_payment_wrap).visibility = View.VISIBLE
                }
                // Stops at the first product whose name matches.
                break
            }
        }

        val offersAdapter = OffersAdapter(this, offers)
        findViewById<Spinner>(R.id.offers_spinner).adapter = offersAdapter
        // The + 1 skips the "without promotions" entry at position 0.
        findViewById<Spinner>(R.id.offers_spinner).setSelection(offerPosition + 1)
        // Seeds the tag the offers listener compares with. A first callback whose position equals
        // the tag is skipped, and any other position reapplies limits from the list entry.
        findViewById<Spinner>(R.id.offers_spinner).tag = selectedProductTypePosition + 1
        findViewById<Spinner>(R.id.offers_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Acts only when the position differs from the last one handled, and then records
                // the new position.
                if (findViewById<Spinner>(R.id.offers_spinner).tag as Int != position) {
                    findViewById<Spinner>(R.id.offers_spinner).tag = position
                    val item: JSONObject
                    // Position 0 is "without promotions", so the ranges come from the product
                    // itself: the last one the product spinner acted on, whose offers these are.
                    if (position == 0) {
                        // selected no offers
                        item = JSONObject(products[findViewById<Spinner>(R.id.product_type_spinner).tag as Int - 1])
                    } else {
                        // selected product offer
                        item = findViewById<Spinner>(R.id.offers_spinner).adapter.getItem(position) as JSONObject
                    }
                    // With false, this only sets the amount and tenure limits. The five
                    // assignments below then set all limits, including minDownPayment.
                    setSeekBarParams(item, false)
                    // set all params
                    minTenure = item.getInt("min_tenure")
                    maxTenure = item.getInt("max_tenure")
                    maxAmount = item.getInt("max_amount")
                    minAmount = item.getInt("min_amount")
                    minDownPayment = item.getInt("min_down_payment")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // The "select product" placeholder occupies position 0 of this list, matching the "-1" id
        // stored for it in productTypeMap.
        val productTypesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, productNamesList)
        productTypesAdapter.setDropDownViewResource(R.layout.spin_item)

        findViewById<Spinner>(R.id.product_type_spinner).adapter = productTypesAdapter
        findViewById<Spinner>(R.id.product_type_spinner).setSelection(selectedProductTypePosition)
        // Seeds the tag with the preselected position. The callback that follows setSelection then
        // changes nothing, so values pre-filled from the intent are kept.
        findViewById<Spinner>(R.id.product_type_spinner).tag = selectedProductTypePosition
        findViewById<Spinner>(R.id.product_type_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0, "select product", leaves the last product's limits, offers and tag.
                if (position > 0 && findViewById<Spinner>(R.id.product_type_spinner).tag as Int != position) {
                    // The tag is updated before setSeekBarParams runs. If that call resets the
                    // offers spinner to position 0, the offers listener's product lookup then
                    // reads this new product.
                    findViewById<Spinner>(R.id.product_type_spinner).tag = position
                    // Spinner position 3, for example, maps to products[2].
                    val item = JSONObject(products[position - 1])
                    // Rebuilds the offers spinner from this product's promotions and applies its
                    // amount and tenure limits.
                    setSeekBarParams(item, true)

                    // check if has product type down payment
                    if (item.getInt("id") == 21) {
                        findViewById<TextInputLayout>(R.id.down_payment_wrap).visibility = View.VISIBLE
                        findViewById<TextInputEditText>(R.id.apply_down_payment).setText(item.getString("min_down_payment"))
                    } else {
                        findViewById<TextInputLayout>(R.id.down_payment_wrap).visibility = View.GONE
                        findViewById<TextInputEditText>(R.id.apply_down_payment).setText("0")
                    }

                    // set param values
                    minTenure = item.getInt("min_tenure")
                    maxTenure = item.getInt("max_tenure")
                    maxAmount = item.getInt("max_amount")
                    minAmount = item.getInt("min_amount")
                    minDownPayment = item.getInt("min_down_payment")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Values from the intent are set after the listeners are attached. The product listener's
        // skipped first callback therefore cannot overwrite them.
        if (amount > 0)
            findViewById<TextInputEditText>(R.id.amount).setText(amount.toString())

        if (tenure > 0)
            findViewById<TextInputEditText>(R.id.duration_tenure_text).setText(tenure.toString())

        // Because getInt defaults to 0, this branch always runs and writes at least "0".
        if (downPayment >= 0)
            findViewById<TextInputEditText>(R.id.apply_down_payment).setText(downPayment.toString())

        // On Done, moves focus to the submit button and hides the keyboard. Returning false leaves
        // the action to the default handling as well.
        findViewById<TextInputEditText>(R.id.apply_down_payment).setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                findViewById<TextView>(R.id.apply_submit_bt).requestFocus()
                App.hideKeyboard(this)
            }
            false
        }

        // On Next, hides the keyboard and opens the product spinner. Returning true consumes every
        // action from this field, so the default focus move never happens.
        findViewById<TextInputEditText>(R.id.work_address).setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                App.hideKeyboard(this)
                findViewById<Spinner>(R.id.product_type_spinner).requestFocus()
                findViewById<Spinner>(R.id.product_type_spinner).performClick()
            }
            return@setOnEditorActionListener true
        }

        // set previous click
        findViewById<TextView>(R.id.previous_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }

        })

        // set apply click
        findViewById<TextView>(R.id.apply_submit_bt).setOnClickListener(object : View.OnClickListener {
            // Combines the personal details passed from the previous screen with this screen's
            // fields into one applyForLoan request.
            override fun onClick(view: View) {
                // get data from previous activity
                val civilId = intent.extras.getString("CIVIL_ID")
                val firstName = intent.extras.getString("FIRST_NAME")
                val middleName = intent.extras.getString("MIDDLE_NAME")
                val lastName = intent.extras.getString("LAST_NAME")
                val birthDate = intent.extras.getString("BIRTH_DATE")
                val email = intent.extras.getString("EMAIL")
                val address = intent.extras.getString("ADDRESS")
                val mobileNumber = intent.extras.getString("MOBILE_NUMBER")
                val nationality = intent.extras.getString("NATIONALITY")
                val gender = intent.extras.getString("GENDER")

                // get data from input fields
                val jobTitle = findViewById<TextInputEditText>(R.id.job_title).text.toString()
                val jobYears = findViewById<TextInputEditText>(R.id.job_years).text.toString()
                val organization = findViewById<TextInputEditText>(R.id.organization).text.toString()
                val department = findViewById<TextInputEditText>(R.id.department).text.toString()
                val salary = findViewById<TextInputEditText>(R.id.salary).text.toString()
                val income = findViewById<TextInputEditText>(R.id.other_income).text.toString()
                val workAddress = findViewById<TextInputEditText>(R.id.work_address).text.toString()

                // Every spinner entry was put in productTypeMap when the list was built, so this
                // lookup finds an id. The placeholder yields "-1", which isDataValid rejects.
                val productType = productTypeMap[findViewById<Spinner>(R.id.product_type_spinner).selectedItem.toString()]!!
                val amount = findViewById<TextInputEditText>(R.id.amount).text.toString()
                val tenure = findViewById<TextInputEditText>(R.id.duration_tenure_text).text.toString()
                val downPayment = findViewById<TextInputEditText>(R.id.apply_down_payment).text.toString()

                // check internet availability
                if (App.isOnline(this@ProfessionalDetails)) {
                    // check validation
                    if (isDataValid(jobTitle, jobYears, organization, department, salary, income, workAddress, productType, amount, tenure, downPayment, minAmount, maxAmount, minTenure, maxTenure, minDownPayment)) {
                        // show loading dialogue
                        val progressDialog = ProgressDialog(this@ProfessionalDetails)
                        // The dialog cannot be cancelled, so it stays until the response arrives.
                        progressDialog.isIndeterminate = true
                        progressDialog.setCancelable(false)
                        progressDialog.show()
                        // The dialog is shown first and then its content is replaced with the
                        // loading layout.
                        progressDialog.setContentView(R.layout.loading)
                        // call apply for loan api
                        App.instance.backOffice.applyForLoan(civilId, firstName, middleName, lastName, birthDate, email, address, mobileNumber, nationality, gender, jobTitle, jobYears, organization, department, salary, income, workAddress, productType, amount, tenure, downPayment, object : com.android.volley.Response.Listener<Any> {
                            // The response is handled only while the activity is not finishing.
                            // Otherwise the dialog is left alone and the result is dropped.
                            override fun onResponse(response: Any?) {
                                if (!isFinishing) {
                                    progressDialog.dismiss()
                                    // A response starting with "error" carries a message after the
                                    // "error;" prefix, and that message is shown. Any other
                                    // response is parsed as JSON holding data.id.
                                    if (!(response as String).startsWith("error")) {
                                        val jsonApplyForLoan = JSONObject(response)
                                        val dataObject = jsonApplyForLoan.getJSONObject("data")
                                        val id = dataObject.getString("id")
                                        Toast.makeText(this@ProfessionalDetails, String.format(getString(R.string.apply_for_loan_success), id), Toast.LENGTH_LONG).show()
                                        // After 100 ms, opens Main as a fresh task. CLEAR_TASK
                                        // removes this application flow from the back stack before
                                        // finish() closes this screen.
                                        Handler().postDelayed(object : Runnable {
                                            override fun run() {
                                                val returnHome = Intent(this@ProfessionalDetails, Main::class.java)
                                                returnHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                startActivity(returnHome)
                                                finish()
                                            }

                                        }, 100)
                                    } else {
                                        Toast.makeText(this@ProfessionalDetails, response.replaceFirst("error;", ""), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }

                        })
                    }
                } else {
                    App.internetError(this@ProfessionalDetails)
                }
            }
        })

        // Amounts chosen in the calculator are locked. The fields are disabled after their values
        // and listeners are set, so only user edits are blocked.
        if (intent.getBooleanExtra("FROM_CALCULATOR", false)) {
            findViewById<TextInputEditText>(R.id.amount).isEnabled = false
            findViewById<TextInputEditText>(R.id.apply_down_payment).isEnabled = false
            findViewById<Spinner>(R.id.product_type_spinner).isEnabled = false
            findViewById<Spinner>(R.id.offers_spinner).isEnabled = false
            findViewById<TextInputEditText>(R.id.duration_tenure_text).isEnabled = false
        }
    }

    /**
     * Sets only the amount and tenure limits; callers assign minDownPayment themselves. With
     * isProduct true, it also replaces the offers list with "without promotions" followed by the
     * product's promotions, or hides the offers spinner when the product has none.
     */
    private fun setSeekBarParams(item: JSONObject, isProduct: Boolean) {
        // set all params
        minTenure = item.getInt("min_tenure")
        maxTenure = item.getInt("max_tenure")
        maxAmount = item.getInt("max_amount")
        minAmount = item.getInt("min_amount")

        // set promotions
        if (isProduct) {
            val promotionsArray = if (item.has("promotions")) item.getJSONArray("promotions") else JSONArray()

            val offers = ArrayList<JSONObject>()
            // With promotions, setSelection(0) picks "without promotions". That can make the
            // offers listener reapply the product's own limits.
            if (promotionsArray.length() > 0) {
                val offerWithoutPromotion = JSONObject()
                offerWithoutPromotion.put("product_type", getString(R.string.without_promotions))
                offerWithoutPromotion.put("product_type_ar", getString(R.string.without_promotions))
                offers.add(offerWithoutPromotion)
                for (p in 0 until promotionsArray.length()) {
                    val offerJSON = promotionsArray.getJSONObject(p)
                    offers.add(offerJSON)
                }
                // set spinner offers
                (findViewById<Spinner>(R.id.offers_spinner).adapter as OffersAdapter).changeData(offers)
                findViewById<Spinner>(R.id.offers_spinner).setSelection(0)
                findViewById<Spinner>(R.id.offers_spinner).visibility = View.VISIBLE
                findViewById<TextView>(R.id.no_offers).visibility = View.GONE
            } else {
                // INVISIBLE keeps the spinner's space in the layout while no_offers is shown. The
                // adapter keeps its previous list in this case.
                findViewById<Spinner>(R.id.offers_spinner).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.no_offers).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows one toast and returns
     * false: job title, years, organization, department, salary, product type, amount, tenure,
     * down payment. Other income and work address are not checked.
     */
    fun isDataValid(jobText: String, numYearsText: String, organizationText: String, departmentText: String, salaryText: String, incomeText: String,
                    workAddressText: String, productTypeText: String, amountText: String, durationText: String, downPaymentText: String,
                    minAmount: Int, maxAmount: Int, minDuration: Int, maxDuration: Int, minDownPayment: Int): Boolean {
        var isValid = true
        if (jobText.isEmpty()) {
            Toast.makeText(this, getString(R.string.job_title_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else if (numYearsText.isEmpty()) {
            Toast.makeText(this, getString(R.string.job_years_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else if (organizationText.isEmpty()) {
            Toast.makeText(this, getString(R.string.organization_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else if (departmentText.isEmpty()) {
            Toast.makeText(this, getString(R.string.department_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else if (salaryText.isEmpty()) {
            Toast.makeText(this, getString(R.string.salary_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else if (productTypeText.isEmpty() || productTypeText == "-1") {
            Toast.makeText(this, getString(R.string.product_type_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else if (amountText.isEmpty()) {
            Toast.makeText(this, getString(R.string.amount_error), Toast.LENGTH_SHORT).show()
            isValid = false
            return isValid
        } else {
            try {
                // The amount is parsed as a float, so decimals are allowed. With min 500 and max
                // 5000, "5000.5" fails the range check and "abc" fails parsing, which shows the
                // amount error.
                val loanAmount = amountText.toFloat()
                if (loanAmount > maxAmount || loanAmount < minAmount) {
                    isValid = false
                    // When min equals max, the message names the single allowed value instead of a
                    // range.
                    if (maxAmount == minAmount) {
                        Toast.makeText(this, String.format(getString(R.string.amount_range_error_one), minAmount), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, String.format(getString(R.string.amount_range_error), minAmount, maxAmount), Toast.LENGTH_SHORT).show()
                    }
                    return isValid
                }
            } catch (err: Exception) {
                err.printStackTrace()
                isValid = false
                Toast.makeText(this, getString(R.string.amount_error), Toast.LENGTH_SHORT).show()
                return isValid
            }

            if (durationText.isEmpty()) {
                Toast.makeText(this, getString(R.string.duration_tenure_error), Toast.LENGTH_SHORT).show()
                isValid = false
                return isValid
            } else {
                try {
                    // Tenure must be a whole number. "12.5" throws in toInt and shows the tenure
                    // error rather than a range error.
                    val loanTenure = durationText.toInt()
                    if (loanTenure > maxDuration || loanTenure < minDuration) {
                        isValid = false
                        if (maxDuration == minDuration) {
                            Toast.makeText(this, String.format(getString(R.string.duration_range_error_one), minDuration), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, String.format(getString(R.string.duration_range_error), minDuration, maxDuration), Toast.LENGTH_SHORT).show()
                        }
                        return isValid
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                    isValid = false
                    Toast.makeText(this, getString(R.string.duration_tenure_error), Toast.LENGTH_SHORT).show()
                    return isValid
                }

                if (downPaymentText.isEmpty()) {
                    Toast.makeText(this, getString(R.string.down_payment_error), Toast.LENGTH_SHORT).show()
                    isValid = false
                    return isValid
                } else {
                    try {
                        // The down payment has only a lower bound. With a minimum of 1000, "999"
                        // fails and "1000" passes.
                        val loanDownPayment = downPaymentText.toFloat()
                        if (loanDownPayment < minDownPayment) {
                            isValid = false
                            // The minimum is appended to the message instead of being formatted
                            // into it.
                            Toast.makeText(this, getString(R.string.downpayment_min_error) + minDownPayment, Toast.LENGTH_SHORT).show()
                            return isValid
                        }
                    } catch (err: Exception) {
                        err.printStackTrace()
                        isValid = false
                        Toast.makeText(this, getString(R.string.down_payment_error), Toast.LENGTH_SHORT).show()
                        return isValid
                    }

                }
            }
        }
        return isValid
    }

    /**
     * A spinner adapter over plain strings that builds its views itself, since the super
     * constructor is given resource 0.
     */
    class TenuresAdapter : ArrayAdapter<String> {
        private val mContext: Context
        private val listObjects: ArrayList<String>

        /**
         * The same list object is kept here and passed to ArrayAdapter, so both read from one
         * backing list.
         */
        constructor(context: Context, listObjects: ArrayList<String>) : super(context, 0, listObjects) {
            this.mContext = context
            this.listObjects = listObjects
        }

        override fun getItem(position: Int): String {
            return listObjects[position]
        }

        /**
         * Replaces the contents of the shared backing list and refreshes the spinner. Passing in
         * the list the adapter already holds empties it, because clear runs before addAll.
         */
        fun changeData(listObjects:ArrayList<String>) {
            this.listObjects.clear()
            this.listObjects.addAll(listObjects)
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Set item row to text view
            val listItemView = convertView ?: LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            // The platform dropdown item layout has a CheckedTextView with id text1. A recycled
            // convertView is assumed to come from that same layout.
            val textView = listItemView!!.findViewById<CheckedTextView>(android.R.id.text1)
            textView.text = (getItem(position))
            return listItemView
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var row = convertView
            if (null == row) {
                val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The root of spin_item must be a TextView, because the row is cast to one below.
                row = inflater.inflate(R.layout.spin_item, parent, false)!!
            }
            (row as TextView).text = getItem(position)
            return row
        }
    }
}
