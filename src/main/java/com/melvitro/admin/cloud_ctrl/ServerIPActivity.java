/*
 * Lets the user change the server address kept under the "server_ip" preference, then saves it,
 * rebuilds the static request base URL and relaunches the app. onCreate fills the field with the
 * stored value and wires a clear icon whose visibility follows whether the field has text. It also
 * wires two labels that fill in fixed addresses. Nothing is persisted until the menu item built in
 * onCreateOptionsMenu is tapped, which runs the save and restart in onOptionsItemSelected.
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

public class ServerIPActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private EditText et_ip;
    private ImageView iv_del;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    LoadDialog load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_ip);

        // The editor comes from the same default preferences that supply the initial text, so a
        // save here is read back the next time this screen opens.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        //设置toobar
        toolbar = (Toolbar)findViewById(R.id.server_ip_toolbar);
        toolbar.setTitle("修改服务器IP");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The light status bar flag needs API 23, so all styling is skipped on older devices. Of
        // the two status bar colours set below, the later rgb(240,240,240) is the one that stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240, 240, 240));
            window.setNavigationBarColor(Color.rgb(240, 240, 240));
        }

        // The Up arrow only closes the screen; an edited address is discarded.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        iv_del = (ImageView)findViewById(R.id.server_ip_iv_del_ip) ;
        et_ip = (EditText)findViewById(R.id.server_ip);

        et_ip.setFocusable(true);
        et_ip.setFocusableInTouchMode(true);
        et_ip.requestFocus();

        // The watcher is added after this setText, so it does not fire for the prefilled text. The
        // clear icon's first visibility therefore comes from the layout, not from the stored
        // value.
        et_ip.setText(preferences.getString("server_ip", ""));
        et_ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This reads the field itself rather than s. An empty field uses INVISIBLE, so the
                // icon keeps its space and the row layout does not shift.
                int num = et_ip.getText().toString().length();
                if(num > 0){
                    iv_del.setVisibility(View.VISIBLE);
                }else{
                    iv_del.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //清空IP
        iv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher above, which hides the icon again.
                et_ip.setText("");
            }
        });

        //点击内置ip
        TextView tv = (TextView)findViewById(R.id.server_ip1);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only fills the field; the address is stored only when the save menu item is
                // tapped.
                et_ip.setText("203.0.113.10");
            }
        });

        TextView tv1 = (TextView)findViewById(R.id.server_ip2);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_ip.setText("203.0.113.11");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.modify_login_pw, menu);

        MenuItem mi = menu.findItem(R.id.menu_modify_login_pw);
        // The title is coloured opaque green (alpha ff, green 7f). AbsoluteSizeSpan(48) without
        // the dip flag means 48 pixels, so its apparent size varies with screen density.
        SpannableString s = new SpannableString(mi.getTitle());
        s.setSpan(new ForegroundColorSpan(0xff007f00), 0, s.length(), 0);
        s.setSpan(new AbsoluteSizeSpan(48), 0, s.length(), 0); //字体大小
        mi.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if(item.getItemId() == R.id.menu_modify_login_pw){
            //保存数据
            String ip = et_ip.getText().toString();
            editor.putString("server_ip", ip);
            // commit writes synchronously, so the value is on disk before this activity finishes
            // and the launch intent starts.
            editor.commit();
            // The static base URL is updated in memory too, so it matches the stored value without
            // rereading preferences.
            Network.url = "http://"+ip+"/iot/ctrl/";

            //重启应用
            ServerIPActivity.this.finish();
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("REBOOT","reboot");
            startActivity(intent);
        }
        // Every item, the save included, falls through to the base class, so its return value is
        // what the framework receives.
        return super.onOptionsItemSelected(item);
    }
}
