/*
 * Exercises the loan calculator, its results screen and the two-step application (PersonalDetails
 * then ProfessionalDetails) under Robolectric against the server. clickAndFollow waits for loading
 * dialogs to close, clicks, waits for the started activity and returns it idle, so each step
 * builds on the screen before it. pick and tap drive spinners and sliders the way a user would.
 * The last tests call ProfessionalDetails.isDataValid and OffersAdapter directly to pin the field
 * checks and the appended offer entry.
 */
package com.velvaro.app.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;

import com.velvaro.app.App;
import com.velvaro.app.AppTest;
import com.velvaro.app.Main;
import com.velvaro.app.R;
import com.velvaro.app.loan.apply.PersonalDetails;
import com.velvaro.app.loan.apply.ProfessionalDetails;
import com.velvaro.app.loan.calculator.Calculator;
import com.velvaro.app.loan.calculator.CalculatorResults;

/** The calculator, applying from its results and applying for a loan, and the rules they rest on. */
public class LoanTest extends AppTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a spinner (or the cover flow) as its drop-down or a swipe does. */
    private static void pick(Activity a, int id, int position) {
        ((AbsSpinner) a.findViewById(id)).setSelection(position);
        // Idling lets the callbacks the selection triggers run before the caller reads the updated
        // fields.
        idle();
    }

    /** Taps a slider at a fraction of its track (below 0 or above 1: past its ends). */
    private static void tap(Activity a, int id, float fraction) {
        SeekBar bar = a.findViewById(id);
        // Maps the fraction onto the track between the paddings. At 2f the point lies past the
        // right end, which the SeekBar clamps to its maximum; at -1f it lies past the left end and
        // clamps to zero.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at mid-height form a tap that moves the thumb
        // to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static <T extends Activity> T clickAndFollow(Activity from, int button, Class<T> expected) {
        // A user can tap only once the loading dialogs are gone.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        from.findViewById(button).performClick();
        // The started activity appears only once the click's work is done, so the wait comes
        // before following it, and idling afterwards lets what its creation posted run.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        T next = next(from, expected);
        idle();
        return next;
    }

    private static Calculator openCalculator() {
        return clickAndFollow(start(Main.class, new Intent()), R.id.calculate_bt, Calculator.class);
    }

    private static double round(double value) {
        // Rounds to three decimals, the precision the screens show: 12.34567 becomes 12346 /
        // 1000.0 = 12.346.
        return Math.round(value * 1000) / 1000.0;
    }

    @Test
    public void calculatorSendsSliderValuesAndShowsServerResult() {
        Calculator calc = openCalculator();
        View flow = calc.findViewById(R.id.horizontal_scroll_view);
        // The cover flow holds seven products with Cash Loan selected first and its offers row
        // shown.
        assertEquals(7, ((AdapterView<?>) flow).getCount());
        ImageView icon = (ImageView) ((AdapterView<?>) flow).getSelectedView();
        assertEquals(R.drawable.money_bill_alt, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Cash Loan", text(calc, R.id.loan_type_text));
        assertEquals(View.VISIBLE, calc.findViewById(R.id.offers_parent).getVisibility());

        // The second offer sets minimum 1000 and maximum term 36; tapping past both sliders' ends
        // picks that offer's top amount 5000 and 36 months.
        pick(calc, R.id.spinner_offers, 1);
        assertEquals("1000", text(calc, R.id.minimum_amount));
        assertEquals("36", text(calc, R.id.maximum_terms));
        tap(calc, R.id.seek_bar_loan_amount, 2f);
        tap(calc, R.id.seek_bar_loan_terms, 2f);
        assertEquals("5000", text(calc, R.id.loan_amount_text));
        assertEquals("36", text(calc, R.id.loan_terms_text));

        CalculatorResults results = clickAndFollow(calc, R.id.submit_bt, CalculatorResults.class);
        // The expected installment is the annuity formula at 4.5% a year: r = 4.5 / 1200 =
        // 0.00375, emi = 5000 r / (1 - (1 + r)^-36), rounded to three decimals. The total is emi x
        // 36, and the start date is the first day of next month.
        double r = 4.5 / 1200, emi = round(5000 * r / (1 - Math.pow(1 + r, -36)));
        assertEquals(App.Companion.format(emi), text(results, R.id.installment_amount_text));
        assertEquals("4.500%", text(results, R.id.insterest_rate_text));
        assertEquals(App.Companion.format(round(emi * 36)), text(results, R.id.total_loan_amount_text));
        assertEquals(LocalDate.now().withDayOfMonth(1).plusMonths(1).toString(), text(results, R.id.start_date_text));
    }

    @Test
    public void applyFromResultsCarriesTheCalculatorChoiceLocked() {
        Calculator calc = openCalculator();
        // Automobile Loan with its second offer and untouched sliders, so the results carry that
        // offer's values of 5000 over 24 months with 1000 down.
        pick(calc, R.id.horizontal_scroll_view, 1);
        pick(calc, R.id.spinner_offers, 1);
        CalculatorResults results = clickAndFollow(calc, R.id.submit_bt, CalculatorResults.class);

        PersonalDetails personal = clickAndFollow(results, R.id.submit_bt, PersonalDetails.class);
        Bundle extras = personal.getIntent().getExtras();
        assertTrue(extras.getBoolean("FROM_CALCULATOR"));
        assertEquals("Automobile Loan", extras.getString("PRODUCT_TYPE"));
        assertEquals("Automobile Loan - New Cars", extras.getString("OFFER"));
        assertEquals(5000, extras.getInt("AMOUNT"));
        assertEquals(24, extras.getInt("PERIOD"));
        assertEquals(1000, extras.getInt("DOWN_PAYMENT"));

        // Next with an empty form stops at the civil ID first.
        personal.findViewById(R.id.next_bt).performClick();
        assertEquals("Please enter a valid civil ID", ShadowToast.getTextOfLatestToast());
        type(personal, R.id.apply_civil_id, "290050503333");
        type(personal, R.id.first_name, "Noura");
        type(personal, R.id.last_name, "Al-Mutairi");
        personal.findViewById(R.id.female).performClick();
        personal.findViewById(R.id.birth_date_touch).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's latest date is 18 years before today in UTC; month 4 is zero-based May, so
        // the field shows 1990-05-20.
        assertEquals(LocalDate.now(ZoneOffset.UTC).minusYears(18),
                Instant.ofEpochMilli(picker.getDatePicker().getMaxDate()).atZone(ZoneOffset.UTC).toLocalDate());
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1990-05-20", text(personal, R.id.birth_date));
        type(personal, R.id.apply_email, "noura@example.com");
        type(personal, R.id.add_address, "Jahra");
        type(personal, R.id.apply_mobile_number, "55123456");

        ProfessionalDetails pro = clickAndFollow(personal, R.id.next_bt, ProfessionalDetails.class);
        Spinner product = pro.findViewById(R.id.product_type_spinner), offers = pro.findViewById(R.id.offers_spinner);
        // ProfessionalDetails opens on the calculator's product, offer, amount, period and down
        // payment, and disables all five fields.
        assertEquals("Automobile Loan", product.getSelectedItem());
        assertEquals("Automobile Loan - New Cars", ((JSONObject) offers.getSelectedItem()).optString("product_type"));
        assertEquals("5000", text(pro, R.id.amount));
        assertEquals("24", text(pro, R.id.duration_tenure_text));
        assertEquals("1000", text(pro, R.id.apply_down_payment));
        for (int id : new int[] {R.id.product_type_spinner, R.id.offers_spinner, R.id.amount, R.id.duration_tenure_text, R.id.apply_down_payment})
            assertFalse(pro.findViewById(id).isEnabled());
    }

    @Test
    public void applyLoggedInSendsTheApplicationAndReturnsToMain() {
        Main main = logIn("sara.alsabah@example.com", "Sara#2024");
        // Logged in, the personal form comes prefilled from the stored customer, as does the
        // professional form's job title.
        PersonalDetails personal = clickAndFollow(main, R.id.apply_bt, PersonalDetails.class);
        assertEquals("289030512345", text(personal, R.id.apply_civil_id));
        assertEquals("1989-03-05", text(personal, R.id.birth_date));

        ProfessionalDetails pro = clickAndFollow(personal, R.id.next_bt, ProfessionalDetails.class);
        assertEquals("Accountant", text(pro, R.id.job_title));
        pick(pro, R.id.product_type_spinner, 1);
        assertEquals(View.VISIBLE, pro.findViewById(R.id.offers_spinner).getVisibility());
        // Back to "select product" and then "without promotions": Cash Loan's offers and limits stay.
        pick(pro, R.id.product_type_spinner, 0);
        pick(pro, R.id.offers_spinner, 1);
        pick(pro, R.id.offers_spinner, 0);
        pick(pro, R.id.product_type_spinner, 1);
        // Cash Loan's own limits (500-15000, 6-60 months), not another product's.
        type(pro, R.id.amount, "1000");
        type(pro, R.id.duration_tenure_text, "6");
        ShadowToast.reset();
        // Recording starts right before submit, so the first request is the application and must
        // not be resent on timeout. The server's application number then appears in the toast,
        // Main starts and ProfessionalDetails finishes.
        List<Request<?>> sent = recordRequests();
        pro.findViewById(R.id.apply_submit_bt).performClick();
        waitUntil(() -> shadowOf(pro).peekNextStartedActivity() != null);
        assertFalse(resentAfterTimeout(sent.get(0)));
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().matches("Your application was sent\\. Application number: \\d+"));
        assertEquals(Main.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pro.isFinishing());
    }

    @Test
    public void applyInArabicKeepsTheBirthDateInLatinDigits() {
        // With Arabic stored, the birth date still reads 1989-03-05 in ASCII digits rather than
        // the locale's own digits.
        prefs().edit().putString("Language", "ar").commit();
        Main main = logIn("sara.alsabah@example.com", "Sara#2024");
        PersonalDetails personal = clickAndFollow(main, R.id.apply_bt, PersonalDetails.class);
        assertEquals("1989-03-05", text(personal, R.id.birth_date));
    }

    @Test
    public void calculatorSlidersFollowTheProductOrOffer() {
        Calculator calc = openCalculator();
        // Position 1 shows the car icon and the down-payment slider. Its amount runs from 2000 to
        // 25000 in steps of 100, so max is (25000 - 2000) / 100 = 230. The amount label is 2000 +
        // progress x 100, and terms count up from 12.
        pick(calc, R.id.horizontal_scroll_view, 1);
        ImageView icon = (ImageView) ((AdapterView<?>) calc.findViewById(R.id.horizontal_scroll_view)).getSelectedView();
        assertEquals(R.drawable.car, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, calc.findViewById(R.id.calculator_downpayment).getVisibility());
        assertEquals("2000", text(calc, R.id.loan_amount_text));
        SeekBar amount = calc.findViewById(R.id.seek_bar_loan_amount), terms = calc.findViewById(R.id.seek_bar_loan_terms);
        assertEquals((25000 - 2000) / 100, amount.getMax());
        tap(calc, R.id.seek_bar_loan_amount, 0.5f);
        tap(calc, R.id.seek_bar_loan_terms, 0.5f);
        assertTrue(amount.getProgress() > 0 && terms.getProgress() > 0);
        assertEquals(String.valueOf(2000 + amount.getProgress() * 100), text(calc, R.id.loan_amount_text));
        assertEquals(String.valueOf(12 + terms.getProgress()), text(calc, R.id.loan_terms_text));
        // Tapping before the down-payment slider's start gives its minimum, 500.
        tap(calc, R.id.seek_bar_downpayment, -1f);
        assertEquals("500", text(calc, R.id.downpayment_text));

        // Choosing an offer replaces the limits with the offer's own (minimum 5000), and picking
        // the first entry again restores the product's 2000 to 25000.
        pick(calc, R.id.spinner_offers, 1);
        assertEquals("5000", text(calc, R.id.minimum_amount));
        assertEquals(View.VISIBLE, calc.findViewById(R.id.calculator_downpayment).getVisibility());
        pick(calc, R.id.spinner_offers, 0);
        assertEquals("2000", text(calc, R.id.minimum_amount));
        assertEquals("25000", text(calc, R.id.maximum_amount));

        // Furniture Loan has neither a down payment nor offers, so both rows are hidden.
        pick(calc, R.id.horizontal_scroll_view, 2);
        assertEquals("Furniture Loan", text(calc, R.id.loan_type_text));
        assertEquals(View.GONE, calc.findViewById(R.id.calculator_downpayment).getVisibility());
        assertEquals(View.GONE, calc.findViewById(R.id.offers_parent).getVisibility());
    }

    @Test
    public void professionalDetailsChecksEachFieldAndRange() throws Exception {
        ArrayList<String> products = new ArrayList<>();
        products.add(new JSONObject().put("id", 11).put("product_type", "Cash Loan").put("product_type_ar", "x").toString());
        ProfessionalDetails pro = start(ProfessionalDetails.class, new Intent().putExtra("PRODUCTS", products));
        String[] ok = {"Clerk", "3", "Org", "Dept", "900", "", "", "11", "500", "6", "0"};
        // The limits are min amount, max amount, min months, max months and minimum down payment,
        // in that order, and ok passes all of them.
        int[] limits = {500, 15000, 6, 60, 0};
        assertNull(why(pro, ok, limits));
        String[][] cases = {
                {"0", "", "Please enter your job title"}, {"1", "", "Please enter your years of service"},
                {"2", "", "Please enter your organization"}, {"3", "", "Please enter your department"},
                {"4", "", "Please enter your salary"}, {"7", "-1", "Please choose a product type"},
                {"7", "", "Please choose a product type"}, {"8", "", "Please enter a valid amount"},
                {"8", "abc", "Please enter a valid amount"}, {"8", "499", "The amount must be between 500 and 15000"},
                {"8", "15001", "The amount must be between 500 and 15000"}, {"8", "15000", null},
                {"9", "", "Please enter a valid duration"}, {"9", "12.5", "Please enter a valid duration"},
                {"9", "5", "The duration must be between 6 and 60 months"},
                {"9", "61", "The duration must be between 6 and 60 months"}, {"9", "60", null},
                {"10", "", "Please enter a valid down payment"}};
        // Each case replaces one field of ok and expects the message or null. The boundaries 15000
        // and 60 pass, while 499, 15001, 5 and 61 fail, and a fractional duration is invalid.
        // Fields 5 and 6 stay empty in ok, and it still passes.
        for (String[] c : cases) {
            String[] fields = ok.clone();
            fields[Integer.parseInt(c[0])] = c[1];
            assertEquals(c[0] + "=" + c[1], c[2], why(pro, fields, limits));
        }
        // When minimum equals maximum the message names the single value instead of a range, and a
        // minimum down payment of 500 rejects 0 but accepts 500.
        assertEquals("The amount must be 5000", why(pro, ok, new int[] {5000, 5000, 6, 60, 0}));
        assertEquals("The duration must be 12 months", why(pro, ok, new int[] {500, 15000, 12, 12, 0}));
        assertEquals("The minimum down payment is 500", why(pro, ok, new int[] {500, 15000, 6, 60, 500}));
        ok[10] = "500";
        assertNull(why(pro, ok, new int[] {500, 15000, 6, 60, 500}));
    }

    private static String why(ProfessionalDetails pro, String[] f, int[] l) {
        // Asserts that a toast appears exactly when the check fails and returns its text, so each
        // call starts with toasts reset.
        ShadowToast.reset();
        boolean valid = pro.isDataValid(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], l[0], l[1], l[2], l[3], l[4]);
        assertEquals(valid, ShadowToast.getLatestToast() == null);
        return valid ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void offersAdapterEndsWithWithoutPromotions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<JSONObject> offers = new ArrayList<>();
        offers.add(new JSONObject().put("product_type", "Summer").put("product_type_ar", "x"));
        // The adapter appends a Without promotions entry after the given offers, seen both in
        // getItem and in the rendered row.
        OffersAdapter adapter = new OffersAdapter(context, offers);
        assertEquals("Summer", adapter.getItem(0).getString("product_type"));
        assertEquals("Without promotions", adapter.getItem(1).getString("product_type"));
        assertEquals("Without promotions", ((TextView) adapter.getView(1, null, new FrameLayout(context))).getText().toString());
    }
}
