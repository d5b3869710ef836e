/*
 * Runs the account flows against the server through Main's buttons. Sign up and log in each finish
 * and open a new Main, whose visible rows follow the stored LOGIN_DATA and USER_ID preferences.
 * toastOf and dialogOf wrap a click so the toast or dialog it produced can be read, and loginData
 * parses the stored login JSON that several tests compare against. Forgot password, sign out and
 * edit profile then check what is stored or shown after their action.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvaro.app.session.Login;
import com.velvaro.app.session.SignUp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in, forgot password, sign out and edit profile, from Main. */
public class SessionTest extends AppTest {

    static final String SARA = "sara.alsabah@example.com";

    /** Clicks and returns the toast that follows. */
    static String toastOf(View button) {
        // Resetting first means toast() can only return a toast raised by this click, never an
        // earlier one.
        ShadowToast.reset();
        button.performClick();
        return toast();
    }

    /** Clicks and returns the dialog it shows, once its OnShowListener has run (posted to the paused looper). */
    static AlertDialog dialogOf(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static JSONObject loginData() throws Exception {
        // Parses the stored login JSON; callers use it only after a login or sign-up has stored
        // it.
        return new JSONObject(prefs().getString("LOGIN_DATA", null));
    }

    @Test
    public void signUpRegistersLogsInAndOpensMainLoggedIn() throws Exception {
        Main main = start(Main.class, new Intent());
        main.findViewById(R.id.sign_up_bt).performClick();
        SignUp signUp = next(main, SignUp.class);
        // The first mobile differs from the record in its last digit, so the server refuses the
        // combination and the toast carries its message.
        type(signUp, R.id.civil_id, "285120104444");
        type(signUp, R.id.account_bt, "20140001");
        type(signUp, R.id.mobile_number, "99887765");
        type(signUp, R.id.email, "yousef.alkandari@example.com");
        type(signUp, R.id.password, "Yousef#1");
        type(signUp, R.id.password_confirm, "Yousef#1");
        assertEquals("The civil ID, account number and mobile number do not match our records.",
                toastOf(signUp.findViewById(R.id.sign_in_bt)));

        type(signUp, R.id.mobile_number, "99887766");
        signUp.findViewById(R.id.sign_in_bt).performClick();
        // On success SignUp finishes and opens Main; LOGIN_DATA holds the new username and an id
        // that USER_ID repeats, and the new Main hides login and sign-up and shows sign out.
        waitUntil(signUp::isFinishing);
        Main home = next(signUp, Main.class);
        assertEquals("yousef.alkandari@example.com", loginData().getString("username"));
        assertEquals(loginData().getString("id"), prefs().getString("USER_ID", null));
        assertEquals(View.GONE, home.findViewById(R.id.login_and_sign_up).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.sign_out).getVisibility());
    }

    /**
     * Native graphics mode measures text with real fonts, so the title's line count checked at the
     * end reflects an actual layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logInStoresTheAccountAndMainShowsTheLoanTotals() throws Exception {
        Main main = start(Main.class, new Intent());
        main.findViewById(R.id.login_bt).performClick();
        Login login = next(main, Login.class);
        type(login, R.id.email, SARA);
        type(login, R.id.password, "sara#2024");
        // A password differing only in letter case is refused with the server's message.
        assertEquals("Wrong password.", toastOf(login.findViewById(R.id.sign_in_bt)));

        type(login, R.id.password, "Sara#2024");
        login.findViewById(R.id.sign_in_bt).performClick();
        waitUntil(login::isFinishing);
        Main home = next(login, Main.class);
        assertEquals(SARA, loginData().getString("username"));
        assertEquals("501", prefs().getString("USER_ID", null));
        for (int id : new int[] {R.id.sign_out, R.id.edit_profile, R.id.refresh})
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        waitUntil(() -> home.findViewById(R.id.cfc_button_logged_in).getVisibility() == View.VISIBLE);
        // The open loans 20110001 (48 x 160) and 20110002 (24 x 95).
        assertEquals("9,960.000", ((TextView) home.findViewById(R.id.my_loan_amount)).getText().toString());
        // The installment total is 160 + 95 = 255, and 48 x 160 + 24 x 95 = 7680 + 2280 = 9960
        // gives the loan amount, shown with a grouping comma and three decimals.
        assertEquals("255.000", ((TextView) home.findViewById(R.id.installment_amount)).getText().toString());
        // The title stays on one line beside the three icons and "Language" at the default 320 dp.
        assertEquals(1, ((TextView) home.findViewById(R.id.logo)).getLineCount());
    }

    @Test
    public void forgotPasswordSendsTheTypedEmailAndReturnsToMain() {
        Main main = start(Main.class, new Intent());
        main.findViewById(R.id.login_bt).performClick();
        Login login = next(main, Login.class);
        type(login, R.id.email, SARA);
        // The dialog's email field opens with the address typed on the login screen.
        AlertDialog dialog = dialogOf(login.findViewById(R.id.forgot_password_bt));
        assertEquals(SARA, ((EditText) dialog.findViewById(R.id.email)).getText().toString());

        // The positive button sends that email and the success toast follows; the login screen
        // then finishes back to Main.
        assertEquals(login.getString(R.string.forgot_password_success), toastOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
        waitUntil(login::isFinishing);
        next(login, Main.class);
    }

    @Test
    public void signOutForgetsTheLoginAndShowsTheLoggedOutRow() {
        Main main = logIn(SARA, "Sara#2024");
        // Sign out removes both preference keys and swaps the logged-out row back in at once, with
        // no wait needed.
        main.findViewById(R.id.sign_out).performClick();
        assertFalse(prefs().contains("LOGIN_DATA"));
        assertFalse(prefs().contains("USER_ID"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_and_sign_up).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sign_out).getVisibility());
    }

    @Test
    public void editProfileSendsTheChangesAndStoresTheServersAnswer() throws Exception {
        Main main = logIn("mariam.alrashidi@example.com", "Mariam#99");
        // The dialog is filled from the stored login: the username, and in account_no the mobile
        // number.
        AlertDialog dialog = dialogOf(main.findViewById(R.id.edit_profile));
        assertEquals("mariam.alrashidi@example.com", ((EditText) dialog.findViewById(R.id.username)).getText().toString());
        assertEquals("50112233", ((EditText) dialog.findViewById(R.id.account_no)).getText().toString());

        type(dialog, R.id.username, "mariam.rashidi@example.com");
        type(dialog, R.id.account_no, "60112233");
        type(dialog, R.id.password, "Mariam#100");
        type(dialog, R.id.confirm_password, "Mariam#10");
        View submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A mismatched confirmation fails locally with its toast and the dialog stays open.
        assertEquals(main.getString(R.string.password_confirm_matches_error), toastOf(submit));

        type(dialog, R.id.confirm_password, "Mariam#100");
        // A matching submit stores the server's answer as LOGIN_DATA, which holds the new
        // username, the account_no value under info.mobile and the new password, and the dialog
        // then closes.
        assertEquals(main.getString(R.string.edit_your_profile_success), toastOf(submit));
        JSONObject stored = loginData();
        assertEquals("mariam.rashidi@example.com", stored.getString("username"));
        assertEquals("60112233", stored.getJSONObject("info").getString("mobile"));
        assertEquals("Mariam#100", stored.getString("password"));
        assertFalse(dialog.isShowing());
    }
}
