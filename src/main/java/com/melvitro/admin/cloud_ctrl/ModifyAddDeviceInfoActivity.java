/*
 * Edits one entry of the cached device list, or adds a new device, depending on the "action" extra
 * ("add" or "modify", with "pos" giving the entry index for modify). Login phone comes from
 * default preferences, and controller id and password come from the WebBean that LocalData holds.
 * The save menu item requires an 8-character password and maps the spinner position to a
 * 10-character id prefix. It then calls add_device or modify_device, which run the request on an
 * io thread, handle the reply on the main thread and update and save the cached WebBean. On
 * success they return result 99 and finish. A loading dialog covers each request, and
 * subscriptions are collected so onDestroy can dispose them.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ModifyAddDeviceInfoActivity extends AppCompatActivity {

    /**
     * phone and pw are the saved login values; user_id and user_id_pw are the controller
     * credentials from the cached data.
     */
    private String phone, pw, action, user_id, user_id_pw;
    private WebBean g_data;
    /**
     * Index into g_data.getData(); it is set only when action is "modify".
     */
    private int pos;
    private Toolbar toolbar;
    private EditText et_name;
    private EditText et_pw;
    private TextView tv_num;
    private View line_name;
    private ImageView iv_name;
    private View line_pw;
    private ImageView iv_pw;
    private View line_type;
    private Spinner sp_type;

    private LocalData localData = new LocalData();
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_add_device_info);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        phone = preferences.getString("login_phone","");
        pw = preferences.getString("login_pw","");

        // The intent must carry "action"; it is dereferenced without a null check here and later.
        action = getIntent().getStringExtra("action");
        if( action.equals("modify") ) {
            pos = getIntent().getIntExtra("pos", 0);
        }

        // The cached data must already exist, since its controller id and password are read right
        // away.
        g_data = localData.get_data(ModifyAddDeviceInfoActivity.this);
        user_id = g_data.getDev_id();
        user_id_pw = g_data.getDev_pw();

        toolbar = (Toolbar)findViewById(R.id.modify_add_device_info_toolbar);
        if( action.equals("add") )
            toolbar.setTitle("添加设备");
        else
            toolbar.setTitle("修改设备");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //显示返回按钮

        // The light status-bar text flag needs API 23. The later setStatusBarColor call wins,
        // leaving a light gray bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255,255,255));
            //改变系统栏文字颜色
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);  //白背景黑字体
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  //添加背景色
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240,240,240));
            window.setNavigationBarColor(Color.rgb(240,240,240)); //底部颜色
        }

        //标题栏的返回键
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        et_name = (EditText)findViewById(R.id.modify_add_device_info_et_name);
        et_pw = (EditText)findViewById(R.id.modify_add_device_info_et_pw);
        sp_type = (Spinner)findViewById(R.id.modify_add_device_info_spinner);
        tv_num = (TextView)findViewById(R.id.modify_add_device_info_tv_num);

        iv_name = (ImageView)findViewById(R.id.modify_add_device_info_iv_del_name);
        iv_pw = (ImageView)findViewById(R.id.modify_add_device_info_iv_del_pw);
        line_name = findViewById(R.id.modify_add_device_info_view_line_name);
        line_pw = findViewById(R.id.modify_add_device_info_view_line_pw);
        line_type = findViewById(R.id.modify_add_device_info__view_line_spinner);

        if( action.equals("modify") ) {
            et_name.setText(g_data.getData().get(pos).getName());
            et_pw.setText(g_data.getData().get(pos).getPw());
            // Turns the stored id prefix back into a spinner index. For example, "0000000010..."
            // gives "000000001", which parses to 1, the same position that save maps to
            // "0000000010".
            String id = g_data.getData().get(pos).getId().substring(0,9);
            if( id.equals("0000000000") )
                sp_type.setSelection(0);
            sp_type.setSelection(Integer.parseInt(id));
        }

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon is shown only while the name has text.
                if(et_name.getText().toString().isEmpty()){
                    iv_name.setVisibility(View.INVISIBLE);
                }
                else{
                    iv_name.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(et_pw.getText().toString().isEmpty()){
                    iv_pw.setVisibility(View.INVISIBLE);
                    tv_num.setVisibility(View.INVISIBLE);
                }
                else{
                    iv_pw.setVisibility(View.VISIBLE);
                    tv_num.setVisibility(View.VISIBLE);
                    // Shows the live length and turns the text black only at exactly 8 characters,
                    // the length that save requires.
                    tv_num.setText(""+et_pw.length());
                    if( et_pw.length() == 8 )
                        et_pw.setTextColor(0xff000000);
                    else
                        et_pw.setTextColor(0xffb0b0b0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The focused field gets a green underline and a clear icon if it has text; losing
                // focus grays the line and hides the icon.
                if(b){
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);
                    line_name.setBackground(new ColorDrawable(mycolor));
                    if(et_name.getText().toString().isEmpty()){
                        iv_name.setVisibility(View.INVISIBLE);
                    }
                    else{
                        iv_name.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);
                    line_name.setBackground(new ColorDrawable(mycolor));
                    iv_name.setVisibility(View.INVISIBLE);

                }
            }
        });

        et_pw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_green, null);
                    line_pw.setBackground(new ColorDrawable(mycolor));
                    if(et_pw.getText().toString().isEmpty()){
                        iv_pw.setVisibility(View.INVISIBLE);
                    }
                    else{
                        iv_pw.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    int mycolor = ResourcesCompat.getColor(getResources(), R.color.color_line_gray, null);
                    line_pw.setBackground(new ColorDrawable(mycolor));
                    iv_pw.setVisibility(View.INVISIBLE);
                }
            }
        });

        iv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_name.setText("");
            }
        });

        iv_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_pw.setText("");
            }
        });

        // Created last in onCreate; add_device and modify_device show it and their callbacks
        // dismiss it.
        load = new LoadDialog(this,"正在保存到服务器，请稍等...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){ //设置菜单
        // Reuses the login-password menu resource for the save action. Its title is recolored
        // green and sized to 48 pixels, since AbsoluteSizeSpan with only an int is in pixels.
        getMenuInflater().inflate(R.menu.modify_login_pw,menu);
        MenuItem item = menu.findItem(R.id.menu_modify_login_pw);
        SpannableString spannableString = new SpannableString(item.getTitle());
        ForegroundColorSpan green = new ForegroundColorSpan(0xff007f00);
        spannableString.setSpan(green,0,spannableString.length(),0);
        AbsoluteSizeSpan sp = new AbsoluteSizeSpan(48);
        spannableString.setSpan(sp,0,spannableString.length(),0);
        item.setTitle(spannableString);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.menu_modify_login_pw){//保存
            String name = et_name.getText().toString();
            String pw = et_pw.getText().toString();
            // Spinner positions 0, 1 and 2 map to the prefixes below; any other position leaves
            // the prefix empty.
            int type = sp_type.getSelectedItemPosition();
            String id_pre = "";
            if( type == 0 ) {
                id_pre = "0000000000";
            }
            if( type == 1) {
                id_pre = "0000000010";
            }
            if( type == 2) {
                id_pre = "0000000020";
            }

            // The password length is checked before any request. Failing it only shows a dialog
            // and keeps the screen open.
            if( et_pw.length() == 8 ) {
            if( action.equals("add") ) {
                add_device(phone,user_id,user_id_pw,name,pw,id_pre);
            }
            else {
                // The empty id argument is unused; modify_device takes the entry's current id from
                // the cached list.
                modify_device(phone,"",name,pw,id_pre);
            }

            }
            else {
                MainActivity.alert_dlg("系统提示", "控制密码必须是 8 位字符", ModifyAddDeviceInfoActivity.this);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    LoadDialog load;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Sends the new device with the controller credentials. Status "0" adopts the returned list if
     * the cache had none; otherwise it appends only the first returned entry. It then saves, sets
     * result 99 and finishes. "404" means not logged in, "2" means the SN is unknown, and any
     * other status is a generic failure. The dialog closes in onComplete or onError.
     */
    private void add_device(String phone, String ctrl_id, String ctrl_id_pw,String name,String pw,String id_pre){
        load.show();
        MainActivity.network.service.add_device("add_device_info",phone,ctrl_id, ctrl_id_pw,name,pw,id_pre)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override
                    public void onNext(WebBean value) {
                        String status = value.getStatus();
                        if ( status.equals("0") ) {
                            if( g_data.getData() == null ) {
                                g_data.setData(value.getData());
                            }
                            else {
                                g_data.getData().add(value.getData().get(0));
                            }

                            localData.save_data(g_data, ModifyAddDeviceInfoActivity.this);
                            setResult(99,null);
                            ModifyAddDeviceInfoActivity.this.finish();
                        }
                        else if(status.equals("404")) {
                            Toast.makeText(getBaseContext(),"未登录",Toast.LENGTH_SHORT).show();
                        }
                        else if(status.equals("2")) {
                            MainActivity.alert_dlg("系统提示","SN 不存在",ModifyAddDeviceInfoActivity.this);
                        }
                        else {
                            MainActivity.alert_dlg("系统提示","添加失败",ModifyAddDeviceInfoActivity.this);
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        load.dismiss();
                        MainActivity.alert_dlg("系统提示","网络错误",ModifyAddDeviceInfoActivity.this);
                    }
                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }

    /**
     * Snapshots the entry at pos before sending. The stored prefix is the first 10 id characters,
     * compared with the new one to detect a no-op.
     */
    private void modify_device(String phone, String id, String name, String pw, String id_pre) {
        load.show();

        String old_w_on = g_data.getData().get(pos).getW_on();
        String old_w_off = g_data.getData().get(pos).getW_off();
        String old_retain = g_data.getData().get(pos).getRetain();
        String old_id = g_data.getData().get(pos).getId();
        String old_pw = g_data.getData().get(pos).getPw();
        String old_name = g_data.getData().get(pos).getName();
        String old_id_pre = old_id.substring(0,10);
        String ctrl_id = g_data.getDev_id();
        String ctrl_id_pw = g_data.getDev_pw();

        // When name, password and type all match the stored entry, the screen closes without
        // contacting the server and without setting a result.
        if( old_name.equals(name) && old_pw.equals(pw) && old_id_pre.equals(id_pre) ) {
            load.dismiss();
            this.finish();
            return;
        }

        // The request is keyed by the full old id and re-sends the entry's existing w_on, w_off
        // and retain values unchanged alongside the edited fields.
        MainActivity.network.service.modify_device("modify_device_info",old_id,name,pw,old_w_on,old_w_off,old_retain,id_pre,ctrl_id,ctrl_id_pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override
                    public void onNext(WebBean value) {
                        String status = value.getStatus();
                        if(status.equals("0")){
                            String old_id = g_data.getData().get(pos).getId();
                            // Swaps only the prefix and keeps characters 10 to 19. For example,
                            // "0000000010ABCDEFGHIJ" saved with type 2 becomes
                            // "0000000020ABCDEFGHIJ". The id must be at least 20 characters long.
                            String new_id = id_pre + old_id.substring(10,20);
                            g_data.getData().get(pos).setId(new_id);
                            g_data.getData().get(pos).setName(name);
                            g_data.getData().get(pos).setPw(pw);

                            localData.save_data(g_data,ModifyAddDeviceInfoActivity.this);
                            setResult(99,null);
                            ModifyAddDeviceInfoActivity.this.finish();
                        }
                        else if(status.equals("404")) {
                            Toast.makeText(ModifyAddDeviceInfoActivity.this,"未登录",Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        load.dismiss();
                        MainActivity.alert_dlg("系统提示","网络错误",ModifyAddDeviceInfoActivity.this);
                    }
                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still in flight so its callbacks do not run against a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }
}
