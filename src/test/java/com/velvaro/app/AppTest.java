package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.velvaro.app.session.Login;

/** Base of the app's tests: runs activities as the app starts them, against the stand-in server. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected static SharedPreferences prefs() {
        return App.Companion.getInstance().getPreferences();
    }

    /** Logs in through the Login screen and returns the Main it opens. */
    protected static Main logIn(String email, String password) {
        Login login = start(Login.class, new Intent());
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_bt).performClick();
        waitUntil(login::isFinishing);
        return next(login, Main.class);
    }

    /** Runs the main looper (and its clock) until the condition holds, so Volley answers get delivered. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that `from` started last, the way the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The stand-in lending server's base URL, as the app is pointed at it. */
    protected static String server() {
        return System.getProperty("lending.service.url");
    }

    /** What the server answers to a GET of the URL, read directly (not through the app). */
    protected static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Collects each request the app queues from now on. */
    protected static List<Request<?>> recordRequests() {
        List<Request<?>> queued = new ArrayList<>();
        App.Companion.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                queued.add(request);
        });
        return queued;
    }

    /** Whether Volley would send the request again when its answer comes after the socket timeout. */
    protected static boolean resentAfterTimeout(Request<?> request) {
        try {
            request.getRetryPolicy().retry(new TimeoutError());
            return true;
        } catch (VolleyError e) {
            return false;
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Types into a field of an activity or dialog, which takes the focus as a user's tap gives it.
     * Robolectric's ShadowActivity answers getCurrentFocus() from its own field, so it is told too.
     */
    protected static void type(Object window, int id, String value) {
        TextView field = window instanceof Activity ? ((Activity) window).findViewById(id) : ((Dialog) window).findViewById(id);
        field.requestFocus();
        if (window instanceof Activity)
            shadowOf((Activity) window).setCurrentFocus(field);
        field.setText(value);
    }

    /** Waits for a toast and returns its text. */
    protected static String toast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Draws the activity's window into target/screens/NAME.png (needs NATIVE graphics). */
    protected static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth(), height = root.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
