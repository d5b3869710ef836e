/*
 * Covers the language switch and push-token registration through the real launch path. launch
 * starts Splashscreen, lets its posted work run, follows it to Main and waits for the loading
 * dialog to close. The language dialog reflects the Language preference: picking a different
 * language stores it and finishes Main so the next launch shows it, while picking the stored one
 * leaves Main running. The token test reads the server's devices list to see what was registered.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvaro.app.loan.calculator.Calculator;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Switching language and registering the push token; the language dialog's stored value. */
public class SettingsTest extends AppTest {

    /** Launches the app from Splashscreen and returns the Main it opens once products are loaded. */
    private static Main launch() {
        Splashscreen splash = start(Splashscreen.class, new Intent(Intent.ACTION_MAIN));
        // Advancing the main looper by three seconds runs what the splash screen posted in that
        // time, after which it has started Main.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Main main = next(splash, Main.class);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** Taps switch_language and returns the dialog it shows. */
    private static AlertDialog languageDialog(Main main) {
        main.findViewById(R.id.switch_language).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean checked(AlertDialog dialog, int id) {
        return ((RadioButton) dialog.findViewById(id)).isChecked();
    }

    private static void change(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive click posts before the checks read the preference and
        // isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchingToArabicShowsTheNextLaunchInArabic() throws Exception {
        Main main = launch();
        AlertDialog dialog = languageDialog(main);
        assertTrue(checked(dialog, R.id.english_rb));
        // Tapping the row that holds the radio button checks it.
        dialog.findViewById(R.id.arabic_rb_parent).performClick();
        change(dialog);
        assertEquals("ar", prefs().getString("Language", null));
        assertTrue(main.isFinishing());

        main = launch();
        TextView calculate = main.findViewById(R.id.calculate_bt);
        // The relaunched Main has Arabic text and a right-to-left layout, and the calculator's
        // type label uses product_type_ar of the first product passed in PRODUCTS.
        assertEquals("حاسبة القرض", calculate.getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, calculate.getLayoutDirection());
        calculate.performClick();
        Calculator calculator = next(main, Calculator.class);
        @SuppressWarnings("unchecked")
        ArrayList<String> products = (ArrayList<String>) calculator.getIntent().getSerializableExtra("PRODUCTS");
        assertEquals(new JSONObject(products.get(0)).getString("product_type_ar"),
                ((TextView) calculator.findViewById(R.id.loan_type_text)).getText().toString());
    }

    @Test
    public void languageDialogShowsAndStoresTheChosenLanguage() {
        // Storing ar before launch makes the dialog open with Arabic checked.
        prefs().edit().putString("Language", "ar").commit();
        Main main = launch();
        AlertDialog dialog = languageDialog(main);
        assertTrue(checked(dialog, R.id.arabic_rb));
        assertFalse(checked(dialog, R.id.english_rb));
        change(dialog); // the stored language again: Main stays
        assertEquals("ar", prefs().getString("Language", null));
        assertFalse(main.isFinishing());

        dialog = languageDialog(main);
        dialog.findViewById(R.id.english_rb_parent).performClick();
        // Tapping the English row unchecks Arabic, so the two buttons behave as one group.
        assertFalse(checked(dialog, R.id.arabic_rb));
        change(dialog);
        assertEquals("en", prefs().getString("Language", null));
        assertTrue(main.isFinishing());
    }

    /** The device entry the stand-in server has stored for the token (GET devices), or null. */
    private static JSONObject storedDevice(String token) {
        // Any fetch or parse failure becomes an AssertionError, so the lambdas passed to waitUntil
        // can call this without handling checked exceptions.
        try {
            JSONArray devices = new JSONObject(get(server() + "devices")).getJSONArray("data");
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).getString("token").equals(token))
                    return devices.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newTokenIsSentToTheServerAndLinkedToTheLoggedInAccount() throws Exception {
        // The service is built and created directly. A token given before login is registered with
        // platform android and no account_id. After login a new token is linked to account 501,
        // while the earlier token stays unlinked.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("guest-token");
        waitUntil(() -> storedDevice("guest-token") != null);
        assertEquals("android", storedDevice("guest-token").getString("platform"));

        logIn("sara.alsabah@example.com", "Sara#2024");
        service.onNewToken("sara-token");
        waitUntil(() -> storedDevice("sara-token") != null && storedDevice("sara-token").has("account_id"));
        assertEquals(501, storedDevice("sara-token").getInt("account_id"));
        assertFalse(storedDevice("guest-token").has("account_id"));
    }
}
