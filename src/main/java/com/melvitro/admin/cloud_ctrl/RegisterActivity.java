/*
 * Runs a sign-up screen where the user enters a phone number, a password twice and an SMS code,
 * asks for the code to be sent and then submits the registration. Four text watchers keep the
 * register button enabled only while all four fields hold text, and focus listeners recolour each
 * field's underline and show or hide its clear icon. Tapping the SMS button checks the number,
 * starts a 120-second countdown driven by a Handler runnable and calls the send_sms service.
 * Tapping register checks the inputs locally before calling the register service. Both calls run
 * on the io scheduler, report back on the main thread and are tracked in a CompositeDisposable
 * that onDestroy disposes, along with any pending countdown tick.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class RegisterActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText edit_phone, edit_pw, edit_pw1, edit_sms;
    private View view_line_phone, view_line_pw, view_line_pw1, view_line_sms;
    private ImageView iv_del_phone, iv_del_pw, iv_del_pw1;
    private Button btn_register, btn_sms;
    private OkHttpClient okHttpClient;
    LoadDialog load;
    /**
     * Collects the subscriptions of both network calls so onDestroy can cancel them together and
     * no callback touches the views of a destroyed activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Seconds left before the SMS button may be used again. It is shared by the runnable,
     * click_sms, the phone watcher and the send_sms callbacks; zero means no countdown is running.
     */
    int cnt_down=0;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Handler handler_timer = new Handler();
    /**
     * Countdown tick posted on handler_timer once a second. Trace: click_sms sets cnt_down to 120
     * and posts the first tick after one second, which lowers it to 119 and shows it. Ticks
     * continue until one lowers it to 0, about 120 seconds after the tap, and then the button is
     * restored instead of reposting.
     */
    Runnable runnable = new Runnable () {
        @Override
        public void run () {
            cnt_down--;
            // Only reposts while time remains, so at most one tick is queued per countdown and the
            // chain ends by itself.
            if (cnt_down > 0) {
                btn_sms.setText(cnt_down + " 秒");
                handler_timer.postDelayed (this, 1000);
            } else {
                btn_sms.setEnabled(true);
                btn_sms.setText("发送验证码");
            }
        }
    };
    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The preferences and their editor are fetched here but are not read or written anywhere
        // else in this class.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = this.preferences.edit();
        setContentView (R.layout.activity_register);
        toolbar = findViewById (R.id.register_toolbar);
        toolbar.setTitle("");
        setSupportActionBar (toolbar);
        final ActionBar actionBar = getSupportActionBar ();
        actionBar.setDisplayHomeAsUpEnabled (true);
        toolbar.setNavigationOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });
        // Status bar colouring and light-status-bar icons are applied only on API 23 and later;
        // older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            //dark icon
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(237,237,237));
        }
        // One loading dialog shared by both network calls; each of their callbacks dismisses it.
        load = new LoadDialog(this, "请稍等...");
        edit_phone = findViewById (R.id.register_edit_phone);
        view_line_phone = findViewById (R.id.register_view_line_phone);
        edit_pw = findViewById (R.id.register_edit_pw);
        edit_pw1 = findViewById (R.id.register_edit_pw1);
        view_line_pw = findViewById (R.id.register_view_line_pw);
        view_line_pw1 = findViewById (R.id.register_view_line_pw1);
        iv_del_phone = findViewById (R.id.register_iv_del_phone);
        iv_del_pw = findViewById (R.id.register_iv_del_pw);
        iv_del_pw1 = findViewById (R.id.register_iv_del_pw1);
        btn_register = findViewById (R.id.register_btn_register);
        btn_sms = findViewById (R.id.register_btn_sms);
        edit_sms = findViewById (R.id.register_edit_sms);
        view_line_sms = findViewById (R.id.register_view_line_sms);
        // Each watcher re-checks all four fields on every change, so the register button tracks
        // whichever field was edited last.
        edit_phone.addTextChangedListener (text_changer_phone);
        edit_pw.addTextChangedListener (text_changer_pw);
        edit_pw1.addTextChangedListener (text_changer_pw1);
        edit_sms.addTextChangedListener (text_changer_sms);
        // The clear icons and both buttons share one listener, which dispatches on the view id.
        iv_del_phone.setOnClickListener (iv_click);
        iv_del_pw.setOnClickListener (iv_click);
        iv_del_pw1.setOnClickListener (iv_click);
        btn_register.setOnClickListener (iv_click);
        btn_sms.setOnClickListener (iv_click);
        // Focused fields get a green underline and a clear icon only when they hold text; losing
        // focus turns the line gray and hides the icon. The text watchers still toggle the icon on
        // each edit.
        edit_phone.setOnFocusChangeListener (new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_green, null);
                    view_line_phone.setBackground (new ColorDrawable (mycolor));
                    if (edit_phone.getText ().toString ().isEmpty ()) {
                        iv_del_phone.setVisibility (View.INVISIBLE);
                    } else {
                        iv_del_phone.setVisibility (View.VISIBLE);
                    }
                } else {
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_gray, null);
                    view_line_phone.setBackground (new ColorDrawable (mycolor));
                    iv_del_phone.setVisibility (View.INVISIBLE);
                }
            }
        });
        edit_pw.setOnFocusChangeListener (new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_green, null);
                    view_line_pw.setBackground (new ColorDrawable (mycolor));
                    if (edit_pw.getText ().toString ().isEmpty ()) {
                        iv_del_pw.setVisibility (View.INVISIBLE);
                    } else {
                        iv_del_pw.setVisibility (View.VISIBLE);
                    }
                } else {
                    iv_del_pw.setVisibility (View.INVISIBLE);
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_gray, null);
                    view_line_pw.setBackground (new ColorDrawable (mycolor));
                }
            }
        });
        edit_pw1.setOnFocusChangeListener (new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_green, null);
                    view_line_pw1.setBackground (new ColorDrawable (mycolor));
                    if (edit_pw1.getText ().toString ().isEmpty ()) {
                        iv_del_pw1.setVisibility (View.INVISIBLE);
                    } else {
                        iv_del_pw1.setVisibility (View.VISIBLE);
                    }
                } else {
                    iv_del_pw1.setVisibility (View.INVISIBLE);
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_gray, null);
                    view_line_pw1.setBackground (new ColorDrawable (mycolor));
                }
            }
        });
        // The SMS code field has no clear icon, so its listener only recolours the underline.
        edit_sms.setOnFocusChangeListener (new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_green, null);
                    view_line_sms.setBackground (new ColorDrawable (mycolor));
                } else {
                    int mycolor = ResourcesCompat.getColor (getResources (), R.color.color_line_gray, null);
                    view_line_sms.setBackground (new ColorDrawable (mycolor));
                }
            }
        });
    }
    /**
     * A tap on a clear icon empties its field with setText, which fires that field's watcher and
     * so hides the icon and disables the register button.
     */
    private View.OnClickListener iv_click = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            switch (v.getId ()) {
                case R.id.register_iv_del_phone:
                    edit_phone.setText ("");
                    break;
                case R.id.register_iv_del_pw:
                    edit_pw.setText ("");
                    break;
                case R.id.register_iv_del_pw1:
                    edit_pw1.setText ("");
                    break;
                case R.id.register_btn_register:
                    click_register ();
                    break;
                case R.id.register_btn_sms:
                    click_sms ();
                    break;
            }
        }
    };
    private TextWatcher text_changer_pw = new TextWatcher () {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) {
            // Shows the clear icon whenever the field has text, whether or not it has focus.
            if (edit_pw.getText ().toString ().isEmpty ()) {
                iv_del_pw.setVisibility (View.INVISIBLE);
            } else {
                iv_del_pw.setVisibility (View.VISIBLE);
            }
            // Register stays disabled until phone, both passwords and code are all non-empty; what
            // they contain is only checked on tap in click_register.
            if (edit_sms.getText ().toString ().isEmpty () || edit_pw1.getText ().toString ().isEmpty () || edit_pw.getText ().toString ().isEmpty () || edit_phone.getText ().toString ().isEmpty ()) {
                btn_register.setEnabled (false);
            } else {
                btn_register.setEnabled (true);
            }
        }

        @Override
        public void afterTextChanged (Editable s) {

        }
    };
    private TextWatcher text_changer_pw1 = new TextWatcher () {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) {
            if (edit_pw1.getText ().toString ().isEmpty ()) {
                iv_del_pw1.setVisibility (View.INVISIBLE);
            } else {
                iv_del_pw1.setVisibility (View.VISIBLE);
            }
            if (edit_sms.getText ().toString ().isEmpty () || edit_pw1.getText ().toString ().isEmpty () || edit_phone.getText ().toString ().isEmpty ()|| edit_pw.getText ().toString ().isEmpty ()) {
                btn_register.setEnabled (false);
            } else {
                btn_register.setEnabled (true);
            }
        }

        @Override
        public void afterTextChanged (Editable s) {

        }
    };
    private TextWatcher text_changer_sms = new TextWatcher () {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) {
            // Unlike the other watchers, this one has no clear icon to update and only recomputes
            // the register button.
            if (edit_sms.getText ().toString ().isEmpty () || edit_pw1.getText ().toString ().isEmpty () || edit_phone.getText ().toString ().isEmpty ()|| edit_pw.getText ().toString ().isEmpty ()) {
                btn_register.setEnabled (false);
            } else {
                btn_register.setEnabled (true);
            }
        }

        @Override
        public void afterTextChanged (Editable s) {

        }
    };
    /**
     * Only this watcher drives the SMS button, since a code can be requested without a password.
     */
    private TextWatcher text_changer_phone = new TextWatcher () {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) {
            if (edit_phone.getText ().toString ().isEmpty ()) {
                iv_del_phone.setVisibility (View.INVISIBLE);
            } else {
                iv_del_phone.setVisibility (View.VISIBLE);
            }
            if (edit_sms.getText ().toString ().isEmpty () || edit_pw1.getText ().toString ().isEmpty () || edit_pw.getText ().toString ().isEmpty () || edit_phone.getText ().toString ().isEmpty ()) {
                btn_register.setEnabled (false);
            } else {
                btn_register.setEnabled (true);
            }
            // The SMS button follows whether the phone field is empty, and stays off while the
            // countdown runs. Whether the number is valid is checked on tap in click_sms.
            if (edit_phone.getText ().toString ().isEmpty () || cnt_down > 0) {
                btn_sms.setEnabled (false);
            } else {
                btn_sms.setEnabled (true);
            }
        }

        @Override
        public void afterTextChanged (Editable s) {

        }
    };
    /**
     * Checks the number first: a valid one starts the countdown and sends the request, an invalid
     * one shows a dialog and leaves the button as it was.
     */
    private void click_sms () {
        // Drops any queued tick so a new countdown cannot run next to an old one and count down
        // twice as fast.
        handler_timer.removeCallbacks (runnable);
        String p = edit_phone.getText ().toString ();
        if (isPhoneNumber (p)) {
            // The tick is posted before cnt_down is set, which is harmless because it only runs a
            // second later on this same main thread.
            handler_timer.postDelayed (runnable, 1000);
            btn_sms.setEnabled (false);
            cnt_down = 120;
            send_sms (p);
        } else {
            MainActivity.alert_dlg ("系统提示", "你输入的是一个无效的手机号码", this);
        }
    }
    private void click_register () {
        String p = edit_phone.getText ().toString ();
        String sms = edit_sms.getText ().toString ();
        // The code must be exactly four characters: "1234" passes, "123" or "12345" is rejected.
        // It is checked before the phone number, so a bad code is reported first.
        if (sms.length () != 4) {
            MainActivity.alert_dlg ("系统提示", "输入的验证码不对", this);
            return;
        }
        // Runs the same check as click_sms, since the number may have been edited after the code
        // was sent.
        if (!isPhoneNumber (p)) {
            MainActivity.alert_dlg ("系统提示", "你输入的是一个无效的手机号码", this);
            return;
        }
        String pw1 = edit_pw1.getText ().toString ();
        String pw = edit_pw.getText ().toString ();
        // The pattern needs one or more ASCII letters or digits and matches() needs the whole
        // string, so "abc123" passes while "abc_12" or "密码1" fails. Only the repeat field is
        // tested, and the equality check below then holds the first field to the same characters.
        String regex = "^[0-9a-zA-Z]+$";
        Pattern.compile (regex);
        if (!Pattern.matches (regex, pw1)) {
            MainActivity.alert_dlg ("系统提示", "密码只能是0-9 a-z A-Z", this);
            return;
        }
        if (!pw.equals (pw1)) {
            MainActivity.alert_dlg ("系统提示", "两次输入的密码不一致", this);
            return;
        }
        if (pw.isEmpty ()) {
            MainActivity.alert_dlg ("系统提示", "密码不能为空", this);
            return;
        }
        // The request is subscribed before the dialog is shown, and the result callbacks dismiss
        // it on the main thread.
        register (p, pw, sms);
        load.show ();
    }
    /**
     * Needs exactly 11 digits starting with 1, since matches() tests the whole string.
     * "12345678901" passes, while a 10-digit number, a leading "+86" or embedded spaces fail.
     */
    private static boolean isPhoneNumber (String input) {
        String regex = "(1[0-9][0-9]|15[0-9]|18[0-9])\\d{8}";
        Pattern.compile (regex);
        return Pattern.matches (regex, input);
    }
    /**
     * The password is sent twice, in both the password and confirmation slots, followed by the
     * code.
     */
    private void register (String p, String pw, String sms) {
        MainActivity.network.service.register ("register", p, pw, pw, sms)
                .subscribeOn (Schedulers.io ()).observeOn (AndroidSchedulers.mainThread ()).subscribe (new Observer<WebBean>() {
            @Override
            public void onSubscribe (Disposable d) {
                // Registered so onDestroy can cut the call off if the screen closes while it is in
                // flight.
                disposables.add (d);
            }
            @Override
            public void onNext (WebBean value) {
                // The dialog is dismissed for every status, but statuses other than the three
                // handled below show nothing and leave the screen open.
                load.dismiss ();
                String action = value.getStatus ();
                //5验证码错误 0成功 1已经注册
                switch (action) {
                    case "0":
                        Toast.makeText (RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show ();
                        // On success the activity closes and returns to whatever screen opened it.
                        finish ();
                        break;
                    case "1":
                        MainActivity.alert_dlg ("系统提示", "该手机号已经被注册", RegisterActivity.this);
                        break;
                    case "5":
                        MainActivity.alert_dlg ("系统提示", "验证码错误", RegisterActivity.this);
                        break;
                }
            }
            @Override
            public void onError (Throwable e) {
                // Any transport or parsing failure ends up here with a generic network error
                // dialog.
                load.dismiss ();
                MainActivity.alert_dlg ("系统提示", "网络错误", RegisterActivity.this);
            }
            @Override
            public void onComplete () {
                load.dismiss ();
            }
        });
    }
    /**
     * Asks the service to text a code to p for the "register" purpose. The countdown is already
     * running when this is called.
     */
    private void send_sms (String p) {
        MainActivity.network.service.send_sms ("send_sms", p, "register")
                .subscribeOn (Schedulers.io ()).observeOn (AndroidSchedulers.mainThread ()).subscribe (new Observer<WebBean>() {
            @Override
            public void onSubscribe (Disposable d) {
                disposables.add (d);
            }
            @Override
            public void onNext (WebBean value) {
                load.dismiss ();
                String action = value.getStatus ();
                //1已经注册
                switch (action){
                    // On success the countdown keeps running, so the user must wait for it before
                    // asking for another code.
                    case "0":
                        break;
                    // The number is already registered, so the countdown is cancelled and cnt_down
                    // reset. The button is usable again at once, and the phone watcher will not
                    // keep it disabled.
                    case "1":
                        MainActivity.alert_dlg ("系统提示", "该手机号已经被注册", RegisterActivity.this);
                        btn_sms.setEnabled (true);
                        btn_sms.setText ("发送验证码");
                        handler_timer.removeCallbacks (runnable);
                        cnt_down = 0;
                        break;
                }
            }
            @Override
            public void onError (Throwable e) {
                // Same reset as the already-registered case, so a failed request does not lock the
                // button for the full 120 seconds.
                load.dismiss ();
                MainActivity.alert_dlg ("系统提示", "网络错误", RegisterActivity.this);
                btn_sms.setEnabled (true);
                btn_sms.setText ("发送验证码");
                handler_timer.removeCallbacks (runnable);
                cnt_down = 0;
            }
            @Override
            public void onComplete () {
                load.dismiss ();
            }
        });
    }

    @Override
    protected void onDestroy () {
        // Cancels the pending tick, since the runnable would otherwise keep touching btn_sms after
        // the activity is gone. Disposing stops callbacks from the in-flight network calls.
        handler_timer.removeCallbacks (runnable);
        disposables.dispose ();
        super.onDestroy ();
    }
}
