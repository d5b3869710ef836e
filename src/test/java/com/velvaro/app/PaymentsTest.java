/*
 * Drives the payment screens under Robolectric against the server. It covers a logged-in user
 * paying from Main, and how the Payment list's button total is built from checked rows and typed
 * amounts. It also covers a guest looking up an account by civil ID and account number before
 * paying, and PaymentWebview loading the payment URL. AccountsTest's helpers build AccountItem
 * lists and follow the activity a screen started; the remaining helpers are inherited. Each test
 * that pays records the Volley requests just before clicking pay, so the first one can be checked
 * for a timeout retry. It then fetches the loaded page URL to compare the receipt's table row.
 */
package com.velvaro.app;

import static com.velvaro.app.AccountsTest.account;
import static com.velvaro.app.AccountsTest.nextParcelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;

import com.velvaro.app.accounts.AccountItem;
import com.velvaro.app.accounts.AccountsPager;
import com.velvaro.app.loan.apply.PersonalDetails;
import com.velvaro.app.loan.apply.ProfessionalDetails;
import com.velvaro.app.payment.Payment;
import com.velvaro.app.payment.PaymentWebview;
import com.velvaro.app.payment.PaymentWithoutLoans;

/** Paying my loans (Khaled), guest payment (Noura) and the payment page, and the rules they rest on. */
public class PaymentsTest extends AppTest {

    /** The amount field of the Payment list's row at the given position. */
    static EditText amountRow(Payment payment, int position) {
        // Idling the main looper first lets the ListView lay out its rows so getChildAt finds
        // them; position is an index among the laid-out children, so it must be within the rows on
        // screen or the lookup has no child to search.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = payment.findViewById(R.id.payments_parent);
        return rows.getChildAt(position).findViewById(R.id.amount);
    }

