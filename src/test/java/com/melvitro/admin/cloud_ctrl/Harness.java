package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.CloudServer;
import stubs.RelayBoard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/, started on this machine
 * (127.0.0.1, or -Dstub_host) with the ports the app uses: HTTP 80, MQTT 1883, LAN 8899.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String HOST = System.getProperty("stub_host", "127.0.0.1");
    protected CloudServer server;
    protected RelayBoard board;
    protected SharedPreferences prefs;

    @Before
    public void start_stubs() throws Exception {
        server = CloudServer.start(80);
        board = RelayBoard.start(1883, 8899, 8, 8);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("server_ip", HOST).putString("search_ip", HOST).commit();
    }

    @After
    public void stop_stubs() {
        server.stop();
        board.stop();
    }

    /** Starts the app at its launcher and waits out the 2 s splash; returns the screen it routes to. */
    protected Activity start_app() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2100);
        return next(main);
    }

    /** Builds the activity that `from` started last (null if none). */
    protected Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until cond holds (the stand-ins answer on other threads), 10 s at most. */
    protected void wait_for(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** All texts of the dialog shown last, joined by '|' ("" if none is showing). */
    protected static String dialog_text() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** All visible texts under v, joined by '|'. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the button with this text in the dialog shown last. */
    protected static void click_dialog(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue("no button " + text, click_text(root, text));
        ShadowLooper.idleMainLooper();
    }

    private static boolean click_text(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click_text(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
