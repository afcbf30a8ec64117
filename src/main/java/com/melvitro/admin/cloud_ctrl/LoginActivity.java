/*
 * Shows the sign-in form and, for a phone number of eleven digits starting with 1, sends the
 * credentials through the shared MainActivity.network service. Status "0" leads to the user home
 * screen, and the other known statuses show a dialog. Text watchers and focus listeners keep the
 * delete icons, the underline colors and the login button state in step with the two fields.
 * Preferences carry state across launches: a successful login stores the login_* and remember_*
 * keys, and the local-control link stores "local", which MainActivity reads on the next start.
 * MainActivity.network must already be built before login runs, and each subscription is held
 * until onDestroy disposes it.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class LoginActivity extends AppCompatActivity {
    private EditText edit_phone;
    private View view_line_phone;
    private EditText edit_pw;
    private View view_line_pw;
    private ImageView iv_del_phone;
    private ImageView iv_del_pw;
    private Button btn_login;
    private TextView tv_register;
    private TextView tv_forget_pw;
    private TextView tv_preview;
    private TextView tv_local_device;
    private ImageView iv_logo;
    LoadDialog load;
    /**
     * Collects each login subscription so onDestroy can dispose them, which keeps a late response
     * from touching this screen's views or dialogs.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private OkHttpClient okHttpClient;
    /**
     * Taken from the launching intent's server_ip extra and only forwarded to UserHomeActivity; it
     * stays null when the extra is absent.
     */
    public String server_ip;//保存的是服务器ip地址

    /**
     * Counts logo taps for this activity instance only; the count is not persisted, so a new
     * LoginActivity starts again from 0.
     */
    int cnt = 0; //点击logo的次数
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * One click handler serves the four text links and the logo, dispatching on the view id.
     */
    private View.OnClickListener tv_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.tv_login_register:
                    register_activity();
                    break;
                case R.id.tv_login_forget_pw:
                    forgetpassword_activity();
                    break;
                case R.id.tv_login_preview:
                    // The preview link signs in with the fixed trial account; the wait dialog is
                    // shown here because onNext or onError is what dismisses it.
                    load.show();
                    login("16816816816", "123456");
                    break;
                case R.id.tv_login_local_device_control:
                    // Storing "local" as login_phone makes MainActivity route straight to the
                    // local control screen on the next launch; commit writes synchronously before
                    // the jump.
                    editor.putString("login_phone", "local");
                    editor.commit();
                    jump_local_activity();
                    break;
                case R.id.login_logo:
                    //连续点击30次logo进入服务器ip设置
                    cnt++;
                    // On the 30th tap the counter resets, so another 30 taps are needed to open
                    // the server address screen again.
                    if(cnt == 30){
                        cnt = 0;
                        set_server_ip_activity();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        // Null if the launcher did not supply server_ip.
        server_ip=intent.getStringExtra("server_ip");

        //设置状态栏颜色
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Window win = this.getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.rgb(255, 255, 255));    //状态栏颜色
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);// 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            getWindow().setStatusBarColor(Color.rgb(237, 237, 237));    //设置状态栏颜色
        }
        load = new LoadDialog(this, "请稍等...");
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        view_line_phone = findViewById(R.id.view_line_phone);
        edit_pw = (EditText) findViewById(R.id.edit_pw);
        view_line_pw = findViewById(R.id.view_line_pw);
        iv_del_phone = (ImageView) findViewById(R.id.iv_del_phone);
        iv_del_pw = (ImageView) findViewById(R.id.iv_del_pw);
        btn_login = (Button) findViewById(R.id.btn_login);
        iv_logo = (ImageView) findViewById(R.id.login_logo);
        // The watchers are attached before the remembered values are filled in below, so those
        // setText calls already run them: with both a remembered phone and password, the login
        // button starts enabled and the delete icons are visible.
        edit_phone.addTextChangedListener(text_changer_phone);
        edit_pw.addTextChangedListener(text_changer_pw);
        tv_register = (TextView) findViewById(R.id.tv_login_register);
        tv_forget_pw = (TextView) findViewById(R.id.tv_login_forget_pw);
        tv_preview = (TextView) findViewById(R.id.tv_login_preview);
        tv_local_device = (TextView) findViewById(R.id.tv_login_local_device_control);
        tv_register.setOnClickListener(tv_click);
        tv_forget_pw.setOnClickListener(tv_click);
        tv_preview.setOnClickListener(tv_click);
        tv_local_device.setOnClickListener(tv_click);
        // Both fields default to empty when nothing has been remembered yet.
        edit_phone.setText(preferences.getString("remember_phone", ""));
        edit_pw.setText(preferences.getString("remember_pw", ""));
        // While the field is focused the underline turns green and the delete icon shows only if
        // there is text; losing focus turns the underline gray and always hides the icon.
        edit_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);
                    view_line_phone.setBackground(new ColorDrawable(mycolor));
                    if (edit_phone.getText().toString().isEmpty()) {
                        iv_del_phone.setVisibility(View.INVISIBLE);
                    } else {
                        iv_del_phone.setVisibility(View.VISIBLE);
                    }

                } else {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);
                    view_line_phone.setBackground(new ColorDrawable(mycolor));
                    iv_del_phone.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Applies the same focus rule as the phone field to the password underline and delete
        // icon.
        edit_pw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);
                    view_line_pw.setBackground(new ColorDrawable(mycolor));
                    if (edit_pw.getText().toString().isEmpty()) {
                        iv_del_pw.setVisibility(View.INVISIBLE);
                    } else {
                        iv_del_pw.setVisibility(View.VISIBLE);
                    }
                } else {
                    iv_del_pw.setVisibility(View.INVISIBLE);
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);
                    view_line_pw.setBackground(new ColorDrawable(mycolor));
                }
            }
        });

        // The logo shares tv_click so that its taps feed the counter.
        iv_logo.setOnClickListener(tv_click);

    }

    /**
     * Runs after every edit of the password field. It shows the delete icon for non-empty text and
     * enables login only when both fields are non-empty: a typed phone with an empty password
     * keeps the button disabled.
     */
    private TextWatcher text_changer_pw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edit_pw.getText().toString().isEmpty()) {
                iv_del_pw.setVisibility(View.INVISIBLE);
            } else {
                iv_del_pw.setVisibility(View.VISIBLE);
            }
            if (!edit_pw.getText().toString().isEmpty() && !edit_phone.getText().toString().isEmpty()) {
                btn_login.setEnabled(true);
            } else {
                btn_login.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Mirrors the password watcher for the phone field; each watcher checks both fields, so an
     * edit in either one can flip the login button.
     */
    private TextWatcher text_changer_phone = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edit_phone.getText().toString().isEmpty()) {
                iv_del_phone.setVisibility(View.INVISIBLE);
            } else {
                iv_del_phone.setVisibility(View.VISIBLE);
            }

            if (!edit_pw.getText().toString().isEmpty() && !edit_phone.getText().toString().isEmpty()) {
                btn_login.setEnabled(true);
            } else {
                btn_login.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Clearing the text fires text_changer_pw, which hides the icon and disables the login button.
     */
    public void click_iv_del_pw(View view) {
        edit_pw.setText("");
    }

    public void click_iv_del_phone(View view) {
        edit_phone.setText("");
    }

    /**
     * Only the phone format is checked here; the password is sent as typed and judged by the
     * server status.
     */
    public void click_login(View view) {

        String phone = edit_phone.getText().toString();
        boolean isphone = isPhoneNumber(phone);
        if (isphone) {
            // Responses are observed on the main thread, so none can be delivered before this
            // method returns; load.show therefore takes effect before any dismiss, even though it
            // comes after the call.
            login(phone, edit_pw.getText().toString());
            //显示等待
            load.show();
        } else {
            alert_dlg("系统提示", "你输入的是一个无效的手机号码");
        }
    }

    /**
     * Accepts exactly eleven digits beginning with 1. The first alternative already covers every
     * 1xx prefix, so "13812345678" matches, while the ten-digit "1381234567" and "23812345678" do
     * not. Pattern.matches requires the whole string to match.
     */
    private static boolean isPhoneNumber(String str) {
        String regex = "(1[0-9][0-9]|15[0-9]|18[0-9])\\d{8}";
        Pattern.compile(regex);
        return Pattern.matches(regex, str);
    }

    /**
     * Builds a single-button dialog with centered text; both button callbacks just dismiss it.
     */
    private void alert_dlg(String title, String msg) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.create();
        dialog.setMessage(msg, Gravity.CENTER)
                .setTitle(title)
                .setSingle(true)
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same as alert_dlg but with left-aligned text, which suits the multi-line activation message.
     */
    private void alert_dlg_left(String title, String msg) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.create();
        dialog.setMessage(msg, Gravity.LEFT)
                .setTitle(title)
                .setSingle(true)
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /*
     *
     * 登录
     */
    private void login(final String phone, final String pw) {
        // Uses the Network built by MainActivity.set_server_ip, so its base URL follows the server
        // address saved at startup. The request runs on the io scheduler and its results come back
        // on the main thread.
        MainActivity.network.service.login("login", "android", phone, pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value) {
                        // The wait dialog is dismissed for every status; a status not listed below
                        // closes it with no further feedback.
                        load.dismiss();
                        String status = value.getStatus();
                        // Status codes, as the messages show: 0 success, 1 unregistered number, 2
                        // wrong password, 3 phone or password wrong, 4 account not activated, 10
                        // invalid number.
                        if (status.equals("0")) {
                            MainActivity.clear_all_data(LoginActivity.this);  //清空所有数据
                            // Both key pairs are stored: login_* lets MainActivity sign in and
                            // route to home on the next launch, and remember_* prefills the form
                            // in onCreate. commit finishes before the jump, so the values are
                            // already on disk.
                            editor.putString("login_phone", phone);
                            editor.putString("login_pw", pw);
                            editor.putString("remember_phone", phone);
                            editor.putString("remember_pw", pw);
                            editor.commit();
                            user_home_activity(phone, pw);
                        } else if (status.equals("1")) {
                            alert_dlg("系统提示", "你的手机号还未注册");
                        } else if (status.equals("2")) {
                            alert_dlg("系统提示", "你的密码错误");
                        } else if (status.equals("3")) {
                            alert_dlg("系统提示", "手机号或密码错误");
                        } else if (status.equals("4")) {
                            alert_dlg_left("未激活", "请发短信iot到13000000000\r\n进行激活,若已经发过，请过一分钟\r\n后在试");
                        } else if (status.equals("10")) {
                            alert_dlg("系统提示", "不是有效的手机号码");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parsing failures end here; onComplete is not called after
                        // onError, so the dialog must be dismissed in this callback as well.
                        load.dismiss();
						alert_dlg("系统提示","网络错误");
                    }

                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }
    //登录成功，跳转到用户首页
    private void user_home_activity(String phone, String pw) {
        Intent intent = new Intent(LoginActivity.this, UserHomeActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("pw", pw);
        intent.putExtra("server_ip", server_ip);
        // NEW_TASK with CLEAR_TASK removes the login screen from the stack, so Back from the home
        // screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Zero animations make the switch instant.
        overridePendingTransition(0, 0);
    }

    private void register_activity() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);

    }

    private void forgetpassword_activity() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    private void set_server_ip_activity() {
        Intent intent = new Intent(this, ServerIPActivity.class);
        startActivity(intent);
    }

    private void jump_local_activity() {
        Intent it = new Intent(this, LocalUserHomeActivity.class);
        // Clears the task the same way a successful login does, so Back leaves the app instead of
        // reopening this form.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }

    @Override
    protected void onDestroy() {
        // Disposes all outstanding login requests before the activity is torn down.
        disposables.dispose();
        super.onDestroy();
    }
}
