/*
 * Changes the account's login password: the user types the current password once and the new one
 * twice. onCreate loads the login phone and password from default shared preferences, shows the
 * phone, and gives each of the three password fields an underline view and a clear button. Focus
 * listeners colour the underline green or grey, and text watchers show the clear button only while
 * the field has text. The menu action checks the two new entries before sending an RxJava request;
 * on status "0" the new password is written back to "login_pw" and the screen closes. Pending
 * requests are disposed in onDestroy.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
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

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ModifyLoginPwActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Displays the stored login phone; the request uses the stored phone field, not this view's
     * text.
     */
    private EditText et_phone;
    /**
     * Current password, new password and its confirmation, in that order; et_pw1 supplies the old
     * password sent to the server.
     */
    private EditText et_pw1;
    private EditText et_pw2;
    private EditText et_pw3;
    /**
     * Per-field clear buttons, visible only while their field has text and, after a focus change,
     * only while it is focused.
     */
    private ImageView iv_pw1;
    private ImageView iv_pw2;
    private ImageView iv_pw3;
    /**
     * Underline views whose background becomes green on focus and grey when focus is lost.
     */
    private View view_pw1;
    private View view_pw2;
    private View view_pw3;
    private String phone;
    private String pw;
    LoadDialog load;
    /**
     * Collects each request subscription so onDestroy can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    SharedPreferences preferences;
    /**
     * Used only after a successful change, to overwrite the stored login password.
     */
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_login_pw);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        phone = preferences.getString("login_phone","");
        pw = preferences.getString("login_pw","");

        toolbar = findViewById(R.id.modify_login_pw_toolbar);
        toolbar.setTitle("修改登录密码");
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
            getWindow().setStatusBarColor(Color.rgb(237,237,237));
            window.setNavigationBarColor(Color.rgb(240,240,240));
        }

        // The up arrow sets result code 1 with no data before finishing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1,null);
                finish();
            }
        });

        et_phone = findViewById(R.id.modify_login_pw_edit_phone);
        et_phone.setText(phone);

        et_pw1 = findViewById(R.id.modify_login_pw_edit_pw1);
        view_pw1 = findViewById(R.id.modify_login_pw_view_line_pw1);
        iv_pw1 = findViewById(R.id.modify_login_pw_iv_del_pw1);
        et_pw2 = findViewById(R.id.modify_login_pw_edit_pw2);
        view_pw2 = findViewById(R.id.modify_login_pw_view_line_pw2);
        iv_pw2 = findViewById(R.id.modify_login_pw_iv_del_pw2);
        et_pw3 = findViewById(R.id.modify_login_pw_edit_pw3);
        view_pw3 = findViewById(R.id.modify_login_pw_view_line_pw3);
        iv_pw3 = findViewById(R.id.modify_login_pw_iv_del_pw3);

        // Watchers are fields defined below; they are initialised with the instance, so they exist
        // by the time onCreate runs.
        et_pw1.addTextChangedListener(text_changer_pw1);
        et_pw2.addTextChangedListener(text_changer_pw2);
        et_pw3.addTextChangedListener(text_changer_pw3);
        // Gaining focus paints the underline with color_line_green and shows the clear button only
        // if the field has text; losing focus paints it with color_line_gray and always hides the
        // button.
        et_pw1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_green,null);
                    view_pw1.setBackground(new ColorDrawable(mycolor));
                    if (et_pw1.getText().toString().isEmpty())
                        iv_pw1.setVisibility(View.INVISIBLE);
                    else
                        iv_pw1.setVisibility(View.VISIBLE);
                }
                else{
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_gray,null);
                    view_pw1.setBackground(new ColorDrawable(mycolor));
                    iv_pw1.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Same focus handling as the first field, for the new password field and its own underline
        // and button.
        et_pw2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_green,null);
                    view_pw2.setBackground(new ColorDrawable(mycolor));
                    if (et_pw2.getText().toString().isEmpty())
                        iv_pw2.setVisibility(View.INVISIBLE);
                    else
                        iv_pw2.setVisibility(View.VISIBLE);
                }
                else{
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_gray,null);
                    view_pw2.setBackground(new ColorDrawable(mycolor));
                    iv_pw2.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Same focus handling again, for the confirmation field.
        et_pw3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_green,null);
                    view_pw3.setBackground(new ColorDrawable(mycolor));
                    if (et_pw3.getText().toString().isEmpty())
                        iv_pw3.setVisibility(View.INVISIBLE);
                    else
                        iv_pw3.setVisibility(View.VISIBLE);
                }
                else{
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_gray,null);
                    view_pw3.setBackground(new ColorDrawable(mycolor));
                    iv_pw3.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Clearing the text triggers text_changer_pw1, which hides this button again.
        iv_pw1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_pw1.setText("");
            }
        });

        iv_pw2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_pw2.setText("");
            }
        });
        iv_pw3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_pw3.setText("");
            }
        });

        // Progress dialog shown while the request runs; onNext, onError and onComplete each
        // dismiss it.
        load = new LoadDialog(this,"正在保存到服务器，请稍等...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modify_login_pw, menu);
        // Restyles the save action's title with a colour span and a 48-pixel absolute size span.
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
            // Checks run in order: mismatched new entries alert first, then an empty new password
            // alerts. For example, old "abc" with new "x"/"x" sends a request, while new
            // "abc"/"abc" matches the old value, so nothing is sent, no message appears and the
            // screen stays open.
            String old_pw = et_pw1.getText().toString();
            String new_pw1 = et_pw2.getText().toString();
            String new_pw2 = et_pw3.getText().toString();
            if(new_pw1.equals(new_pw2)){
                if(new_pw1.isEmpty())
                    MainActivity.alert_dlg("系统提示","密码不能为空",ModifyLoginPwActivity.this);
                else if(!old_pw.equals(new_pw2))
                modify_login_pw(phone,old_pw,new_pw1);
            }
            else {
                MainActivity.alert_dlg("系统提示","两次输入的密码不一致",ModifyLoginPwActivity.this);
            }
        }

        // Every item, including the save action, still reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends action "modify_user_pw" with the phone, old and new passwords; work runs on the io
     * scheduler and callbacks on the main thread.
     */
    private void modify_login_pw(String phone,String old_pw,String new_pw){
        load.show();
        MainActivity.network.service.modify_login_pw("modify_user_pw",phone,old_pw,new_pw).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WebBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(WebBean value) {
                load.dismiss();
                // Any status other than "0" is reported to the user as a wrong original password,
                // and the screen stays open for another try.
                if(value.getStatus().equals("0")) {
                    // Keeps the stored login password in line with the server, so screens that
                    // read "login_pw" later, such as the control password screen, send the new
                    // value; commit writes synchronously before finish runs.
                    editor.putString("login_pw",new_pw);
                    editor.commit();
                    finish();
                }
                else
                    MainActivity.alert_dlg("系统提示","原密码错误",ModifyLoginPwActivity.this);
            }

            @Override
            public void onError(Throwable e) {
                MainActivity.alert_dlg("系统提示","网络错误",ModifyLoginPwActivity.this);
                load.dismiss();
            }

            @Override
            public void onComplete() {
                load.dismiss();
            }
        });
    }

    /**
     * Shows or hides the first clear button from whether et_pw1 is empty, reading the field itself
     * rather than the s argument.
     */
    private TextWatcher text_changer_pw1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(et_pw1.getText().toString().isEmpty())
                iv_pw1.setVisibility(View.INVISIBLE);
            else
                iv_pw1.setVisibility(View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Same emptiness check for the new password field and its clear button.
     */
    private TextWatcher text_changer_pw2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(et_pw2.getText().toString().isEmpty())
                iv_pw2.setVisibility(View.INVISIBLE);
            else
                iv_pw2.setVisibility(View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Same emptiness check for the confirmation field and its clear button.
     */
    private TextWatcher text_changer_pw3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(et_pw3.getText().toString().isEmpty())
                iv_pw3.setVisibility(View.INVISIBLE);
            else
                iv_pw3.setVisibility(View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onDestroy() {
        // Disposing cancels a pending request so no callback can write preferences or show a
        // dialog after the activity is destroyed.
        disposables.dispose();
        super.onDestroy();
    }
}
