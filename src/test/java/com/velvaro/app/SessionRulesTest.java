/*
 * Checks App.Companion's validators and JSON helper directly, and the field checks of SignUp and
 * of Main's edit-profile data without any request. Sign-up is walked in check order, making each
 * bad field good in turn so the next field's message shows. Edit profile is driven as a table of
 * inputs against the expected message, or no message when the data is valid.
 */
package com.velvaro.app;

import static com.velvaro.app.SessionTest.toastOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.velvaro.app.session.SignUp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that signing up, logging in and editing the profile rest on. */
public class SessionRulesTest extends AppTest {

    @Test
    public void validatorsAcceptOnlyWellFormedValues() {
        App.Companion app = App.Companion;
        // Hyphens, underscores, digits and dotted domains are accepted; a missing top-level domain
        // or a one-letter one, a missing local part, or a space is rejected.
        assertTrue(app.isValidEmail("sara.al-sabah_2@mail.example.com"));
        for (String bad : new String[] {"", "sara@example", "@example.com", "sara example@x.com", "sara@example.c"})
            assertFalse(bad, app.isValidEmail(bad));
        // A civil ID must be twelve ASCII digits: a letter, a leading space or Arabic-Indic digits
        // all fail.
        assertTrue(app.isValidCivilId("289030512345"));
        for (String bad : new String[] {"", "2890305123a5", " 289030512345", "٢٨٩٠٣٠٥١٢٣٤٥"})
            assertFalse(bad, app.isValidCivilId(bad));
        // The accepted mobiles are eight digits starting with 9, 6 or 5. A leading 4, seven or
        // nine digits, a country code or an inner space all fail.
        for (String good : new String[] {"91234567", "65551234", "55123456"})
            assertTrue(good, app.isValidMobileNumber(good));
        for (String bad : new String[] {"", "41234567", "9123456", "912345678", "+96591234567", "9123 4567"})
            assertFalse(bad, app.isValidMobileNumber(bad));
    }

    @Test
    public void getJsonStringGivesEmptyForMissingNullOrBlank() throws Exception {
        // A number comes back as its text, "8"; null, whitespace-only and absent keys all give the
        // empty string rather than an exception.
        JSONObject o = new JSONObject("{\"name\":\"Sara\",\"years\":8,\"gone\":null,\"blank\":\"  \"}");
        assertEquals("Sara", App.Companion.getJsonString(o, "name"));
        assertEquals("8", App.Companion.getJsonString(o, "years"));
        for (String key : new String[] {"gone", "blank", "absent"})
            assertEquals(key, "", App.Companion.getJsonString(o, key));
    }

    @Test
    public void signUpReportsTheFirstBadFieldAndSendsNothing() {
        SignUp signUp = start(SignUp.class, new Intent());
        View submit = signUp.findViewById(R.id.sign_in_bt);
        // The dialog count taken before submitting is compared at the end, proving no dialog
        // opened during any submit.
        int dialogs = ShadowDialog.getShownDialogs().size();
        type(signUp, R.id.civil_id, "28512010444x");
        type(signUp, R.id.mobile_number, "4");
        type(signUp, R.id.email, "yousef@");
        type(signUp, R.id.password, "ab");
        // Each bad field's message, then the field made good: the next bad field's message wins.
        Object[][] steps = {
                {R.string.civil_id_error, R.id.civil_id, "285120104444"},
                {R.string.account_number_error, R.id.account_bt, "20140001"},
                {R.string.mobile_number_error, R.id.mobile_number, "99887766"},
                {R.string.email_address_error, R.id.email, "yousef@example.com"},
                {R.string.password_error, R.id.password, "abc"},
                {R.string.password_confirm_error, R.id.password_confirm, "abd"},
                {R.string.password_confirm_matches_error, null, null}};
        // Each submit must raise exactly one toast, the first failing field's. The account number
        // is checked between civil ID and mobile although it was never typed, and "abd" against
        // "abc" ends the run with the mismatch message.
        for (Object[] step : steps) {
            assertEquals(signUp.getString((Integer) step[0]), toastOf(submit));
            assertEquals(1, ShadowToast.shownToastCount());
            if (step[1] != null) type(signUp, (Integer) step[1], (String) step[2]);
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void editProfileDataNeedsEmailMobileAndMatchingPasswordsOrNone() {
        Main main = start(Main.class, new Intent());
        String email = "sara@example.com", mobile = "91234567";
        Object[][] cases = {
                {"sara@", "4", "a", "b", R.string.email_address_error},
                {email, "4", "a", "b", R.string.mobile_number_error},
                {email, mobile, "abc", "", R.string.password_confirm_error},
                {email, mobile, "", "abc", R.string.password_confirm_error},
                {email, mobile, "abc", "abd", R.string.password_confirm_matches_error},
                {email, mobile, "", "", null},
                {email, mobile, "abc", "abc", null}};
        for (Object[] c : cases) {
            // Each case starts from no toast and expects isValidData false with its message, or
            // true with no toast. Email and mobile are checked first, then the passwords, which
            // must be both empty or both filled and equal.
            ShadowToast.reset();
            boolean valid = main.isValidData((String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            assertEquals(c[4] == null, valid);
            assertEquals(c[4] == null ? null : main.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
        }
    }
}
