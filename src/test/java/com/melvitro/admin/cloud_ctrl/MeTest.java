/*
 * Tests the 我 tab for a freshly registered user and for the trial account. Each test registers
 * PHONE through new_user, or logs in as trial, then opens the tab with me(). me() first waits
 * until the account's reg preference is saved. Shown values are compared with saved preferences
 * and, after edits, with the cloud stub through DeviceListTest.post. save_login_pw returns the
 * dialog message, so each password rule is one assertion.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;

import org.junit.Test;

import static com.melvitro.admin.cloud_ctrl.DeviceListTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeTest extends Harness {
    /**
     * Registered through new_user by each test that uses it.
     */
    static final String PHONE = "13900000002";

    @Test
    public void me_page_shows_account_and_new_control_password() throws Exception {
        UserHomeActivity home = me(new_user(PHONE));
        assertEquals(PHONE, text(home, R.id.me_phone));
        assertEquals(prefs.getString(PHONE + "id", "?"), text(home, R.id.me_ctrl_id));
        // The generated control password has 8 characters, the length the modify form demands
        // below.
        assertEquals(8, text(home, R.id.me_ctrl_pw).length());
        // A new account has no devices.
        assertEquals("0", text(home, R.id.me_dev_num));
        assertEquals(HOST, text(home, R.id.me_server_ip));
        assertEquals(prefs.getString(PHONE + "reg", "?"), text(home, R.id.me_reg_time));

        home.findViewById(R.id.me_modify_control_pw).performClick();
        Activity mod = next(home);
        assertEquals(prefs.getString(PHONE + "id", "?"), text(mod, R.id.modify_control_pw_id));
        set(mod, R.id.modify_control_pw_pw, "7654321");
        // A 7-character password is refused with a dialog; 87654321 below is accepted.
        menu(mod, R.id.modify_control_pw_toolbar, R.id.menu_modify_login_pw);
        assertTrue(dialog_text().contains("控制密码必须是 8 位字符"));
        click_dialog("确定");
        set(mod, R.id.modify_control_pw_pw, "87654321");
        menu(mod, R.id.modify_control_pw_toolbar, R.id.menu_modify_login_pw);
        // Saving goes to the server, so the test waits for the form to finish before handing its
        // result back.
        wait_for(mod::isFinishing);
        back(home, mod);
        assertEquals("87654321", text(home, R.id.me_ctrl_pw));
        assertEquals("87654321", prefs.getString(PHONE + "pw", ""));
        // Asks the cloud stub directly, to show the new control password was stored there as well
        // as locally.
        assertTrue(post("cmd=get_user_info&phone=" + PHONE + "&password=abc123").contains("\"dev_pw\":\"87654321\""));
    }

    @Test
    public void login_password_change_checks_repeat_and_old_password() throws Exception {
        UserHomeActivity home = me(new_user(PHONE));
        home.findViewById(R.id.me_modify_login_pw).performClick();
        Activity mod = next(home);
        assertEquals(PHONE, text(mod, R.id.modify_login_pw_edit_phone));
        // A mismatched repeat and a wrong old password each give their own message; "" means that
        // the form closed.
        assertEquals("两次输入的密码不一致", save_login_pw(mod, "abc123", "new123", "new124"));
        assertEquals("原密码错误", save_login_pw(mod, "abc124", "new123", "new123"));
        assertEquals("", save_login_pw(mod, "abc123", "new123", "new123"));
        assertEquals("new123", prefs.getString("login_pw", ""));
        // A login with the new password now returns status 0 from the server.
        assertTrue(post("cmd=login&phone=" + PHONE + "&password=new123").contains("\"status\":\"0\""));
    }

    @Test
    public void quit_clears_saved_login_and_restarts_at_login_screen() {
        UserHomeActivity home = me(new_user(PHONE));
        home.findViewById(R.id.me_quit).performClick();
        assertEquals("", prefs.getString("login_phone", null));
        // Quit blanks both saved fields instead of removing them, so the null defaults are never
        // returned.
        assertEquals("", prefs.getString("login_pw", null));
        Activity main = next(home);
        assertTrue(main instanceof MainActivity);
        assertEquals("reboot", main.getIntent().getStringExtra("REBOOT"));
        idle(2100);
        Activity login = next(main);
        assertTrue(login instanceof LoginActivity);
        // Even with login_phone blanked, the login screen shows PHONE in its phone field.
        assertEquals(PHONE, text(login, R.id.edit_phone));
    }

    @Test
    public void trial_account_may_not_change_passwords() {
        UserHomeActivity home = me(login_trial());
        assertEquals("体验账号", text(home, R.id.me_phone));
        // Both password items refuse the trial account with the same dialog.
        for (int item : new int[]{R.id.me_modify_login_pw, R.id.me_modify_control_pw}) {
            home.findViewById(item).performClick();
            assertTrue(dialog_text().contains("当前是体验账号，你无权操作！"));
            click_dialog("确定");
        }
        // Neither tap started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Waits for the account data, then taps the bottom tab 我. */
    private UserHomeActivity me(UserHomeActivity home) {
        // The key is the saved phone plus reg; it is written once the account data has arrived.
        wait_for(() -> !prefs.getString(prefs.getString("login_phone", "") + "reg", "").isEmpty());
        idle(10);
        home.findViewById(R.id.botton_menu_me).performClick();
        idle(10);
        return home;
    }

    /** Fills the three password fields, taps 保存 and returns the message shown ("" if none). */
    private String save_login_pw(Activity mod, String old_pw, String pw1, String pw2) {
        set(mod, R.id.modify_login_pw_edit_pw1, old_pw);
        set(mod, R.id.modify_login_pw_edit_pw2, pw1);
        set(mod, R.id.modify_login_pw_edit_pw3, pw2);
        menu(mod, R.id.modify_login_pw_toolbar, R.id.menu_modify_login_pw);
        // Waits for either outcome: the form closing, or a dialog titled 系统提示.
        wait_for(() -> mod.isFinishing() || dialog_text().startsWith("系统提示|"));
        // Splitting the dialog texts gives title, message and button; index 1 is the message.
        String msg = mod.isFinishing() ? "" : dialog_text().split("\\|")[1];
        if (!msg.isEmpty()) click_dialog("确定");
        return msg;
    }
}
