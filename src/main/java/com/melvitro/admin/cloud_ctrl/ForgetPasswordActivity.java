/*
 * Runs the password reset screen: the user enters a phone number, requests an SMS code, then
 * submits that code with a new password typed twice. Four text watchers enable the submit button
 * only while all four fields hold text, and the phone watcher also controls the send button
 * according to the countdown. Tapping send starts a 120-second countdown, driven by a Handler that
 * reposts a Runnable every second, and calls the send_sms service. Tapping submit validates the
 * input on the device and calls the forget_password service while a loading dialog is shown. Both
 * requests run on an IO thread and deliver on the main thread, and their subscriptions are kept in
 * a CompositeDisposable that onDestroy disposes along with the pending timer callback.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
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

public class ForgetPasswordActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText edit_phone, edit_pw, edit_sms, edit_pw1;
    private View view_line_phone, view_line_pw, view_line_sms, view_line_pw1;
    private OkHttpClient okHttpClient;
    private ImageView iv_del_phone, iv_del_pw, iv_del_pw1;
    private Button btn_register, btn_sms;
    /**
     * Loading dialog shown once the reset request is subscribed; each callback of both requests
     * dismisses it.
     */
    LoadDialog load;
    /**
     * Holds the subscriptions of both network calls so that onDestroy can dispose any still in
     * flight, which stops their callbacks from reaching this activity after it is gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    // 调用 SharedPrefrence
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Seconds left before the SMS button can be used again, 0 when no countdown runs. It is set
     * back to 120 on every send.
     */
    int cnt_down = 0;
    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so the
     * countdown runnable runs on that thread and can update btn_sms directly.
     */
    Handler handler_timer = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        setContentView(R.layout.activity_forgetpassword);

        // 添加标题栏
        toolbar = (Toolbar) findViewById(R.id.register_toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow only finishes the activity and returns to the previous screen without
        // setting a result.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        // 改变手机状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            View decor=window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(237, 237, 237));
        }

        load = new LoadDialog(this, "请稍等...");

        edit_phone = (EditText) findViewById(R.id.register_edit_phone);
        view_line_phone = findViewById(R.id.register_view_line_phone);

        edit_pw = (EditText) findViewById(R.id.register_edit_pw);
        edit_pw1 = (EditText) findViewById(R.id.register_edit_pw1);
        view_line_pw = findViewById(R.id.register_view_line_pw);
        view_line_pw1 = findViewById(R.id.register_view_line_pw1);

        iv_del_phone = (ImageView) findViewById(R.id.register_iv_del_phone);
        iv_del_pw = (ImageView) findViewById(R.id.register_iv_del_pw);
        iv_del_pw1 = (ImageView) findViewById(R.id.register_iv_del_pw1);


        btn_register = (Button) findViewById(R.id.register_btn_register);
        btn_sms = (Button) findViewById(R.id.register_btn_sms);
        edit_sms = (EditText) findViewById(R.id.register_edit_sms);
        view_line_sms = findViewById(R.id.register_view_line_sms);

        // Each field has its own watcher, but all four repeat the same all-fields-filled rule for
        // btn_register, so a change to that rule must be made in every watcher.
        edit_phone.addTextChangedListener(text_changer_phone);
        edit_pw.addTextChangedListener(text_changer_pw);
        edit_pw1.addTextChangedListener(text_changer_pw1);
        edit_sms.addTextChangedListener(text_changer_sms);

        // One listener serves the three clear icons and both buttons, and it dispatches on the
        // view id.
        iv_del_phone.setOnClickListener(iv_click);
        iv_del_pw.setOnClickListener(iv_click);
        iv_del_pw1.setOnClickListener(iv_click);
        btn_register.setOnClickListener(iv_click);
        btn_sms.setOnClickListener(iv_click);

        // 当输入手机号码框焦点变化时， 获取焦点的EditView 和 line 的背景色都应该改变
        edit_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon appears only when the field has focus and holds text; losing
                // focus always hides it.
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);  //getColor android内置函数
                    view_line_phone.setBackground(new ColorDrawable(mycolor));
                    if(edit_phone.getText().toString().isEmpty()){
                        iv_del_phone.setVisibility(View.INVISIBLE);
                    } else {
                        iv_del_phone.setVisibility(View.VISIBLE);
                    }
                } else {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);  //getColor android内置函数
                    view_line_phone.setBackground(new ColorDrawable(mycolor));
                    iv_del_phone.setVisibility(View.INVISIBLE);
                }
            }
        });

        edit_pw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);  //getColor android内置函数
                    view_line_pw.setBackground(new ColorDrawable(mycolor));
                    if(edit_pw.getText().toString().isEmpty()){
                        iv_del_pw.setVisibility(View.INVISIBLE);
                    } else {
                        iv_del_pw.setVisibility(View.VISIBLE);
                    }
                } else {
                    iv_del_pw.setVisibility(View.INVISIBLE);
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);  //getColor android内置函数
                    view_line_pw.setBackground(new ColorDrawable(mycolor));
                }
            }
        });

        edit_pw1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);  //getColor android内置函数
                    view_line_pw1.setBackground(new ColorDrawable(mycolor));
                    if(edit_pw1.getText().toString().isEmpty()){
                        iv_del_pw1.setVisibility(View.INVISIBLE);
                    } else {
                        iv_del_pw1.setVisibility(View.VISIBLE);
                    }
                } else {
                    iv_del_pw1.setVisibility(View.INVISIBLE);
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);  //getColor android内置函数
                    view_line_pw1.setBackground(new ColorDrawable(mycolor));
                }
            }
        });

        // The SMS field has no clear icon, so only its underline colour follows focus.
        edit_sms.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);  //getColor android内置函数
                    view_line_sms.setBackground(new ColorDrawable(mycolor));
                } else {
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);  //getColor android内置函数
                    view_line_sms.setBackground(new ColorDrawable(mycolor));
                }
            }
        });
    }

    /**
     * Clearing a field with setText("") fires its text watcher, which hides the icon and disables
     * the submit button again.
     */
    private View.OnClickListener iv_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.register_iv_del_phone:
                    edit_phone.setText("");
                    break;
                case R.id.register_iv_del_pw:
                    edit_pw.setText("");
                    break;
                case R.id.register_iv_del_pw1:
                    edit_pw1.setText("");
                    break;
                case R.id.register_btn_register:
                    click_register();
                    break;
                case R.id.register_btn_sms:
                    click_sms();
                    break;
            }
        }
    };

    /**
     * Removes any pending tick first, so repeated taps cannot leave two runnables posted and make
     * the countdown run twice as fast. A valid number disables the button, arms the countdown and
     * sends the request. An invalid number only shows an alert.
     */
    private void click_sms(){
        handler_timer.removeCallbacks(runnable);
        String p = edit_phone.getText().toString();
        if(isPhoneNumber(p)){
            handler_timer.postDelayed(runnable, 1000);
            btn_sms.setEnabled(false);
            // Setting this after postDelayed is fine, because the first tick runs on this same
            // thread at least one second later.
            cnt_down = 120;
            send_sms(p);
        } else {
            MainActivity.alert_dlg("系统提示", "你输入的是一个无效的手机号码", ForgetPasswordActivity.this);
        }

    }

    /**
     * Checks run in this order: the code must be exactly 4 characters, the phone must match the
     * format, the passwords must be equal, and the password must not be empty. The first failure
     * shows an alert and nothing is sent. For example, code "123" fails at once even with a valid
     * phone, and "1234" with passwords "a" and "b" reaches the mismatch alert. The dialog is shown
     * right after subscribing. Results are posted to the main thread, so no dismiss can run before
     * this show.
     */
    private void click_register() {
        String p = edit_phone.getText().toString();
        String sms = edit_sms.getText().toString();
        if(sms.length() != 4){
            MainActivity.alert_dlg("系统提示", "输入的验证码不对", ForgetPasswordActivity.this);
            return;
        }
        if (isPhoneNumber(p)) {
            String pw1 = edit_pw1.getText().toString();
            String pw = edit_pw.getText().toString();
            if(pw.equals(pw1)){
                if(pw.isEmpty()){
                    MainActivity.alert_dlg("系统提示", "密码不能为空", ForgetPasswordActivity.this);
                } else {
                    register(p, pw, sms);
                    load.show();
                }
            } else {
                MainActivity.alert_dlg("系统提示", "两次输入的密码不一致", ForgetPasswordActivity.this);
            }
        } else {
            MainActivity.alert_dlg("系统提示", "你输入的是一个无效的手机号码", ForgetPasswordActivity.this);
        }
    }

    /**
     * Pattern.matches needs the whole string to match, so the number must be exactly 11 digits
     * starting with 1, and the first alternative already covers the 15x and 18x prefixes. For
     * example, "13812345678" matches, but "1381234567" (10 digits) and "+8613812345678" do not.
     */
    private static boolean isPhoneNumber(String number) {
        String pattern = "(1[0-9][0-9]|15[0-9]|18[0-9])\\d{8}";  // 判断电话号码是否合法
        Pattern myPattern = Pattern.compile(pattern);
        boolean match = Pattern.matches(pattern, number);
        return match;
    }

    // 忘记密码
    private void register(String phone,  String pw, String sms) {

        // Sends the phone, the new password twice and the SMS code as one forget_password request.
        // Status "0" shows a toast and closes the screen, "1" and "5" get fixed alerts, and any
        // other status is shown as raw text. Each outcome dismisses the loading dialog.
        MainActivity.network.service.forget_password("forget_password", phone, pw, pw, sms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value) {
                        load.dismiss();
                        String status = value.getStatus();
                        if(status.equals("0")){
                            Toast.makeText(ForgetPasswordActivity.this, "新密码设置成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }else {
                            if(status.equals("1")){
                                MainActivity.alert_dlg("系统提示", "新密码设置失败", ForgetPasswordActivity.this);
                            } else if(status.equals("5")){
                                MainActivity.alert_dlg("系统提示", "验证码错误", ForgetPasswordActivity.this);
                            }else {
                                MainActivity.alert_dlg("系统提示", status, ForgetPasswordActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request leaves every field as it was, so the user can tap
                        // submit again without retyping.
                        load.dismiss();
                        MainActivity.alert_dlg("系统提示", "网络错误", ForgetPasswordActivity.this);

                    }

                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }

    // 短信验证码
    private void send_sms(String phone) {
        // Asks for a code for this number with the "forgetpassword" purpose. Status "0" needs no
        // action here, because click_sms has already started the countdown.
        MainActivity.network.service.send_sms("send_sms", phone, "forgetpassword")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value) {
                        load.dismiss();
                        String status = value.getStatus();
                        // Only "1" (number not found) and network errors stop the countdown and
                        // free the button. Other non-zero statuses leave the countdown running.
                        if(!status.equals("0")){
                            if(status.equals("1")){
                                MainActivity.alert_dlg("系统提示", "该手机号不存在", ForgetPasswordActivity.this);
                                btn_sms.setEnabled(true);
                                btn_sms.setText("发送验证码");
                                handler_timer.removeCallbacks(runnable);
                                cnt_down = 0;
                            } else {
                                MainActivity.alert_dlg("系统提示", status, ForgetPasswordActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        load.dismiss();
                        MainActivity.alert_dlg("系统提示", "网络错误", ForgetPasswordActivity.this);
                        // The button, the pending tick and cnt_down are reset together, so a later
                        // edit of the phone field turns the send button back on, since that
                        // watcher checks cnt_down <= 0.
                        btn_sms.setEnabled(true);
                        btn_sms.setText("发送验证码");
                        handler_timer.removeCallbacks(runnable);
                        cnt_down = 0;
                    }

                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }

    /**
     * Each tick decrements cnt_down and reposts itself while the count stays positive, so the
     * button shows 119, 118 and so on down to 1. The 120th tick, about two minutes after sending,
     * brings the count to 0 and re-enables the button. It leaves cnt_down at 0, which the phone
     * watcher reads as no countdown running.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            cnt_down--;
            if(cnt_down > 0){
                btn_sms.setText(cnt_down + " 秒");
                handler_timer.postDelayed(runnable, 1000);
            } else {
                btn_sms.setEnabled(true);
                btn_sms.setText("发送验证码");
            }
        }
    };

    /**
     * Watches the new-password field: its clear icon shows while the field holds text, and submit
     * is enabled only when the phone, code and both passwords are all non-empty. Format and
     * equality are checked only when submit is tapped.
     */
    private TextWatcher text_changer_pw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(edit_pw.getText().toString().isEmpty()){
                iv_del_pw.setVisibility(View.INVISIBLE);
            } else {
                iv_del_pw.setVisibility(View.VISIBLE);
            }
            if (edit_sms.getText().toString().isEmpty() || edit_pw1.getText().toString().isEmpty()
                    || edit_pw.getText().toString().isEmpty() || edit_phone.getText().toString().isEmpty()){
                btn_register.setEnabled(false);
            } else {
                btn_register.setEnabled(true);  //设置该button是否可以使用
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Works like the first password watcher, but for the confirmation field and its own clear
     * icon.
     */
    private TextWatcher text_changer_pw1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(edit_pw1.getText().toString().isEmpty()){
                iv_del_pw1.setVisibility(View.INVISIBLE);
            } else {
                iv_del_pw1.setVisibility(View.VISIBLE);
            }
            if (edit_sms.getText().toString().isEmpty() || edit_pw1.getText().toString().isEmpty()
                    || edit_phone.getText().toString().isEmpty() || edit_pw.getText().toString().isEmpty()){
                btn_register.setEnabled(false);
            } else {
                btn_register.setEnabled(true);  //设置该button是否可以使用
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * The code field has no clear icon, so this watcher only re-evaluates the submit button.
     */
    private TextWatcher text_changer_sms = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edit_sms.getText().toString().isEmpty() || edit_pw1.getText().toString().isEmpty()
                    || edit_phone.getText().toString().isEmpty() || edit_pw.getText().toString().isEmpty()){
                btn_register.setEnabled(false);
            } else {
                btn_register.setEnabled(true);  //设置该button是否可以使用
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private TextWatcher text_changer_phone = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Besides the clear icon and the submit rule it shares with the other watchers, this
        // watcher is the only one that enables or disables btn_sms.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(edit_phone.getText().toString().isEmpty()){
                iv_del_phone.setVisibility(View.INVISIBLE);
            } else {
                iv_del_phone.setVisibility(View.VISIBLE);
            }
            if (edit_sms.getText().toString().isEmpty() || edit_pw1.getText().toString().isEmpty()
                    || edit_pw.getText().toString().isEmpty() || edit_phone.getText().toString().isEmpty()){
                btn_register.setEnabled(false);
            } else {
                btn_register.setEnabled(true);  //设置该button是否可以使用
            }
            // The send button follows whether the phone field is empty, and stays off while the
            // countdown runs. The number's format is checked when the button is tapped.
            if(!edit_phone.getText().toString().isEmpty() && cnt_down <= 0){
                btn_sms.setEnabled(true);  //设置该button是否可以使用
            } else {
                btn_sms.setEnabled(false);  //设置该button是否可以使用
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Removing the pending tick stops the handler from touching btn_sms after the activity is
     * destroyed. Disposing stops pending requests from delivering callbacks that would call finish
     * or show dialogs on it.
     */
    @Override
    protected void onDestroy() {
        handler_timer.removeCallbacks(runnable);
        disposables.dispose();
        super.onDestroy();
    }
}
