/*
 * Runs the app's start and login screens under Robolectric against the HTTP server the harness
 * runs. Each test seeds accounts, saved login preferences or a hand-made reply, and starts the
 * app. It then checks which activity opens next, what dialog text appears and what ends up in the
 * preferences. The version tests use `serve` to shape the version reply, checking that the update
 * dialog holds back the splash jump, or never appears once the splash has moved on.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartLoginTest extends Harness {
    static final String PHONE = "13912345678", PW = "abc123";

    /** The app's own server interface, pointed at the stand-in. */
    static WebService service() {
        // A fresh `Network` is built on the Robolectric application context for each call, so no
        // activity needs to be running.
        return new Network(RuntimeEnvironment.getApplication(), "http://" + HOST + "/iot/ctrl/").service;
    }

    /** Registers phone/pw on the cloud stand-in and gives the account one device named 水泵. */
    static void new_account(Harness h, String phone, String pw) {
        WebService s = service();
        // The steps must run in this order. Register is accepted only with the code `send_sms`
        // stored, which is read back from `server.sms`. `blockingFirst` waits for each reply
        // before the next request is sent.
        s.send_sms("send_sms", phone, "register").blockingFirst();
        s.register("register", phone, pw, pw, h.server.sms.get(phone)).blockingFirst();
        // `get_user_info` gives the account's `dev_id` and `dev_pw`, which the device request
        // below uses to name the account.
        WebBean u = s.get_user_info("get_user_info", phone, pw).blockingFirst();
        s.add_device("add_device_info", phone, u.getDev_id(), u.getDev_pw(), "水泵", "12345678", "0000000010").blockingFirst();
    }

    void shows(Activity a, String text) {
        // Polls until the texts gathered from the whole window contain the string. Rows loaded
        // after the screen opened are found as well.
        wait_for(() -> texts(a.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void saved_phone_logs_in_and_opens_device_list() {
        new_account(this, PHONE, PW);
        // `commit` writes synchronously, so the phone and password are saved before `start_app`
        // reads them.
        prefs.edit().putString("login_phone", PHONE).putString("login_pw", PW).commit();
        Activity home = start_app();
        assertTrue(home instanceof UserHomeActivity);
        // 水泵 is the device `new_account` added, so the list must come from the server for this
        // account.
        shows(home, "水泵");
    }

    @Test
    public void saved_local_opens_local_list() {
        // A saved phone of "local" with no password selects the local device list.
        prefs.edit().putString("login_phone", "local").commit();
        assertTrue(start_app() instanceof LocalUserHomeActivity);
    }

    @Test
    public void new_server_version_asks_and_cancel_goes_on() {
        // This is set before the activity starts, so the first version request already announces
        // 2.0.
        server.version = "2.0";
        new_account(this, PHONE, PW);
        prefs.edit().putString("login_phone", PHONE).putString("login_pw", PW).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wait_for(() -> dialog_text().contains("发现新版本"));
        // In `version_reply_after_the_splash_left_shows_nothing` the same 2100 ms is enough for
        // the splash to open the next screen.
        idle(2100);
        assertNull(shadowOf(main).getNextStartedActivity());   // the splash jump waits for the answer
        click_dialog("取消");
        // With the saved login in place, cancelling goes on to the device list, not the login
        // screen.
        assertTrue(next(main) instanceof UserHomeActivity);
    }

    @Test
    public void version_reply_in_two_parts_still_asks() throws Exception {
        serve(ex -> {
            // A length of 0 makes the JDK server send the body chunked. The flush and the 300 ms
            // pause split the JSON in two, so the app must read the whole reply before parsing it.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"url\":\"http://x/a.apk\",".getBytes());
            ex.getResponseBody().flush();
            sleep(300);
            ex.getResponseBody().write("\"version\":\"2.0\"}".getBytes());
            ex.close();
        });
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wait_for(() -> dialog_text().contains("发现新版本"));
        idle(2100);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void version_reply_after_the_splash_left_shows_nothing() throws Exception {
        // The handler runs on the server's thread and reports back through this one-element array,
        // because a lambda can only capture effectively final variables.
        boolean[] answered = {false};
        serve(ex -> {
            // The 3 s delay outlasts the 2100 ms idle below, so the reply arrives after the splash
            // has moved on.
            sleep(3000);
            byte[] b = "{\"url\":\"http://x/a.apk\",\"version\":\"2.0\"}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            answered[0] = true;
        });
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2100);
        assertTrue(next(main) instanceof LoginActivity);
        main.finish();   // the jump clears the task
        wait_for(() -> answered[0]);
        sleep(500);   // the app reads the reply and posts it
        idle(10);
        assertEquals("", dialog_text());
    }

    static void sleep(long ms) {
        // An interrupt becomes an AssertionError, so the test fails instead of going on after a
        // short wait.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test
    public void login_saves_login_and_opens_device_list() {
        new_account(this, PHONE, PW);
        Activity login = start_app();
        login(login, PHONE, PW);
        Activity home = wait_next(login);
        assertTrue(home instanceof UserHomeActivity);
        assertEquals(PHONE, prefs.getString("login_phone", ""));
        assertEquals(PW, prefs.getString("login_pw", ""));
        shows(home, "水泵");
    }

    @Test
    public void login_refusals_show_their_message() {
        Activity login = start_app();
        // 13800000000 is well-formed but not registered. 16816816816 is the trial account
        // (password 123456), given a wrong password. 12345 does not match the 11-digit pattern
        // starting with 1.
        String[][] cases = {{"13800000000", "abc123", "你的手机号还未注册"},
                {"16816816816", "654321", "你的密码错误"}, {"12345", "abc123", "你输入的是一个无效的手机号码"}};
        for (String[] c : cases) {
            login(login, c[0], c[1]);
            wait_for(() -> dialog_text().contains(c[2]));
            // Each message is closed before the next case types into the same login screen.
            click_dialog("确定");
        }
        assertEquals("", prefs.getString("login_phone", ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void trial_link_logs_in_but_refuses_adding_devices() {
        Activity home = login_trial();
        assertEquals("16816816816", prefs.getString("login_phone", ""));
        shows(home, "体验设备");
        menu(home, R.id.toolbar, R.id.menu_add);
        assertTrue(dialog_text().contains("当前是体验账号，你无权操作！"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void logo_taps_open_server_address_which_saves_and_restarts() {
        Activity login = start_app();
        // Twenty-nine taps open nothing; the thirtieth opens the server address screen.
        for (int i = 0; i < 29; i++) login.findViewById(R.id.login_logo).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.login_logo).performClick();
        Activity ip = next(login);
        assertTrue(ip instanceof ServerIPActivity);
        set(ip, R.id.server_ip, "127.0.0.2");
        // On this screen, the toolbar item with id `menu_modify_login_pw` is the one that saves
        // the address.
        menu(ip, R.id.server_ip_toolbar, R.id.menu_modify_login_pw);
        assertEquals("127.0.0.2", prefs.getString("server_ip", ""));
        Intent restart = shadowOf(ip).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ip.isFinishing());
    }
}
