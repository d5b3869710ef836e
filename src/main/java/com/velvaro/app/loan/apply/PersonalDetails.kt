/*
 * Runs the personal-details page of the loan application: it collects identity, contact, birth
 * date, gender and nationality, then passes them on to ProfessionalDetails as intent extras.
 * onCreate fills the nationality list, prefills fields from the stored LOGIN_DATA customer object,
 * and wires the picker, radio, spinner and keyboard listeners. The date picker writes into
 * myCalendar, and updateLabel renders it into dateText. The spinner listener updates
 * selectedNationality. The next button reads every field, runs isDataValid, and starts the next
 * screen only when all checks pass. myCalendar, dateText and selectedNationality are shared
 * between onCreate's listeners and the private helpers.
 */
package com.velvaro.app.loan.apply

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class PersonalDetails : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener can fire. The birth date is stored here as
     * yyyy-MM-dd text, and that text is what gets forwarded as BIRTH_DATE.
     */
    private var dateText: TextInputEditText? = null

    /**
     * Holds the birth date currently chosen. The picker opens on this date, the date listener
     * writes into it, and updateLabel formats it. Until a birth date is prefilled or picked, it
     * holds the time of creation.
     */
    private var myCalendar: Calendar? = null
    /**
     * Starts equal to nationalityList[0], so leaving the spinner untouched still forwards that
     * first entry.
     */
    private var selectedNationality = "Kuwait"
    /**
     * Filled by buildNationalities before the adapter wraps it. The adapter reads this same list,
     * so its order is the spinner's position order.
     */
    private var nationalityList = ArrayList<String>()
    /**
     * Locale.ENGLISH keeps the formatted digits ASCII whatever language the app runs in. Prefill
     * and updateLabel both produce text through this format, so BIRTH_DATE has the same shape
     * either way.
     */
    private val formatToServer = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the locale from the stored "Language" preference, defaulting
        // to "en". This happens before setContentView, so the layout and getString resolve in that
        // language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_loan_personal)
        App.setNavigationBar(this, getString(R.string.apply_for_loan))

        // Must run before the adapter is built further down. Otherwise the spinner starts empty
        // and selectedNationality's default would not match position 0.
        buildNationalities()

        myCalendar = Calendar.getInstance()
        dateText = findViewById(R.id.birth_date)

        // Fired when the user confirms a date in the dialog. It copies year, zero-based month and
        // day into myCalendar, keeping its time fields, then moves focus to the email field and
        // refreshes the label.
        val dateListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            val minCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            minCal.add(Calendar.YEAR, -18)
            view.maxDate = minCal.timeInMillis

            // Calendar.MONTH is zero-based, and so is the month the picker passes, so the value is
            // stored unchanged. Picking the fifth month arrives as 4 and is shown as 05 by
            // updateLabel.
            myCalendar!!.set(Calendar.YEAR, year)
            myCalendar!!.set(Calendar.MONTH, month)
            myCalendar!!.set(Calendar.DAY_OF_MONTH, day)
            dateText!!.clearFocus()
            findViewById<TextInputEditText>(R.id.apply_email).requestFocus()

            updateLabel()
            findViewById<TextInputEditText>(R.id.apply_email).requestFocus()
        }

        if(App.instance.preferences.contains("LOGIN_DATA")) {
            // This only runs when the key exists. Other than "null", the stored value has to be a
            // JSON object text, or the constructor throws JSONException.
            val loginText = App.instance.preferences.getString("LOGIN_DATA", "null")
            // A stored literal "null" is treated as no login and skips all prefill.
            if(loginText != "null") {
                val loginData = JSONObject(loginText)
                if(loginData.has("customer")) {

                    // optJSONObject returns null when "customer" is JSON null or not an object, so
                    // the getJSONObject call below cannot fail on those.
                    if(loginData.optJSONObject("customer") != null) {
                        val customer = loginData.getJSONObject("customer")

                        findViewById<TextInputEditText>(R.id.apply_civil_id).setText(App.getJsonString(customer, "civil_id"))
                        findViewById<TextInputEditText>(R.id.first_name).setText(App.getJsonString(customer, "first_name"))
                        findViewById<TextInputEditText>(R.id.middle_name).setText(App.getJsonString(customer, "middle_name"))
                        findViewById<TextInputEditText>(R.id.last_name).setText(App.getJsonString(customer, "last_name"))

                        // SimpleDateFormat.parse reads from the start of dob and needs its leading
                        // text to fit this pattern. Text that fits nothing throws ParseException,
                        // and nothing here catches it.
                        val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss.ss", Locale.getDefault())
                        val dob = App.getJsonString(customer, "dob")
                        // An empty dob leaves the birth field blank and myCalendar at the current
                        // date.
                        if(!dob.isEmpty()) {
                            val birthDate = sdf.parse(dob)
                            val formatedDate = formatToServer.format(birthDate)
                            // Date.getYear returns the year minus 1900, so 90 becomes 1990.
                            // Date.month is zero-based like Calendar.MONTH, and Date.date is the
                            // day of the month.
                            myCalendar!!.set(Calendar.YEAR, birthDate.getYear() + 1900)
                            myCalendar!!.set(Calendar.MONTH, birthDate.month)
                            myCalendar!!.set(Calendar.DAY_OF_MONTH, birthDate.date)
                            dateText!!.setText(formatedDate)
                        }

                        findViewById<TextInputEditText>(R.id.apply_email).setText(App.getJsonString(customer, "email"))
                        findViewById<TextInputEditText>(R.id.add_address).setText(App.getJsonString(customer, "address"))
                        findViewById<TextInputEditText>(R.id.apply_mobile_number).setText(App.getJsonString(customer, "mobile"))

                        // Only "M" and "F" preselect a button. Any other value leaves both
                        // unchecked, so isDataValid will ask for a gender.
                        val gender = App.getJsonString(customer, "gender")
                        if(gender == "M") {
                            (findViewById<RadioButton>(R.id.male)).isChecked = true
                            (findViewById<RadioButton>(R.id.female)).isChecked = false
                        } else
                            if(gender == "F") {
                                (findViewById<RadioButton>(R.id.female)).isChecked = true
                                (findViewById<RadioButton>(R.id.male)).isChecked = false
                            }
                    }
                }
            }
        }

        // The click is taken on a separate touch view, not on the birth-date text field. The
        // dialog's date-set listener is the only path that writes the picked date into the field.
        findViewById<View>(R.id.birth_date_touch).setOnClickListener { openDatePicker(dateListener) }

        // Pressing Next on the last name defaults the gender to male unless female is already
        // checked. It then hides the keyboard and consumes the action so the IME does not move
        // focus elsewhere.
        findViewById<TextInputEditText>(R.id.last_name).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                findViewById<RadioButton>(R.id.male).requestFocus()
                if (!findViewById<RadioButton>(R.id.female).isChecked)
                    (findViewById<RadioButton>(R.id.male)).isChecked = true
                App.hideKeyboard(this)
                return@OnEditorActionListener true
            }
            false
        })

        // The two listeners keep the buttons mutually exclusive. Checking male sets female to
        // !true, and unchecking male sets female to !false, checking it. The chain stops because
        // setting a button to the state it already has fires no further change.
        findViewById<RadioButton>(R.id.male).setOnCheckedChangeListener { buttonView, b -> toggleRadioButton(findViewById<RadioButton>(R.id.female), b) }

        findViewById<RadioButton>(R.id.female).setOnCheckedChangeListener { buttonView, b -> toggleRadioButton(findViewById<RadioButton>(R.id.male), b) }

        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, nationalityList)

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spin_item)
        findViewById<Spinner>(R.id.nationality_spinner).setAdapter(spinnerArrayAdapter)
        findViewById<Spinner>(R.id.nationality_spinner).setSelection(0)
        // The tag records the last handled position as an Int. Setting it to 0 makes the spinner's
        // initial callback for position 0 return early instead of moving focus to the next button.
        findViewById<Spinner>(R.id.nationality_spinner).setTag(0)
        findViewById<Spinner>(R.id.nationality_spinner).setOnItemSelectedListener(object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: android.view.View?, pos: Int, id: Long) {
                // Same position as last time: nothing changes. A new position is recorded first,
                // so picking index 2 sets the tag to 2 and selectedNationality to
                // nationalityList[2].
                if (findViewById<Spinner>(R.id.nationality_spinner).tag as Int == pos) {
                    return
                } else {
                    findViewById<Spinner>(R.id.nationality_spinner).tag = pos
                }
                selectedNationality = nationalityList.get(pos)
                findViewById<TextView>(R.id.next_bt).requestFocus()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
        })

        // Reads every field at click time, so the values reflect the prefill plus any edits made
        // on the page.
        findViewById<TextView>(R.id.next_bt).setOnClickListener {
            val civilId = (findViewById<TextInputEditText>(R.id.apply_civil_id)).text.toString()
            val firstName = (findViewById<TextInputEditText>(R.id.first_name)).text.toString()
            val middleName = (findViewById<TextInputEditText>(R.id.middle_name)).text.toString()
            val lastName = (findViewById<TextInputEditText>(R.id.last_name)).text.toString()
            val birthDate = dateText!!.text.toString()
            val email = (findViewById<TextInputEditText>(R.id.apply_email)).text.toString()
            val address = (findViewById<TextInputEditText>(R.id.add_address)).text.toString()
            val mobileNumber = (findViewById<TextInputEditText>(R.id.apply_mobile_number)).text.toString()
            // isGender is true when either radio is checked. It only feeds validation; the letter
            // sent on is chosen below.
            var isGender = (findViewById<RadioButton>(R.id.male)).isChecked
            if(!isGender) {
                isGender = (findViewById<RadioButton>(R.id.female)).isChecked
            }

            if(isDataValid(civilId, firstName, middleName, lastName, birthDate, email, address, mobileNumber, selectedNationality, isGender)) {

                // Validation has already required one button to be checked, so "M" here means male
                // is checked.
                val gender = if(findViewById<RadioButton>(R.id.female).isChecked)"F" else "M"
                val nextIntent = Intent(this@PersonalDetails, ProfessionalDetails::class.java)
                // Copies all extras from the Intent that opened this screen, so data from earlier
                // steps carries forward. The putExtra calls below then overwrite any keys with the
                // same names.
                nextIntent.putExtras(intent)

                // Reads back from nextIntent, which already holds the copied extras. The incoming
                // value is kept, or false is written when the key was absent.
                nextIntent.putExtra("FROM_CALCULATOR",nextIntent.getBooleanExtra("FROM_CALCULATOR", false))
                nextIntent.putExtra("CIVIL_ID", civilId)
                nextIntent.putExtra("FIRST_NAME", firstName)
                nextIntent.putExtra("MIDDLE_NAME", middleName)
                nextIntent.putExtra("LAST_NAME", lastName)
                nextIntent.putExtra("GENDER", gender)
                nextIntent.putExtra("BIRTH_DATE", birthDate)
                nextIntent.putExtra("EMAIL", email)
                nextIntent.putExtra("ADDRESS", address)
                nextIntent.putExtra("MOBILE_NUMBER", mobileNumber)
                nextIntent.putExtra("NATIONALITY", selectedNationality)
                startActivity(nextIntent)
            }
        }

        // On Next, this hides the keyboard and opens the nationality dropdown directly. The
        // listener returns true for every action, so the IME's own handling of other actions is
        // always consumed too.
        findViewById<TextInputEditText>(R.id.apply_mobile_number).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event2 ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                App.hideKeyboard(this)
                findViewById<Spinner>(R.id.nationality_spinner).requestFocus()
                findViewById<Spinner>(R.id.nationality_spinner).performClick()
            }
            return@OnEditorActionListener true
        })
    }

    private fun disableGender() {
        (findViewById<RadioButton>(R.id.male)).isEnabled = false
        (findViewById<RadioButton>(R.id.female)).isEnabled = false

    }

    /**
     * Checks run in a fixed order, and the first failure shows one toast and returns false, so the
     * user sees one error at a time. middleName and nationality are accepted as passed; an empty
     * middle name gets through.
     */
    private fun isDataValid(civilId: String, firstName: String, middleName: String, lastName: String, birthDate: String, email: String, address: String, mobileNumber: String, nationality: String, isGender: Boolean): Boolean {

        // Civil ID, email and mobile rules live in the App helpers. Here only their boolean
        // results choose the message.
        if(!App.isValidCivilId(civilId)) {
            Toast.makeText(this@PersonalDetails, getString(R.string.civil_id_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if(firstName.isEmpty()) {
            Toast.makeText(this@PersonalDetails, getString(R.string.first_name_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if(lastName.isEmpty()) {
            Toast.makeText(this@PersonalDetails, getString(R.string.last_name_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if(!isGender) {
            Toast.makeText(this@PersonalDetails, getString(R.string.gender_error), Toast.LENGTH_SHORT).show()
            return false
        }

        // Only emptiness is tested, because the text can only come from the prefill or the picker,
        // both in yyyy-MM-dd form.
        if(birthDate.isEmpty()) {
            Toast.makeText(this@PersonalDetails, getString(R.string.birth_date_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if(!App.isValidEmail(email)) {
            Toast.makeText(this@PersonalDetails, getString(R.string.email_address_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if(address.isEmpty()) {
            Toast.makeText(this@PersonalDetails, getString(R.string.address_error), Toast.LENGTH_SHORT).show()
            return false
        }

        if(!App.isValidMobileNumber(mobileNumber)) {
            Toast.makeText(this@PersonalDetails, getString(R.string.mobile_number_error), Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * Sets the partner button to the opposite of the state the other just took. A false
     * newCheckState checks the partner, so a pair can never end with both buttons cleared through
     * this path.
     */
    private fun toggleRadioButton(radioButton: RadioButton, newCheckState: Boolean) {
        radioButton.isChecked = !newCheckState
    }

    private fun openDatePicker(listener: DatePickerDialog.OnDateSetListener) {
        // The dialog opens on myCalendar's date: the prefilled birth date, the last pick, or today
        // when neither exists.
        val dialog = DatePickerDialog(this, R.style.DialogTheme, listener,
                myCalendar!!.get(Calendar.YEAR), myCalendar!!.get(Calendar.MONTH),
                myCalendar!!.get(Calendar.DAY_OF_MONTH))

        // Applicants must be at least 18 years old
        val minCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The limit is computed from the current UTC time each time the dialog opens, so the
        // newest selectable date stays exactly 18 years before now.
        minCal.add(Calendar.YEAR, -18)
        dialog.datePicker.maxDate = minCal.timeInMillis

        // Only the dialog's buttons can dismiss it. A stray outside tap does not close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Runs after show so a keyboard left open by the previous field does not cover the dialog.
        App.hideKeyboard(this)
    }

    private fun updateLabel() {
        // Renders the whole calendar in yyyy-MM-dd. A month index of 4 prints as 05 because the
        // formatter adds one to the zero-based month.
        dateText!!.setText(formatToServer.format(myCalendar!!.time))
        dateText!!.clearFocus()
    }

    private fun buildNationalities() {
        // These first four entries come before the alphabetical list. "Kuwait" at index 0 matches
        // selectedNationality's default. Each of the four appears again later, and "Congo" is
        // listed twice in a row. The spinner shows every copy, and any copy stores the same name.
        nationalityList.add("Kuwait")
        nationalityList.add("Saudi Arabia")
        nationalityList.add("Lebanon")
        nationalityList.add("Oman")

        // From here the names follow alphabetical order. Each string is shown as written and
        // forwarded unchanged as the NATIONALITY extra.
        nationalityList.add("Afghanistan")
        nationalityList.add("Albania")
        nationalityList.add("Algeria")
        nationalityList.add("American Samoa")
        nationalityList.add("Andorra")
        nationalityList.add("Angola")
        nationalityList.add("Anguilla")
        nationalityList.add("Antartica")
        nationalityList.add("Antigua and Barbuda")
        nationalityList.add("Argentina")
        nationalityList.add("Armenia")
        nationalityList.add("Aruba")
        nationalityList.add("Australia")
        nationalityList.add("Austria")
        nationalityList.add("Azerbaijan")
        nationalityList.add("Bahamas")
        nationalityList.add("Bahrain")
        nationalityList.add("Bangladesh")
        nationalityList.add("Barbados")
        nationalityList.add("Belarus")
        nationalityList.add("Belgium")
        nationalityList.add("Belize")
        nationalityList.add("Benin")
        nationalityList.add("Bermuda")
        nationalityList.add("Bhutan")
        nationalityList.add("Bolivia")
        nationalityList.add("Bosnia and Herzegowina")
        nationalityList.add("Botswana")
        nationalityList.add("Bouvet Island")
        nationalityList.add("Brazil")
        nationalityList.add("British Indian Ocean Territory")
        nationalityList.add("Brunei Darussalam")
        nationalityList.add("Bulgaria")
        nationalityList.add("Burkina Faso")
        nationalityList.add("Burundi")
        nationalityList.add("Cambodia")
        nationalityList.add("Cameroon")
        nationalityList.add("Canada")
        nationalityList.add("Cape Verde")
        nationalityList.add("Cayman Islands")
        nationalityList.add("Central African Republic")
        nationalityList.add("Chad")
        nationalityList.add("Chile")
        nationalityList.add("China")
        nationalityList.add("Christmas Island")
        nationalityList.add("Cocos Islands")
        nationalityList.add("Colombia")
        nationalityList.add("Comoros")
        nationalityList.add("Congo")
        nationalityList.add("Congo")
        nationalityList.add("Cook Islands")
        nationalityList.add("Costa Rica")
        nationalityList.add("Cota D'Ivoire")
        nationalityList.add("Croatia")
        nationalityList.add("Cuba")
        nationalityList.add("Cyprus")
        nationalityList.add("Czech Republic")
        nationalityList.add("Denmark")
        nationalityList.add("Djibouti")
        nationalityList.add("Dominica")
        nationalityList.add("Dominican Republic")
        nationalityList.add("East Timor")
        nationalityList.add("Ecuador")
        nationalityList.add("Egypt")
        nationalityList.add("El Salvador")
        nationalityList.add("Equatorial Guinea")
        nationalityList.add("Eritrea")
        nationalityList.add("Estonia")
        nationalityList.add("Ethiopia")
        nationalityList.add("Falkland Islands")
        nationalityList.add("Faroe Islands")
        nationalityList.add("Fiji")
        nationalityList.add("Finland")
        nationalityList.add("France")
        nationalityList.add("France Metropolitan")
        nationalityList.add("French Guiana")
        nationalityList.add("French Polynesia")
        nationalityList.add("French Southern Territories")
        nationalityList.add("Gabon")
        nationalityList.add("Gambia")
        nationalityList.add("Georgia")
        nationalityList.add("Germany")
        nationalityList.add("Ghana")
        nationalityList.add("Gibraltar")

        nationalityList.add("Greece")
        nationalityList.add("Greenland")
        nationalityList.add("Grenada")
        nationalityList.add("Guadeloupe")
        nationalityList.add("Guam")
        nationalityList.add("Guatemala")
        nationalityList.add("Guinea")
        nationalityList.add("Guinea-Bissau")
        nationalityList.add("Guyana")
        nationalityList.add("Haiti")
        nationalityList.add("Heard and McDonald Islands")
        nationalityList.add("Holy See")
        nationalityList.add("Honduras")
        nationalityList.add("Hong Kong")
        nationalityList.add("Hungary")
        nationalityList.add("Iceland")
        nationalityList.add("India")
        nationalityList.add("Indonesia")
        nationalityList.add("Iran")
        nationalityList.add("Iraq")
        nationalityList.add("Ireland")
        nationalityList.add("Italy")
        nationalityList.add("Jamaica")
        nationalityList.add("Japan")
        nationalityList.add("Jordan")
        nationalityList.add("Kazakhstan")
        nationalityList.add("Kenya")
        nationalityList.add("Kiribati")
        nationalityList.add("Democratic People's Republic of Korea")
        nationalityList.add("Korea")
        nationalityList.add("Kyrgyzstan")
        nationalityList.add("Lao")
        nationalityList.add("Latvia")
        nationalityList.add("Lebanon")
        nationalityList.add("Lesotho")
        nationalityList.add("Liberia")
        nationalityList.add("Libyan Arab Jamahiriya")
        nationalityList.add("Liechtenstein")
        nationalityList.add("Lithuania")
        nationalityList.add("Luxembourg")
        nationalityList.add("Macau")
        nationalityList.add("Macedonia")
        nationalityList.add("Madagascar")
        nationalityList.add("Malawi")
        nationalityList.add("Malaysia")
        nationalityList.add("Maldives")
        nationalityList.add("Mali")
        nationalityList.add("Malta")
        nationalityList.add("Marshall Islands")
        nationalityList.add("Martinique")
        nationalityList.add("Mauritania")
        nationalityList.add("Mauritius")
        nationalityList.add("Mayotte")
        nationalityList.add("Mexico")
        nationalityList.add("Micronesia")
        nationalityList.add("Moldova")
        nationalityList.add("Monaco")
        nationalityList.add("Mongolia")
        nationalityList.add("Montserrat")
        nationalityList.add("Morocco")
        nationalityList.add("Mozambique")
        nationalityList.add("Myanmar")
        nationalityList.add("Namibia")
        nationalityList.add("Nauru")
        nationalityList.add("Nepal")
        nationalityList.add("Netherlands")
        nationalityList.add("Netherlands Antilles")
        nationalityList.add("New Caledonia")
        nationalityList.add("New Zealand")
        nationalityList.add("Nicaragua")
        nationalityList.add("Niger")
        nationalityList.add("Nigeria")
        nationalityList.add("Niue")
        nationalityList.add("Norfolk Island")
        nationalityList.add("Northern Mariana Islands")
        nationalityList.add("Norway")
        nationalityList.add("Oman")
        nationalityList.add("Pakistan")
        nationalityList.add("Palau")
        nationalityList.add("Palestine")
        nationalityList.add("Panama")
        nationalityList.add("Papua New Guinea")

        nationalityList.add("Paraguay")
        nationalityList.add("Peru")
        nationalityList.add("Philippines")
        nationalityList.add("Pitcairn")
        nationalityList.add("Poland")

        nationalityList.add("Portugal")
        nationalityList.add("Puerto Rico")
        nationalityList.add("Qatar")
        nationalityList.add("Reunion")

        nationalityList.add("Romania")
        nationalityList.add("Russia")
        nationalityList.add("Rwanda")
        nationalityList.add("Saint Kitts and Nevis")
        nationalityList.add("Saint LUCIA")
        nationalityList.add("Saint Vincent")
        nationalityList.add("Samoa")
        nationalityList.add("San Marino")
        nationalityList.add("Sao Tome and Principe")
        // The second "Saudi Arabia" has a different position from index 1. The tag check therefore
        // treats moving between the two copies as a change, yet selectedNationality receives the
        // same string either way.
        nationalityList.add("Saudi Arabia")

        nationalityList.add("Senegal")
        nationalityList.add("Seychelles")
        nationalityList.add("Sierra")
        nationalityList.add("Singapore")
        nationalityList.add("Slovakia")
        nationalityList.add("Slovenia")
        nationalityList.add("Solomon Islands")
        nationalityList.add("Somalia")
        nationalityList.add("South Africa")
        nationalityList.add("South Georgia")

        nationalityList.add("Span")
        nationalityList.add("SriLanka")
        nationalityList.add("St. Helena")
        nationalityList.add("St. Pierre and Miguelon")
        nationalityList.add("Sudan")
        nationalityList.add("Suriname")
        nationalityList.add("Svalbard")
        nationalityList.add("Swaziland")
        nationalityList.add("Sweden")
        nationalityList.add("Switzerland")
        nationalityList.add("Syria")
        nationalityList.add("Taiwan")
        nationalityList.add("Tajikistan")
        nationalityList.add("Tanzania")
        nationalityList.add("Thailand")
        nationalityList.add("Togo")
        nationalityList.add("Tokelau")
        nationalityList.add("Tonga")
        nationalityList.add("Trinidad and Tobago")
        nationalityList.add("Tunisia")
        nationalityList.add("Turkey")
        nationalityList.add("Turkmenistan")
        nationalityList.add("Turks and Caicos")
        nationalityList.add("Tuvalu")
        nationalityList.add("Uganda")
        nationalityList.add("Ukraine")
        nationalityList.add("United Arab Emirates")
        nationalityList.add("United Kingdom")
        nationalityList.add("United States")
        nationalityList.add("United States Minor Outlying Islands")
        nationalityList.add("Uruguay")
        nationalityList.add("Uzbekistan")
        nationalityList.add("Vanuatu")
        nationalityList.add("Venezuela")
        nationalityList.add("Vietnam")
        nationalityList.add("Virgin Islands (British)")
        nationalityList.add("Virgin Islands (U.S)")
        nationalityList.add("Wallis and Futana Islands")
        nationalityList.add("Western Sahara")

        nationalityList.add("Yemen")
        nationalityList.add("Yugoslavia")
        nationalityList.add("Zambia")
        nationalityList.add("Zimbabwe")
    }
}
