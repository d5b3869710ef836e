/*
 * Checks that the app talks to the lending server the runner configured. Main's product list is
 * compared with a direct GET of products. BackOffice's forgot-password call must report a refusal
 * as a single string.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvaro.app.loan.apply.PersonalDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The app talks to the lending server named by lending.service.url. */
public class LendingServiceTest extends AppTest {

    @Test
    public void mainPassesTheServersProductsToApply() throws Exception {
        Main main = start(Main.class, new Intent());
        // Waits until Main's latest dialog has closed before tapping apply.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.apply_bt).performClick();
        PersonalDetails details = next(main, PersonalDetails.class);

        List<String> served = new ArrayList<>();
        // Each product is compared as its JSON text, in order, with the list extra that
        // PersonalDetails received.
        JSONArray data = new org.json.JSONObject(get(server() + "products")).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) served.add(data.getJSONObject(i).toString());
        assertEquals(7, served.size());
        assertEquals(served, details.getIntent().getStringArrayListExtra("PRODUCTS"));
    }

    @Test
    public void backOfficeTurnsAServerRefusalIntoErrorAndItsMessage() {
        // The one-slot array lets the lambda store the callback's result.
        String[] answer = new String[1];
        App.Companion.getInstance().getBackOffice().getForgotPassword("nobody@example.com", r -> answer[0] = (String) r);
        waitUntil(() -> answer[0] != null);
        // The result is "error", a semicolon, then the server's message.
        assertEquals("error;No online account is registered with nobody@example.com.", answer[0]);
    }
}
