/*
 * Lets the user pick the weekdays a timer repeats on. The incoming "value" byte array is copied
 * into the default SharedPreferences as booleans loop1, loop2 and so on before the preference
 * fragment is added, so that store holds the timer's current values when the fragment's screen is
 * built. The confirm menu reads loop1..loop7 back and returns them as extras with result 88.
 * SharedPreferences is the only channel between the fragment and this activity.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class TimerSettingLoopActivity extends AppCompatActivity
{

    private Toolbar toolbar;
    TimerSettingLoopFragment timerSettingLoopFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_setting);
        //绑定toolbar
        toolbar=findViewById(R.id.relay_seting_toolbar);
        toolbar.setTitle("循环设置");
        //byte转换为boolean
        byte[] bytes=getIntent().getByteArrayExtra("value");
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor=preferences.edit();
        for(int i=1;i<=bytes.length;i++) {
            if (bytes[i-1] == 1) {
                editor.putBoolean("loop" + i, true);
            } else {
                editor.putBoolean("loop" + i, false);
            }
        }
        // commit writes synchronously, so the values are stored before the fragment transaction
        // below runs.
        editor.commit();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Same bar styling as the timer screen: light grey bars with dark status icons.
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
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Finishing without setResult gives RESULT_CANCELED, which the timer screen does
                // not act on, so the timer keeps its old repeat days.
                finish();
            }
        });
        // PreferenceFragment is a platform fragment, so the platform FragmentManager is used here,
        // not the support one.
        FragmentManager fragmentManager=getFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        timerSettingLoopFragment=new TimerSettingLoopFragment();
        transaction.add(R.id.fragment_relay_setting,timerSettingLoopFragment);
        transaction.commit();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The single menu item acts as confirm. Its title is recoloured green and sized to 48 px.
        getMenuInflater().inflate(R.menu.modify_login_pw,menu);
        MenuItem num_t=menu.findItem(R.id.menu_modify_login_pw);
        SpannableString spanString = new SpannableString(num_t.getTitle());
        spanString.setSpan(new ForegroundColorSpan(Color.rgb(0x00,0x7f,0x00)),0, spanString.length(), 0);//颜色
        spanString.setSpan(new AbsoluteSizeSpan(48),0, spanString.length(), 0);//大小
        num_t.setTitle(spanString);
        return true;
    }
    //菜单点击事件
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        if(id==R.id.menu_modify_login_pw)
        {
            // Missing keys default to true. After onCreate has written loop1 through loop(length),
            // only numbers beyond the array's length can fall back to that default.
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
            Intent intent=new Intent();
            intent.putExtra("loop1",preferences.getBoolean("loop1",true));
            intent.putExtra("loop2",preferences.getBoolean("loop2",true));
            intent.putExtra("loop3",preferences.getBoolean("loop3",true));
            intent.putExtra("loop4",preferences.getBoolean("loop4",true));
            intent.putExtra("loop5",preferences.getBoolean("loop5",true));
            intent.putExtra("loop6",preferences.getBoolean("loop6",true));
            intent.putExtra("loop7",preferences.getBoolean("loop7",true));
            // 88 is the result code TimerSettingActivity.onActivityResult acts on.
            setResult(88,intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
