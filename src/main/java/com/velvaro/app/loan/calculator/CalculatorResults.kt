/*
 * Shows the results of a loan calculation and lets the user go on to the loan application.
 * Installment, interest rate and total loan amount come from intent extras as doubles and are
 * formatted with App.format, while the start date is shown unchanged. The submit button passes all
 * of these extras on to PersonalDetails, marks the request as coming from the calculator, and
 * closes this screen.
 */
package com.velvaro.app.loan.calculator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import com.velvaro.app.loan.apply.PersonalDetails
import java.util.Locale

class CalculatorResults : AppCompatActivity(){


    override fun attachBaseContext(newBase: Context) {
        // The saved "Language" preference, or "en" if none is saved, sets the locale before any
        // resources load, so the layout and strings use that language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator_results)

        App.setNavigationBar(this,getString(R.string.calculate_results_title))

        // If an extra is missing, its value is 0.0 and the screen shows a formatted zero.
        val installment = intent.getDoubleExtra("INSTALLMENT",0.0)
        val interestRate = intent.getDoubleExtra("INTEREST",0.0)
        val totalLoanAmount = intent.getDoubleExtra("TOTAL_LOAN",0.0)
        val startDate = intent.getStringExtra("START_DATE")

        val installmentAmountText = findViewById<TextView>(R.id.installment_amount_text)
        installmentAmountText.text = App.format(installment)

        val interestRateText = findViewById<TextView>(R.id.insterest_rate_text)
        interestRateText.text = App.format(interestRate) + "%"

        val totalLoanAmountText = findViewById<TextView>(R.id.total_loan_amount_text)
        totalLoanAmountText.text = App.format(totalLoanAmount)

        val startDateText = findViewById<TextView>(R.id.start_date_text)
        // A missing START_DATE extra gives null, which the TextView shows as empty text.
        startDateText.text = startDate

        val submitBT = findViewById<TextView>(R.id.submit_bt)
        submitBT.setOnClickListener {
            startActivity(Intent(this,PersonalDetails::class.java).apply {
                // Copies every extra of this screen's intent, including the calculated values and
                // the start date, to the next screen.
                putExtras(intent)
                putExtra("FROM_CALCULATOR",true)
            })
            // Finishing here removes the results screen from the back stack, so pressing back from
            // PersonalDetails does not return to it.
            finish()
        }

    }
}
