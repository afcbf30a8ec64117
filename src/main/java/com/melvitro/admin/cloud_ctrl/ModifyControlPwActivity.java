/*
 * Lets the user replace the eight-character control password for the entry whose id and current
 * password arrive as the intent extras "id" and "pw". onCreate reads the stored login phone and
 * login password from default shared preferences, shows the id, and attaches a watcher that drives
 * a length counter, a text colour and a clear button. The menu action checks the length and, if
 * the value changed, sends an RxJava request on the io scheduler with callbacks on the main
 * thread. A "0" status hands the new password back to the caller through setResult(1, ...) and
 * closes the screen. Request subscriptions go into a CompositeDisposable that onDestroy disposes.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ModifyControlPwActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Received as the "id" extra; it is only displayed in et_id and is not part of the change
     * request.
     */
    private String id_value;
    /**
     * Current control password from the "pw" extra; if the extra is absent this is null, equals
     * returns false, and the request is sent.
     */
    private String old_pw;
    private EditText et_id;
    private EditText et_pw;
    private TextView tv_num;
    private ImageView iv_del;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Login phone and password from shared preferences, defaulting to empty strings; both
     * accompany every change request.
     */
    private String phone;
    private String pw;
    /**
     * Progress dialog shown from the start of the request; onNext, onError and onComplete each
     * dismiss it.
     */
    LoadDialog load;
    /**
     * Collects each request subscription so onDestroy can cancel it before the activity is gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_control_pw);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        phone = preferences.getString("login_phone","");
        pw = preferences.getString("login_pw","");

        toolbar = findViewById(R.id.modify_control_pw_toolbar);
        toolbar.setTitle("修改控制密码");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The light status bar flag needs API 23, so older devices keep the theme's bar colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255,255,255));
            //设置状态栏为亮色并清除淡色效果
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240,240,240));
            window.setNavigationBarColor(Color.rgb(240,240,240));
        }

        // The up arrow finishes without calling setResult, so the caller receives the default
        // canceled result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        id_value = getIntent().getStringExtra("id");
        old_pw = getIntent().getStringExtra("pw");

        iv_del = findViewById(R.id.modify_control_pw_iv_del_pw);
        tv_num = findViewById(R.id.modify_control_pw_num);
        et_id = findViewById(R.id.modify_control_pw_id);
        et_pw = findViewById(R.id.modify_control_pw_pw);
        // Focus goes straight to the password field so typing can start at once.
        et_pw.setFocusable(true);
        et_pw.setFocusableInTouchMode(true);
        et_pw.requestFocus();
        et_id.setText(id_value);

        et_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the field's full text rather than the s argument; for example 5 characters
                // shows "5" in grey, while exactly 8 shows "8" and turns the text black.
                int num = et_pw.getText().toString().length();
                if(num > 0) {
                    iv_del.setVisibility(View.VISIBLE);
                    tv_num.setVisibility(View.VISIBLE);
                    tv_num.setText(num+"");
                    if(num == 8)
                        et_pw.setTextColor(Color.BLACK);
                    else
                        et_pw.setTextColor(Color.rgb(176,176,176));
                }
                else{
                    tv_num.setVisibility(View.INVISIBLE);
                    iv_del.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires onTextChanged with length 0, which hides the counter and this
                // button.
                et_pw.setText("");
            }
        });

        load = new LoadDialog(this,"正在保存到服务器，请稍等...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modify_login_pw, menu);
        // Restyles the save action's title with a colour span and a 48-pixel absolute size span;
        // the menu resource and item id are the same ones the login password screen uses.
        MenuItem item = menu.findItem(R.id.menu_modify_login_pw);
        SpannableString spannableString = new SpannableString(item.getTitle());
        spannableString.setSpan(new ForegroundColorSpan(0xff007f00),0,spannableString.length(),0);
        spannableString.setSpan(new AbsoluteSizeSpan(48),0,spannableString.length(),0);
        item.setTitle(spannableString);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_modify_login_pw) {
            // Exactly eight characters are required; a 7-character entry shows the alert and sends
            // nothing.
            String new_pw = et_pw.getText().toString();
            if(new_pw.length() == 8) {
                // An unchanged password closes the screen with no result set and no network call.
                if(new_pw.equals(old_pw)){
                    finish();
                }
                else {
                    modify_control_pw(phone,new_pw,pw);
                }
            }
            else{
                MainActivity.alert_dlg("系统提示","控制密码必须是 8 位字符",ModifyControlPwActivity.this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends action "modify_ctrl_pw" with the stored phone, the new control password and the stored
     * login password.
     */
    private void modify_control_pw(String phone,String new_pw,String login_pw){
        load.show();
        MainActivity.network.service.modify_control_pw("modify_ctrl_pw",phone,new_pw,login_pw).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value) {
                        load.dismiss();
                        // Status "0" counts as success: the new password goes back under "pw" with
                        // result code 1; any other status leaves the screen open with a failure
                        // alert.
                        if(value.getStatus().equals("0")) {
                            Intent it = new Intent();
                            it.putExtra("pw",new_pw);
                            setResult(1,it);
                            finish();
                        }
                        else
                            MainActivity.alert_dlg("系统提示","修改失败",ModifyControlPwActivity.this);
                    }

                    @Override
                    public void onError(Throwable e) {
                        MainActivity.alert_dlg("系统提示","网络错误",ModifyControlPwActivity.this);
                        load.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels a pending request so none of its callbacks runs against a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }
}
