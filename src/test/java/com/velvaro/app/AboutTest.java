/*
 * Drives the app from Main's logo into AboutCFC, then into each of its sub-screens, and checks the
 * screens it opens and the intents it starts. The helpers about() and branches() move through that
 * path, and next() asserts the target class before building each activity. mapContent, rows and
 * infoWindow walk the map fragment's view tree by child index. served() reads the branch JSON that
 * OurBranches received in its BRANCHES extra, so the expected names, hours, colours and
 * coordinates come from the data the screen was given. waitUntil pumps the main looper until
 * asynchronous work has landed.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.velvaro.app.cfc.AboutCFC;
import com.velvaro.app.cfc.Contact;
import com.velvaro.app.cfc.OurBranches;
import com.velvaro.app.cfc.OurServices;
import com.velvaro.app.cfc.Requirements;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** About, Our branches and Contact; and the branch info window's rules. */
public class AboutTest extends AppTest {

    /**
     * Each test starts from a fresh Main, because tapping the logo is what starts AboutCFC.
     */
    private static AboutCFC about() {
        Main main = start(Main.class, new Intent());
        main.findViewById(R.id.logo).performClick();
        return next(main, AboutCFC.class);
    }

    /**
     * getNextStartedActivity consumes the intent, so a later call returns the following one or
     * null. The offline check at the end of the branches test relies on that null.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutOpensRequirementsServicesAndPrivacy() {
        AboutCFC about = about();
        about.findViewById(R.id.requirements_bt).performClick();
        Requirements requirements = next(about, Requirements.class);
        assertTrue(viewWithText(requirements.getWindow().getDecorView(), "A salary certificate"));

        about.findViewById(R.id.our_services_bt).performClick();
        OurServices services = next(about, OurServices.class);
        assertTrue(viewWithText(services.getWindow().getDecorView(), "We offer cash, car"));

        about.findViewById(R.id.privacy_bt).performClick();
        Intent privacy = started(about);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.company.example/privacy_policy.html", privacy.getDataString());
    }

    /**
     * A depth-first search for any TextView whose text contains the given part. Matching a
     * substring keeps the check independent of the rest of the text.
     */
    private static boolean viewWithText(android.view.View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (viewWithText(((ViewGroup) view).getChildAt(i), part))
                    return true;
        return false;
    }

    /** Taps "Our branches" and returns the OurBranches it opens, with its map's markers drawn. */
    private static OurBranches branches(AboutCFC about) {
        about.findViewById(R.id.our_brances_bt).performClick();
        // OurBranches is not started at the moment of the click, so the test polls with peek,
        // which leaves the intent in place for next() to consume.
        waitUntil(() -> shadowOf(about).peekNextStartedActivity() != null);
        OurBranches branches = next(about, OurBranches.class);
        // Markers appear after the activity is set up, so the test waits for the first row before
        // counting rows.
        waitUntil(() -> rows(branches).getChildCount() > 0);
        return branches;
    }