    /**
     * ProgressDialog extends AlertDialog, so a loading spinner shown while a request runs would
     * otherwise be taken for the answer; the wait skips it until the real alert is the latest
     * dialog.
     */
    static String dialogMessage() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void payMyLoanOpensThePaymentPageAndMainReloads() throws Exception {
        Main main = logIn("khaled.alenezi@example.com", "Khaled#77");
        waitUntil(() -> main.findViewById(R.id.cfc_button_logged_in).getVisibility() == View.VISIBLE);
        // Waits for the logged-in row before reading paid_amount, then strips grouping commas so
        // parseDouble accepts the text, e.g. "1,234.500" becomes 1234.5.
        double balance = Double.parseDouble(text(main, R.id.paid_amount).replace(",", ""));
        main.findViewById(R.id.pay_bt).performClick();
        Payment payment = nextParcelled(main, Payment.class).get();

        ViewGroup accounts = payment.findViewById(R.id.accounts_list);
        // The logged-in account lists one loan row; checking it and confirming 10.5 with IME done
        // makes the button show the total with three decimals and the KWD unit.
        assertEquals(1, accounts.getChildCount());
        accounts.getChildAt(0).performClick();
        EditText amount = amountRow(payment, 0);
        amount.setText("10.5");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("PAY 10.500 KWD FOR 1 ACCOUNT", text(payment, R.id.pay_bt));
        // Recording starts just before pay, so sent.get(0) is the payment request itself.
        List<Request<?>> sent = recordRequests();
        payment.findViewById(R.id.pay_bt).performClick();
        waitUntil(payment::isFinishing);
        // A payment is sent once: resent after a timeout, it could be made twice.
        assertFalse(resentAfterTimeout(sent.get(0)));

        // The WebView loads a URL under the server's pay/ path, and fetching it returns the
        // receipt table whose row pairs the account number with the paid amount.
        PaymentWebview page = nextParcelled(payment, PaymentWebview.class).get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server() + "pay/"));
        String receipt = get(url);
        assertTrue(receipt, receipt.contains("<td>20120001</td><td>10.500</td>"));

        page.finish();
        // Payment's own start intent and the page's result code go back to Main as the result of
        // that request, which makes Main reload until paid_amount equals the earlier balance minus
        // 10.5 in App's format.
        shadowOf(main).receiveResult(payment.getIntent(), shadowOf(page).getResultCode(), null);
        waitUntil(() -> text(main, R.id.paid_amount)
                .equals(App.Companion.format(balance - 10.5)));
    }

    @Test
    public void payButtonSumChecksAndTypedAmounts() {
        ArrayList<AccountItem> loans = new ArrayList<>();
        // Three loans go in but only two rows come out, A1 then A2 (the 100 row), so A3's
        // different last argument keeps it out of the list.
        loans.add(account("A1", 1000, 500, 50, true, 0));
        loans.add(account("A2", 1000, 500, -1, true, 0)); // negative amount due: the installment (100) instead
        loans.add(account("A3", 1000, 500, 50, true, 1));
        AccountsPager pager = start(AccountsPager.class, new Intent().putExtra("LOANS_DATA", loans));
        AccountsTest.page(pager, 0).findViewById(R.id.pay_bt).performClick();
        Payment payment = nextParcelled(pager, Payment.class).get();
        ViewGroup accounts = payment.findViewById(R.id.accounts_list);
        TextView pay = payment.findViewById(R.id.pay_bt);
        assertEquals(2, accounts.getChildCount());
        assertEquals("100.000 KWD", text(accounts.getChildAt(1), R.id.amount));
        assertEquals("PAY 50.000 KWD FOR 1 ACCOUNT", pay.getText().toString()); // AccountFrag's account picked

        // Clicking the checked row unchecks it, leaving nothing selected: the button falls back to
        // plain PAY and pressing it only shows a toast.
        accounts.getChildAt(0).performClick();
        assertEquals("PAY", pay.getText().toString());
        pay.performClick();
        assertEquals("Please select the accounts to pay", toast());

        // Re-checking fills the field with the row's due as a double string, 50.0; the back key
        // caught before the IME closes commits the typed 30 just as IME done does.
        accounts.getChildAt(0).performClick();
        EditText first = amountRow(payment, 0);
        assertEquals("50.0", first.getText().toString());
        first.setText("30");
        first.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("PAY 30.000 KWD FOR 1 ACCOUNT", pay.getText().toString());
        // Checking A2 adds its 100 while A1 keeps its typed 30, giving 130, and the label turns
        // ACCOUNT into ACCOUNTS for two rows.
        accounts.getChildAt(1).performClick();
        assertEquals("30.0", amountRow(payment, 0).getText().toString());
        assertEquals("100.0", amountRow(payment, 1).getText().toString());
        assertEquals("PAY 130.000 KWD FOR 2 ACCOUNTS", pay.getText().toString());

        // Amounts not above zero are left out of the button; a total of zero is refused.
        amountRow(payment, 0).setText("-100");
        // With -100 the first row drops out of both the sum and the count, so the button shows
        // only A2's 100 for one account.
        amountRow(payment, 0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("PAY 100.000 KWD FOR 1 ACCOUNT", pay.getText().toString());
        ShadowToast.reset();
        // The check behind pay still adds the raw amounts, -100 + 100 = 0, so it refuses with a
        // toast and Payment stays open.
        pay.performClick();
        assertEquals("The payment must be greater than zero", toast());
        assertFalse(payment.isFinishing());
        // A lone "." parses as no number; the button still shows 100 for one account, so that row
        // is left out just like a non-positive one.
        amountRow(payment, 0).setText(".");
        amountRow(payment, 0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("PAY 100.000 KWD FOR 1 ACCOUNT", pay.getText().toString());

        // Unchecking both rows returns the button to plain PAY.
        accounts.getChildAt(1).performClick();
        accounts.getChildAt(0).performClick();
        assertEquals("PAY", pay.getText().toString());
    }

    @Test
    public void guestPaysByCivilIdAndAccount() throws Exception {
        // A Main started with no stored login opens the guest payment screen from its pay button.
        Main main = start(Main.class, new Intent());
        main.findViewById(R.id.pay_bt).performClick();
        PaymentWithoutLoans guest = nextParcelled(main, PaymentWithoutLoans.class).get();
        ((EditText) guest.findViewById(R.id.civil_id)).setText("290050503333");
        ((EditText) guest.findViewById(R.id.guest_account_number)).setText("20130001");
        // The first pay click looks the account up instead of paying. Once the answer arrives,
        // remaining_amount_parent appears and shows amount_due as String.valueOf of the double the
        // server holds for that customer and loan.
        guest.findViewById(R.id.pay_bt).performClick();
        waitUntil(() -> guest.findViewById(R.id.remaining_amount_parent).getVisibility() == View.VISIBLE);
        double due = new JSONObject(get(server() + "customers/290050503333/loans/20130001"))
                .getJSONObject("data").getDouble("amount_due");
        assertEquals(String.valueOf(due), text(guest, R.id.remaining_amount));

        // With the number unchanged since the lookup, the second click pays: one request is sent
        // and not resent on timeout, and the screen finishes and opens the page. Its receipt row
        // shows the due with three decimals, formatted with Locale.ROOT so the separator is a dot.
        List<Request<?>> sent = recordRequests();
        guest.findViewById(R.id.pay_bt).performClick();
        waitUntil(guest::isFinishing);
        assertFalse(resentAfterTimeout(sent.get(0)));
        PaymentWebview page = nextParcelled(guest, PaymentWebview.class).get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server() + "pay/"));
        assertTrue(get(url).contains("<td>20130001</td><td>" + String.format(java.util.Locale.ROOT, "%.3f", due) + "</td>"));
    }

    @Test
    public void guestBlockedAccountRefetchAndChecks() {
        PaymentWithoutLoans guest = start(PaymentWithoutLoans.class, new Intent());
        EditText civil = guest.findViewById(R.id.civil_id);
        EditText number = guest.findViewById(R.id.guest_account_number);
        civil.setText("289030512345");
        number.setText("20110002");
        // A blocked account's lookup ends in an alert and leaves the amount hidden, so nothing can
        // be paid.
        guest.findViewById(R.id.pay_bt).performClick();
        assertEquals("This account is blocked. Please contact us.", dialogMessage());
        assertEquals(View.GONE, guest.findViewById(R.id.remaining_amount_parent).getVisibility());

        // A valid number shows the amount, which the next steps then invalidate.
        number.setText("20110001");
        guest.findViewById(R.id.pay_bt).performClick();
        waitUntil(() -> guest.findViewById(R.id.remaining_amount_parent).getVisibility() == View.VISIBLE);
        // The number changed after the lookup: pay looks the new one up instead of paying.
        number.setText("20130001");
        guest.findViewById(R.id.pay_bt).performClick();
        waitUntil(() -> guest.findViewById(R.id.remaining_amount_parent).getVisibility() == View.GONE);
        assertEquals("Account 20130001 was not found for this customer.", dialogMessage());
        // No activity was started by any of these clicks, so neither number was paid.
        assertNull(shadowOf(guest).getNextStartedActivity());
        // After a failed lookup Pay looks up again; a blocked answer takes the fetched amount away.
        number.setText("20110001");
        guest.findViewById(R.id.pay_bt).performClick();
        waitUntil(() -> guest.findViewById(R.id.remaining_amount_parent).getVisibility() == View.VISIBLE);
        // Switching to the blocked number after a good lookup hides the fetched amount again.
        number.setText("20110002");
        guest.findViewById(R.id.pay_bt).performClick();
        waitUntil(() -> guest.findViewById(R.id.remaining_amount_parent).getVisibility() == View.GONE);

        // isDataValid checks civil ID, account number and a third field; a civil ID with a letter
        // fails with a toast, either of the other two left empty fails, and all three filled
        // passes.
        assertFalse(guest.isDataValid("28903051234x", "20110001", "1"));
        assertEquals("Please enter a valid civil ID", toast());
        assertFalse(guest.isDataValid("289030512345", "", "1"));
        assertFalse(guest.isDataValid("289030512345", "20110001", ""));
        assertTrue(guest.isDataValid("289030512345", "20110001", "1"));
    }

    @Test
    public void guestCivilIdPrefilledAndLockedWhenLoggedIn() {
        // After login the stored customer's civil ID is filled in and its field disabled.
        logIn("sara.alsabah@example.com", "Sara#2024");
        PaymentWithoutLoans guest = start(PaymentWithoutLoans.class, new Intent());
        EditText civil = guest.findViewById(R.id.civil_id);
        assertEquals("289030512345", civil.getText().toString());
        assertFalse(civil.isEnabled());

        // Stored login data without a customer leaves the forms to be filled in.
        prefs().edit().putString("LOGIN_DATA", "{\"id\": \"501\", \"customer\": null}").commit();
        // With a null customer the civil ID stays editable, and PersonalDetails' civil ID and
        // ProfessionalDetails' job title, the latter started with an empty PRODUCTS list, stay
        // empty.
        assertTrue(start(PaymentWithoutLoans.class, new Intent()).findViewById(R.id.civil_id).isEnabled());
        assertEquals("", text(start(PersonalDetails.class, new Intent()), R.id.apply_civil_id));
        Intent products = new Intent().putExtra("PRODUCTS", new ArrayList<String>());
        assertEquals("", text(start(ProfessionalDetails.class, products), R.id.job_title));
    }

    @Test
    public void paymentPageShowsPdfThroughViewerAndClosesAccounts() {
        ArrayList<AccountItem> loans = new ArrayList<>();
        loans.add(account("A1", 1000, 500, 50, true, 0));
        Activity accounts = start(AccountsPager.class, new Intent().putExtra("LOANS_DATA", loans));
        // A URL ending in upper-case .PDF is wrapped in the Google Docs viewer with embedded=true
        // and the original URL appended as it is.
        PaymentWebview page = start(PaymentWebview.class, new Intent().putExtra("URL", "http://127.0.0.1/r/Receipt.PDF"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1/r/Receipt.PDF",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the page also finishes the AccountsPager started before it, and finishing the
        // page sets RESULT_OK, the code the first test hands back to Main.
        assertTrue(accounts.isFinishing());
        page.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
