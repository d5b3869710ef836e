/*
 * Application class holding process-wide state and shared helpers. onCreate publishes the
 * instance, opens the private preferences file named after the app name string and creates the
 * BackOffice client, which other screens then reach through App.instance. A lazily built Volley
 * queue carries requests added through addToRequestQueue. The companion holds stateless helpers
 * for units, number formatting, JSON reading, input validation, connectivity, dialogs, the
 * keyboard and the shared navigation bar.
 */
package com.velvaro.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatDelegate
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.velvaro.app.loan.apply.PersonalDetails
import com.velvaro.app.loan.apply.ProfessionalDetails
import com.velvaro.app.services.BackOffice
import com.velvaro.app.session.Login
import com.velvaro.app.session.SignUp

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONObject

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class App : Application() {
    companion object {
        val TAG = "VolleyPatterns"
        val STEPS_AMOUNT = 100
        val STEPS_TERMS = 1
        /**
         * Assigned in onCreate; because it is lateinit, reading it before then throws. The setter
         * is private, so only this class assigns it.
         */
        @get:Synchronized lateinit var instance: App
            private set

        fun isRTLConfig(mContext: Context): Boolean {
            return mContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        }

        /**
         * Scales by screen density and rounds to the nearest pixel: 16 dp at density 2.0 gives 32,
         * and 15 dp at 1.5 gives 22.5, which rounds to 23. A null context yields 0.
         */
        fun dpToPx(context: Context?, dp: Int): Int {
            return if (context != null) {
                Math.round(dp * context.applicationContext.resources.displayMetrics.density)
            } else {
                0
            }
        }
        /**
         * Doubles get exactly three decimals with English separators, rounded toward positive
         * infinity: 1234.5671 becomes "1,234.568" and -1.2349 becomes "-1.234". Any other type
         * uses toString, so the Int 5 stays "5".
         */
        fun format(number: Any): String {
            if (number is Double)
            {
                val formatter = DecimalFormat.getInstance(Locale.ENGLISH)
                formatter.roundingMode = RoundingMode.CEILING
                formatter.minimumFractionDigits = 3
                formatter.maximumFractionDigits = 3
                return formatter.format(number)
            } else {
                return number.toString()
            }
        }
        /**
         * Returns the value only when the key exists, is not the text "null" (which is also how
         * getString renders a JSON null) and is not blank. A missing key, "null" or "  " all give
         * an empty string.
         */
        fun getJsonString(loginData: JSONObject, key: String): String = if(loginData.has(key) && ((loginData.getString(key) == "null").not() && !loginData.getString(key).isNullOrBlank())) loginData.getString(key) else ""

        /**
         * Locks the field only when it already holds text, so a prefilled value cannot be edited
         * while an empty field stays editable.
         */
        fun disableEditText(editText: EditText) {
            if (editText.text.length > 0) {
                editText.isEnabled = false
                editText.isFocusable = false
                editText.isFocusableInTouchMode = false
            }
        }

        fun isValidEmail(target: String): Boolean {
            val emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
            val pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE)
            return pattern.matcher(target).matches() && target.isNotEmpty()
        }

        fun isValidCivilId(target: String): Boolean {
            // Digits only, at least one; signs, spaces and separators fail.
            val civilIdPattern = "^([0-9]+)$"
            val pattern = Pattern.compile(civilIdPattern)
            return pattern.matcher(target).matches() && target.isNotEmpty()
        }

        fun isValidMobileNumber(target: String): Boolean {
            // Exactly eight digits starting with 9, 6 or 5: "51234567" passes, while "41234567"
            // and the nine-digit "512345678" fail.
            val mobileNumberPattern = "^(9|6|5)([0-9]{7})$"
            val pattern = Pattern.compile(mobileNumberPattern)
            return pattern.matcher(target).matches() && target.isNotEmpty()
        }

        fun isOnline(context: Context): Boolean {
            val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network this is null and the result is false; a network that is still
            // connecting already counts as online.
            val netInfo = connectivityManager.activeNetworkInfo
            return netInfo != null && netInfo.isConnectedOrConnecting
        }

        /**
         * Returns false at the first denied result; an empty array returns true.
         */
        fun checkGrantedPermissions(grantResults: IntArray): Boolean {
            for (grantResult in grantResults)
                if (grantResult == PackageManager.PERMISSION_DENIED)
                    return false
            return true
        }

        fun getDialog(activity: Activity, title: String, message: String): AlertDialog.Builder {
            return AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
        }


        fun internetError(activity: Activity) {
            // Skipped while the activity is finishing, so no dialog is attached to a closing
            // window. The OK button has no listener and only dismisses the dialog.
            if (!activity.isFinishing) {
                val title: String = activity.getString(R.string.warning)
                val message: String = activity.getString(R.string.error_internet)
                getDialog(activity, title, message)
                        .setPositiveButton(activity.getString(android.R.string.ok), null)
                        .show()
            }
        }
        fun hideKeyboard(activity: Activity) {
            val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // The window token comes from currentFocus, so a view must hold focus when this is
            // called.
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }

        fun openKeyboard(activity: Activity) {
            val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.toggleSoftInputFromWindow(activity.currentFocus!!.applicationWindowToken,
                    InputMethodManager.SHOW_FORCED, 0)
        }

        /**
         * Needs a layout with navigation_bar_title, navigation_bar_background and close_bt. A
         * non-blank title outside Login and SignUp gets a white bar with a blue title and icon on
         * the two loan-detail screens, or the gradient elsewhere. Otherwise the bar turns
         * transparent and any non-blank title is drawn in white.
         */
        fun setNavigationBar(activity: Activity, title: String?) {
            if (!title.isNullOrBlank() && activity !is Login && activity !is SignUp) {
                activity.findViewById<TextView>(R.id.navigation_bar_title).text = title
                if (activity is PersonalDetails || activity is ProfessionalDetails) {
                    activity.findViewById<LinearLayout>(R.id.navigation_bar_background)
                            .setBackgroundColor(activity.resources.getColor(android.R.color.white))
                    activity.findViewById<TextView>(R.id.navigation_bar_title)
                            .setTextColor(activity.resources.getColor(R.color.blue))
                    activity.findViewById<ImageView>(R.id.close_bt)
                            .setColorFilter(ContextCompat.getColor(activity, R.color.blue))
                } else {
                    activity.findViewById<LinearLayout>(R.id.navigation_bar_background)
                            .setBackgroundResource(R.drawable.xml_bottom_bar_gradient)
                }
            } else {
                activity.findViewById<LinearLayout>(R.id.navigation_bar_background)
                        .setBackgroundColor(activity.resources.getColor(android.R.color.transparent))
                if (!title.isNullOrBlank()) {
                    activity.findViewById<TextView>(R.id.navigation_bar_title).text = title
                    activity.findViewById<TextView>(R.id.navigation_bar_title).setTextColor(activity.resources.getColor(android.R.color.white))
                }
            }
            // In every branch, tapping the title or the close icon finishes the activity.
            activity.findViewById<TextView>(R.id.navigation_bar_title).setOnClickListener { activity.finish() }
            activity.findViewById<ImageView>(R.id.close_bt).setOnClickListener { activity.finish() }
        }
    }

    private var mRequestQueue: RequestQueue? = null
    /**
     * Created on first access with the application context, so a single queue serves the whole
     * process instead of one per activity.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }
    lateinit var preferences: SharedPreferences
    lateinit var backOffice: BackOffice
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Every read of App.instance.preferences, such as the Language key in Splashscreen, goes
        // to this private file.
        preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        backOffice = BackOffice(applicationContext)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Initialize the default font with Calligraphy
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/myriad_pro_regular_font.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build())
    }
    fun <T> addToRequestQueue(req: Request<T>) {
        // Tagging each request with TAG lets the whole group be cancelled together with
        // RequestQueue.cancelAll(TAG).
        req.tag = TAG
        requestQueue!!.add(req)
    }
}