    /** The map stand-in's view: a list of marker rows, then the shown info window. */
    private static ViewGroup mapContent(OurBranches branches) {
        SupportMapFragment map = (SupportMapFragment) branches.getSupportFragmentManager().findFragmentById(R.id.map);
        return (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
    }

    private static ViewGroup rows(OurBranches branches) {
        return (ViewGroup) mapContent(branches).getChildAt(0);
    }

    /** Taps marker row i and returns the info window it shows. */
    private static ViewGroup infoWindow(OurBranches branches, int i) {
        rows(branches).getChildAt(i).performClick();
        // The info window is the first child of the second container, and it exists only after a
        // row is tapped, so the click must come before the lookup.
        return (ViewGroup) ((ViewGroup) mapContent(branches).getChildAt(1)).getChildAt(0);
    }

    private static JSONArray served(OurBranches branches) throws Exception {
        // The data array under "data" is exactly what the screen was handed, not a copy kept in
        // the test.
        return new JSONObject(branches.getIntent().getStringExtra("BRANCHES")).getJSONArray("data");
    }

    @Test
    public void branchesShowAMarkerPerBranchAndOpenItsMapsAddress() throws Exception {
        AboutCFC about = about();
        OurBranches branches = branches(about);
        JSONArray data = served(branches);
        // The server sends four branches, and there must be one marker row per branch, in the same
        // order.
        assertEquals(4, data.length());
        assertEquals(data.length(), rows(branches).getChildCount());
        for (int i = 0; i < data.length(); i++) {
            JSONObject branch = data.getJSONObject(i);
            // English is the default language, so each row is the _en name and the _en address
            // joined by a newline.
            assertEquals(branch.getString("name_en") + "\n" + branch.getString("address_en"),
                    ((TextView) rows(branches).getChildAt(i)).getText().toString());
        }

        JSONObject second = data.getJSONObject(1);
        // Index 1 picks the second branch; its window must show that branch's name and hours, not
        // another branch's.
        ViewGroup window = infoWindow(branches, 1);
        assertEquals(second.getString("name_en"), text(window, R.id.name));
        assertEquals(second.getString("working_hours"), text(window, R.id.hours));
        window.performClick();
        Intent maps = started(branches);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps query is latitude, a comma, then longitude, each taken verbatim as a string
        // from the JSON.
        assertEquals("http://maps.google.com/?q=" + second.getString("latitude") + "," + second.getString("longitude"),
                maps.getDataString());

        // Offline: the internet message, and nothing is asked of the server.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the same button must show the internet error toast instead of
        // starting anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        about.findViewById(R.id.our_brances_bt).performClick();
        assertEquals(about.getString(R.string.error_internet), toast());
        // Idling the looper first lets any pending start run, so a null below means nothing was
        // started at all, not just nothing yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(started(about));
    }

    @Test
    public void infoWindowShowsOpenInGreenAndClosedInRed() throws Exception {
        OurBranches branches = branches(about());
        JSONArray data = served(branches);
        int closed = 0;
        for (int i = 0; i < data.length(); i++) {
            // Any nonzero status counts as open; only 0 counts as closed.
            boolean open = data.getJSONObject(i).getInt("status") != 0;
            closed += open ? 0 : 1;
            TextView status = infoWindow(branches, i).findViewById(R.id.status);
            assertEquals(branches.getString(open ? R.string.open : R.string.closed), status.getText().toString());
            // Colours are compared as resolved ints of the framework's dark green and dark red, so
            // a change of shade fails the test.
            assertEquals(branches.getResources().getColor(open ? android.R.color.holo_green_dark : android.R.color.holo_red_dark),
                    status.getCurrentTextColor());
        }
        // The served data has exactly one closed branch, so both the green path and the red path
        // are checked.
        assertEquals(1, closed);
    }

    @Test
    public void branchNamesAndAddressesAreArabicInArabic() throws Exception {
        // commit() writes synchronously, so Arabic is stored before any activity in this test is
        // created.
        prefs().edit().putString("Language", "ar").commit();
        OurBranches branches = branches(about());
        // The Arabic setting must turn the layout right-to-left as well as change the text.
        assertTrue(App.Companion.isRTLConfig(branches));
        JSONArray data = served(branches);
        for (int i = 0; i < data.length(); i++) {
            JSONObject branch = data.getJSONObject(i);
            // In Arabic each row joins the _ar name and the _ar address, in the same order as the
            // English rows.
            assertEquals(branch.getString("name_ar") + "\n" + branch.getString("address_ar"),
                    ((TextView) rows(branches).getChildAt(i)).getText().toString());
        }
        // The status of the third branch is compared with literal text rather than a string
        // resource, so the translated resource itself is under test.
        assertEquals("مغلق", text(infoWindow(branches, 2), R.id.status));
    }

    @Test
    public void contactShowsPhoneAndEmailThatOpenDialerAndMail() {
        AboutCFC about = about();
        about.findViewById(R.id.contact_us_bt).performClick();
        Contact contact = next(about, Contact.class);
        // The expected phone and address are literals, so they pin the values Contact takes from
        // AboutCFC.
        assertEquals("555000000", text(contact, R.id.contact_phone));
        assertEquals("info@company.example", text(contact, R.id.contact_email));

        contact.findViewById(R.id.contact_phone).performClick();
        Intent dial = started(contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is the tel: scheme followed by exactly the digits shown on screen.
        assertEquals("tel:555000000", dial.getDataString());

        contact.findViewById(R.id.contact_email).performClick();
        Intent mail = started(contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail URI is mailto: followed by exactly the address shown on screen.
        assertEquals("mailto:info@company.example", mail.getDataString());
    }
}
