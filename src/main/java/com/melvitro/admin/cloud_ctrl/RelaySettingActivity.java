/*
 * Hosts the relay preference fragment under a toolbar and turns its save item into a result for
 * the caller. onCreate installs the toolbar as the action bar, recolours the system bars on API 23
 * and later, and adds FragmentRelaySetting to its container. onCreateOptionsMenu restyles the one
 * save item, and onOptionsItemSelected ends the screen with result 88 when it is picked. The
 * toolbar's up arrow only finishes the screen, leaving the result unset.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Relay options (relay_sound, relay_hide_all, relay_dot_control) kept by the fragment's
 * preference screen in default shared preferences. Save returns 88 so the caller reapplies them.
 */
public class RelaySettingActivity extends AppCompatActivity
{

    private Toolbar toolbar;
    FragmentRelaySetting fragmentRelaySetting;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_setting);
        //绑定toolbar
        toolbar=findViewById(R.id.relay_seting_toolbar);
        toolbar.setTitle("继电器设置");
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // read on the next line for the up arrow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so the whole block is gated on M. The
        // status bar colour is set twice, and the later call wins: the bar ends at
        // rgb(240,240,240), not white.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(0xff,0xff,0xff));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//清除状态栏的透明效果
            getWindow().setStatusBarColor(Color.rgb(240,240,240));//状态栏颜色
            window.setNavigationBarColor(Color.rgb(240,240,240));//底部导航栏颜色
        }
        // Finishing here calls no setResult, so the caller receives RESULT_CANCELED and does not
        // reapply the settings.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // The platform (android.app) fragment manager hosts the preference fragment in
        // fragment_relay_setting. commit only schedules the transaction, so the fragment's views
        // exist only after onCreate returns.
        FragmentManager fragmentManager=getFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        fragmentRelaySetting=new FragmentRelaySetting();
        transaction.add(R.id.fragment_relay_setting,fragmentRelaySetting);
        transaction.commit();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource of the login-password screen is reused, and its menu_modify_login_pw
        // item acts as this screen's save button.
        getMenuInflater().inflate(R.menu.modify_login_pw,menu);
        MenuItem num_t=menu.findItem(R.id.menu_modify_login_pw);
        SpannableString spanString = new SpannableString(num_t.getTitle());
        // Both spans run from 0 to the title's full length with flags 0. AbsoluteSizeSpan(48)
        // without the dip flag means 48 pixels, not 48 dp.
        spanString.setSpan(new ForegroundColorSpan(Color.rgb(0x00,0x7f,0x00)),0, spanString.length(), 0);//颜色
        spanString.setSpan(new AbsoluteSizeSpan(48),0, spanString.length(), 0);//大小
        num_t.setTitle(spanString);
        return true;
    }
    //菜单点击事件
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // 88: 设置已修改，调用者重新读取
        if(id==R.id.menu_modify_login_pw)
        {
            setResult(88);
            finish();
        }
        // After a save, control still falls through to super, whose return value is passed on;
        // finish has already been requested by then.
        return super.onOptionsItemSelected(item);
    }


}
