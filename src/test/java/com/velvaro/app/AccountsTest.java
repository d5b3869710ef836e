/*
 * Logs in a customer the server knows and walks Main, AccountsPager, Summary and HistoryPager,
 * checking formatted totals, pay-button visibility, colours and state restored after recreation.
 * nextParcelled and recreatedParcelled send intent extras and saved state through a real Parcel,
 * because Robolectric would otherwise hand the same Bundle objects across. That way every
 * Parcelable item must survive a round trip, as it would on a device. The last three tests build
 * AccountItem and StatementItem directly and pass them as extras. This checks the month, progress
 * and date rules without the server.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.velvaro.app.accounts.AccountItem;
import com.velvaro.app.accounts.AccountsPager;
import com.velvaro.app.accounts.Summary;
import com.velvaro.app.accounts.history.HistoryPager;
import com.velvaro.app.accounts.history.RepaymentItem;
import com.velvaro.app.accounts.history.StatementItem;

/** My accounts, the summary and loan history for Sara, read-only, and the rules they rest on. */
public class AccountsTest extends AppTest {

    /** Writes the bundle to a Parcel and reads it back, as a device does with extras and saved state. */
    static Bundle parcelled(Bundle bundle) {
        // Parcel.obtain takes a parcel from a pool; recycling it in finally returns it even when
        // reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            // Rewinds to the start so that readBundle reads what was just written.
            parcel.setDataPosition(0);
            // The test class loader lets the bundle find the app's Parcelable classes when its
            // values are unparcelled.
            return parcel.readBundle(AppTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    /** next(), but the started intent's extras travel through a Parcel first (Robolectric hands them over as they are). */
    static <T extends Activity> ActivityController<T> nextParcelled(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Intents without extras pass through unchanged. Otherwise the parcelled copy replaces the
        // extras, so the activity sees only what survives the round trip.
        if (intent.getExtras() != null)
            intent.replaceExtras(parcelled(intent.getExtras()));
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The activity saved and rebuilt from its state after a trip through a Parcel (back from the background). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreatedParcelled(ActivityController<T> controller) {
        Bundle state = new Bundle();
        // Pause, save, then stop follows the order in which the system saves an activity's state
        // before it goes to the background.
        controller.pause().saveInstanceState(state).stop();
        // A new controller with the same intent, set up from the parcelled state, rebuilds the
        // activity the way the system does.
        return Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.get().getIntent())
                .setup(parcelled(state)).get();
    }

    static AccountItem account(String id, double loan, double balance, double due, boolean open, int block) {
        // Only the arguments vary between tests. The fixed 12.0 is what the page shows as tenure,
        // as accountPageMonthsLeftAndProgress checks.
        return new AccountItem(id, loan, balance, due, open, 12.0, 100.0, "Cash Loan", "2027-01-01 10:00:00.00",
                block, new ArrayList<>(), new ArrayList<>());
    }

    /** The page (fragment view) of the pager showing the given position, after moving there. */
    static View page(AppCompatActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Passing false moves to the page at once; idling the looper then lets the pager create
        // and attach that page's fragment.
        pager.setCurrentItem(position, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Asks the adapter for the fragment at this position; the assertion fails if its view has
        // not been created yet.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        assertNotNull(fragment.getView());
        return fragment.getView();
    }

    static Main sarasMain() {
        Main main = logIn("sara.alsabah@example.com", "Sara#2024");
        // Login finishes before the accounts data arrives, so the test waits for the logged-in
        // accounts button to become visible.
        waitUntil(() -> main.findViewById(R.id.cfc_button_logged_in).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void myAccountsShowEachLoanAndTheSummary() {
        Main main = sarasMain();
        // Open loans only: 20110001 (48 x 160) and the blocked 20110002 (24 x 95); closed 20110003 left out.
        assertEquals("9,960.000", text(main, R.id.my_loan_amount));
        assertEquals("255.000", text(main, R.id.installment_amount));
        ((TextView) main.findViewById(R.id.my_loan_amount)).setText("");
        main.findViewById(R.id.refresh).performClick();
        waitUntil(() -> text(main, R.id.my_loan_amount).equals("9,960.000"));

        main.findViewById(R.id.cfc_button_logged_in).performClick();
        // The loan list reaches AccountsPager only after a trip through a Parcel, so AccountItem
        // must round-trip.
        ActivityController<AccountsPager> controller = nextParcelled(main, AccountsPager.class);
        AccountsPager pager = controller.get();
        View first = page(pager, 0);
        assertEquals("20110001", text(pager, R.id.navigation_bar_title));
        assertEquals("Cash Loan", text(first, R.id.loan_type));
        assertEquals("Active", text(first, R.id.account_status));
        assertEquals("7,680.000", text(first, R.id.loan_amount));
        assertEquals("48", text(first, R.id.tenure));
        assertEquals("4,960.000", text(first, R.id.remaining_amount));
        // 4,960 remaining at 160 a month is exactly 31 installments.
        assertEquals("31", text(first, R.id.months_number));
        // 4,960 of 7,680 is 0.646, and 0.646 x 70 = 45.2, shown as 45.
        assertEquals(45, ((ProgressBar) first.findViewById(R.id.circle_progress_bar)).getProgress());
        assertEquals(View.VISIBLE, first.findViewById(R.id.pay_bt).getVisibility());

        View blocked = page(pager, 1);
        assertEquals("20110002", text(pager, R.id.navigation_bar_title));
        // The second loan is open but blocked; its pay button is INVISIBLE rather than GONE, so
        // the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, blocked.findViewById(R.id.pay_bt).getVisibility());
        View closed = page(pager, 2);
        assertEquals("20110003", text(pager, R.id.navigation_bar_title));
        assertEquals("Closed", text(closed, R.id.account_status));
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.pay_bt).getVisibility());

        // Summary lists every account, the closed one included, while Main's totals count only
        // open loans.
        pager.findViewById(R.id.summary).performClick();
        Summary summary = nextParcelled(pager, Summary.class).get();
        ListView rows = summary.findViewById(R.id.listview);
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("Account: 20110003", text(row, R.id.account_id));
        // Amounts use thousands separators and three decimals and end with the currency.
        assertEquals("Loan amount: 1,200.000 KWD", text(row, R.id.loan_amount));
        assertEquals("Remaining amount: 0.000 KWD", text(row, R.id.remaining_amount));
        assertEquals("Closed", text(row, R.id.status));
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Active", text(row, R.id.status));
        assertEquals("Remaining amount: 4,960.000 KWD", text(row, R.id.remaining_amount));

        // Back from the background: the pages come back from their parcelled arguments.
        AccountsPager again = recreatedParcelled(controller);
        // The first page's amount after recreation shows that the pages were rebuilt from their
        // parcelled arguments.
        assertEquals("7,680.000", text(page(again, 0), R.id.loan_amount));
    }

    @Test
    public void loanHistoryShowsRepaymentsAndStatements() {
        Main main = sarasMain();
        main.findViewById(R.id.cfc_button_logged_in).performClick();
        AccountsPager accounts = nextParcelled(main, AccountsPager.class).get();
        page(accounts, 0).findViewById(R.id.repayments_bt).performClick();
        // The history screen is not started at the moment of the click, so the test polls with
        // peek and leaves the intent for nextParcelled to take.
        waitUntil(() -> shadowOf(accounts).peekNextStartedActivity() != null);
        ActivityController<HistoryPager> controller = nextParcelled(accounts, HistoryPager.class);
        HistoryPager history = controller.get();
        assertEquals("Repayments", text(history, R.id.navigation_bar_title));

        ListView repayments = page(history, 0).findViewById(R.id.listview);
        // There is one repayment row per installment of the 48-installment loan.
        assertEquals(48, repayments.getAdapter().getCount());
        View paid = repayments.getAdapter().getView(0, null, repayments);
        // The first installment is paid and shows in green.
        assertEquals("01/07/2025", text(paid, R.id.due_date));
        assertEquals(history.getResources().getColor(android.R.color.holo_green_dark),
                ((TextView) paid.findViewById(R.id.due_date)).getCurrentTextColor());
        // 2720 received covers 17 installments: the 18th (due 01/12/2026) is unpaid and overdue.
        View overdue = repayments.getAdapter().getView(17, null, repayments);
        // 2,720 / 160 = 17 paid rows, at indexes 0 to 16, so index 17 is the first unpaid row.
        assertEquals("01/12/2026", text(overdue, R.id.due_date));
        assertEquals(history.getResources().getColor(android.R.color.holo_red_dark),
                ((TextView) overdue.findViewById(R.id.due_date)).getCurrentTextColor());
        // The last of the 48 rows is shown in black, not in the red used for the overdue row.
        View future = repayments.getAdapter().getView(47, null, repayments);
        assertEquals("01/06/2029", text(future, R.id.due_date));
        assertEquals(history.getResources().getColor(android.R.color.black),
                ((TextView) future.findViewById(R.id.due_date)).getCurrentTextColor());

        ListView statements = page(history, 1).findViewById(R.id.listview);
        // The title follows the page: moving to position 1 switches it to Statements.
        assertEquals("Statements", text(history, R.id.navigation_bar_title));
        assertEquals(6, statements.getAdapter().getCount());
        View row = statements.getAdapter().getView(2, null, statements);
        assertEquals("04/01/2026", text(row, R.id.due_date));
        assertEquals("Method: CR", text(row, R.id.line1));
        assertEquals("Amount paid: 480KWD", text(row, R.id.line2)); // the server's text, as sent
        assertEquals("INSTALLMENT PAYMENT - K-NET", text(row, R.id.line3));

        HistoryPager again = recreatedParcelled(controller);
        // Six statements after recreation show that the statement list also survives the parcelled
        // state.
        assertEquals(6, ((ListView) page(again, 1).findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void hasActiveAccountsNeedsAnOpenUnblockedLoan() {
        Main main = start(Main.class, new Intent());
        ArrayList<AccountItem> loans = new ArrayList<>();
        // An empty list has no active account.
        assertFalse(main.hasActiveAccounts(loans));
        loans.add(account("1", 1000, 0, 0, false, 0));
        loans.add(account("2", 1000, 500, 100, true, 1));
        // A closed loan and an open but blocked loan do not count as active.
        assertFalse(main.hasActiveAccounts(loans));
        loans.add(account("3", 1000, 500, 100, true, 0));
        // One open, unblocked loan is enough to make the result true.
        assertTrue(main.hasActiveAccounts(loans));
    }

    @Test
    public void accountPageMonthsLeftAndProgress() {
        ArrayList<AccountItem> loans = new ArrayList<>();
        // 330 left at 100 a month: 3.3 months, that is 4 installments still to pay; 330 of 1000 is 23.1 of 70.
        loans.add(account("1", 1000, 330, 100, true, 0));
        loans.add(account("2", 1000, 0, 0, false, 0));
        // The loans go straight into the intent, so this tests the page arithmetic alone.
        AccountsPager pager = start(AccountsPager.class, new Intent().putExtra("LOANS_DATA", loans));
        View open = page(pager, 0);
        // Months are rounded up, so 3.3 becomes 4.
        assertEquals("4", text(open, R.id.months_number));
        assertEquals("12", text(open, R.id.tenure));
        // 23.1 is truncated to 23.
        assertEquals(23, ((ProgressBar) open.findViewById(R.id.circle_progress_bar)).getProgress());
        View closed = page(pager, 1);
        // A closed loan with nothing left shows zero months and an empty ring.
        assertEquals("0", text(closed, R.id.months_number));
        assertEquals(0, ((ProgressBar) closed.findViewById(R.id.circle_progress_bar)).getProgress());
    }

    @Test
    public void statementDatesWithAndWithoutHundredths() {
        ArrayList<StatementItem> statements = new ArrayList<>();
        statements.add(new StatementItem("2026-12-16 02:30:15", "ONLINE PAYMENT", "50.0", "CR", 1));
        // One date has no fractional seconds and the other carries .00; both must come out as
        // day/month/year.
        statements.add(new StatementItem("2026-03-05 10:00:00.00", "CASH DEPOSIT", "95.0", "CR", 0));
        Intent intent = new Intent()
                .putParcelableArrayListExtra("REPAYMENTS", new ArrayList<RepaymentItem>())
                .putParcelableArrayListExtra("STATEMENT", statements);
        HistoryPager history = start(HistoryPager.class, intent);
        ListView rows = page(history, 1).findViewById(R.id.listview);
        assertEquals("16/12/2026", text(rows.getAdapter().getView(0, null, rows), R.id.due_date));
        assertEquals("05/03/2026", text(rows.getAdapter().getView(1, null, rows), R.id.due_date));
    }
}
