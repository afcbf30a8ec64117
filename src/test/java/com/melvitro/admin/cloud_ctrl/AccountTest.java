/*
 * Robolectric tests for the register and password-reset screens, opened from the login screen's
 * links and driven by typing and clicking. A test opens a screen, gets a code with request_code,
 * which reads the code the server put in its sms map, and sends it with submit; refused waits for
 * a refusal dialog and dismisses it. Each outcome is checked by logging in directly through the
 * service: "0" for a working phone and password, "1" when registration failed, and "2" for the old
 * password after a reset.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountTest extends Harness {
    /**
     * These are StartLoginTest's values, so StartLoginTest.new_account creates the same account
     * these tests log in to.
     */
    static final String PHONE = StartLoginTest.PHONE, PW = StartLoginTest.PW;

    /** Opens the register or reset screen from the login screen's link. */
    Activity open(int link) {
        Activity login = start_app();
        login.findViewById(link).performClick();
        // next returns the activity that the link's click started.
        return next(login);
    }

    /** Types the phone number and taps 发送验证码; returns the code the server sent (after it answered). */
    String request_code(Activity a, String phone) {
        // Removing the old entry first means the wait can end only on a newly sent code or a
        // dialog. When a refusal dialog comes instead, the returned code is null.
        server.sms.remove(phone);
        set(a, R.id.register_edit_phone, phone);
        a.findViewById(R.id.register_btn_sms).performClick();
        wait_for(() -> server.sms.containsKey(phone) || !dialog_text().isEmpty());
        return server.sms.get(phone);
    }

    /**
     * The same password goes into both password fields so the screen's match check passes.
     */
    void submit(Activity a, String code, String pw) {
        set(a, R.id.register_edit_sms, code);
        set(a, R.id.register_edit_pw, pw);
        set(a, R.id.register_edit_pw1, pw);
        a.findViewById(R.id.register_btn_register).performClick();
    }

    static String login_status(String phone, String pw) {
        // blockingFirst blocks until the Rx call emits the server's answer.
        return StartLoginTest.service().login("login", "android", phone, pw).blockingFirst().getStatus();
    }

    static String wrong(String code) {
        // Adds one modulo 10000 and pads to four digits, so the result keeps the length of a real
        // code but never equals it: "0420" gives "0421", and "9999" gives "0000".
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    /**
     * Dismissing with 确定 clears the dialog, so the next wait on dialog_text cannot match this
     * one's text.
     */
    void refused(String msg) {
        wait_for(() -> dialog_text().contains(msg));
        click_dialog("确定");
    }

    @Test
    public void register_with_sms_code_creates_account() {
        Activity reg = open(R.id.tv_login_register);
        assertTrue(reg instanceof RegisterActivity);
        submit(reg, request_code(reg, PHONE), PW);
        wait_for(reg::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", login_status(PHONE, PW));
    }

    @Test
    public void register_refusals_show_their_message() {
        Activity reg = open(R.id.tv_login_register);
        // The trial account's phone is already registered, so the request is refused.
        request_code(reg, "16816816816");
        refused("该手机号已经被注册");
        assertTrue(reg.findViewById(R.id.register_btn_sms).isEnabled());
        String code = request_code(reg, PHONE);
        // A code one digit short gets a different message from a full-length wrong code, which is
        // sent next.
        submit(reg, code.substring(1), PW);
        refused("输入的验证码不对");
        submit(reg, wrong(code), PW);
        refused("验证码错误");
        assertFalse(reg.isFinishing());
        // "1" shows that neither refused attempt created the account.
        assertEquals("1", login_status(PHONE, PW));
    }

    @Test
    public void reset_password_with_sms_code() {
        StartLoginTest.new_account(this, PHONE, PW);
        Activity reset = open(R.id.tv_login_forget_pw);
        assertTrue(reset instanceof ForgetPasswordActivity);
        submit(reset, request_code(reset, PHONE), "new456");
        wait_for(reset::isFinishing);
        assertEquals("新密码设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", login_status(PHONE, "new456"));
        assertEquals("2", login_status(PHONE, PW));
    }

    @Test
    public void reset_refusals_show_their_message() {
        Activity reset = open(R.id.tv_login_forget_pw);
        // PHONE has no account in this test, so a reset for it is refused.
        request_code(reset, PHONE);
        refused("该手机号不存在");
        String code = request_code(reset, "16816816816");
        submit(reset, wrong(code), "new456");
        refused("验证码错误");
        // The failed reset left the trial account's password 123456 working.
        assertEquals("0", login_status("16816816816", "123456"));
    }
}
