package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
    /** Controller of the screen next() built last, for a test that destroys or recreates it. */
    protected ActivityController<? extends Activity> last;
    private HttpServer fake;

    @Before
    public void start_stubs() throws Exception {
        server = CloudServer.start(80);
        board = RelayBoard.start(1883, 8899, 8, 8);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("server_ip", HOST).putString("search_ip", HOST).commit();
    }

    @After
    public void stop_stubs() {
        if (server != null) server.stop();
        if (board != null) board.stop();
        if (fake != null) fake.stop(0);
    }

    /** Stops the cloud stand-in; from now on `h` answers on its port, e.g. late, in parts or not at all. */
    protected void serve(HttpHandler h) throws Exception {
        server.stop();
        server = null;
        fake = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
        fake.createContext("/", h);
        fake.start();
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
            last = Robolectric.buildActivity(c, intent).setup();
            return last.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Until cond holds, 10 s at most: idles the main looper by 10 ms a turn and sleeps as long, so the app's
     * clock keeps roughly in step with the stand-ins, which answer on other threads.
     */
    protected void wait_for(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle(10);
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until `from` starts a screen and builds it. */
    protected Activity wait_next(Activity from) {
        Activity[] a = new Activity[1];
        wait_for(() -> (a[0] = next(from)) != null);
        return a[0];
    }

    /** Logs in with the login screen's trial link; returns the device list screen. */
    protected UserHomeActivity login_trial() {
        Activity login = start_app();
        login.findViewById(R.id.tv_login_preview).performClick();
        return (UserHomeActivity) wait_next(login);
    }

    /** Registers phone (password abc123) through RegisterActivity, then logs in with it. */
    protected UserHomeActivity new_user(String phone) {
        Activity login = start_app();
        login.findViewById(R.id.tv_login_register).performClick();
        Activity reg = next(login);
        set(reg, R.id.register_edit_phone, phone);
        set(reg, R.id.register_edit_pw, "abc123");
        set(reg, R.id.register_edit_pw1, "abc123");
        reg.findViewById(R.id.register_btn_sms).performClick();
        wait_for(() -> server.sms.containsKey(phone));
        set(reg, R.id.register_edit_sms, server.sms.get(phone));
        reg.findViewById(R.id.register_btn_register).performClick();
        wait_for(reg::isFinishing);
        login(login, phone, "abc123");
        return (UserHomeActivity) wait_next(login);
    }

    protected static void login(Activity login, String phone, String pw) {
        set(login, R.id.edit_phone, phone);
        set(login, R.id.edit_pw, pw);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** The cloud device list once it holds n rows. */
    protected RecyclerView devices(Activity home, int n) {
        RecyclerView list = home.findViewById(R.id.device_list);
        wait_for(() -> prefs.contains(prefs.getString("login_phone", "") + "devcnt") && list.getChildCount() == n);
        return list;
    }

    protected static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the item of the toolbar's menu. */
    protected void menu(Activity a, int toolbar, int item) {
        idle(100);
        ((Toolbar) a.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle(100);
    }

    /** A pull to refresh: what the gesture ends in (the spinner animation that calls the listener never ends here). */
    protected static void pull(SwipeRefreshLayout srl) {
        srl.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
    }

    /** Hands the result of `child`, which must have finished, to `parent`, as the system does. */
    protected void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(100);
    }

    /** Long-presses the row and picks `item` from its context menu; returns the menu's titles, joined by '|'. */
    protected String context(RecyclerView list, int row, String item) {
        list.getChildAt(row).performLongClick();
        idle(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String titles = "";
        int pick = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles += items.getAdapter().getItem(i) + "|";
            if (item.equals(items.getAdapter().getItem(i).toString())) pick = i;
        }
        assertTrue("no item " + item, pick >= 0);
        shadowOf(items).performItemClick(pick);
        idle(100);
        return titles;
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
