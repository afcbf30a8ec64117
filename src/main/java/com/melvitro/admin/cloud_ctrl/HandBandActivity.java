/*
 * Shows the manual device-binding screen. It reads the id and pw extras from the starting Intent,
 * sets up the toolbar and status bar, and fills one TextView with the device configuration steps,
 * with those two values inserted. The toolbar's back arrow returns result code 151 with no data
 * before finishing.
 */
package com.melvitro.admin.cloud_ctrl;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class HandBandActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView info;
    private String id, pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_band);

        // 得到上一个页面传过来的手动绑定设备参数
        id = getIntent().getStringExtra("id");
        pw = getIntent().getStringExtra("pw");


        // 添加标题栏
        toolbar = (Toolbar) findViewById(R.id.setting_output_input_name_toolbar);
        toolbar.setTitle("手动绑定设备");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 改变手机状态栏为白色背景，黑色文字
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            View decor=window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240, 240, 240));
            window.setNavigationBarColor(Color.rgb(240, 240, 240));
        }

        // 设置标题栏返回键监听
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the toolbar arrow sets this code; leaving with the system back key
                        // returns the default result instead.
                        setResult(151,null);
                        finish();
                    }
                }
        );
        display_info();
    }

    /**
     * Looks up the TextView here, so this must run after setContentView. It reads id and pw from
     * the fields that onCreate set earlier.
     */
    private void display_info(){
        info = (TextView) findViewById(R.id.info);
        info.setText("请严格按照以下参数配置\n" +
                "       1.IP类型:动态IP\n" +
                "       2.工作模式:TCP_CLIENT\n" +
                "       3.目标IP:203.0.113.28\n" +
                "       4.目标端口:1883\n" +
                "       5.云透传使能:勾选\n" +
                "       6.云透传id:" + id + "\n" +
                "       7.云透传密码:" + pw + "\n" +
                "\n" +
                "注:其他参数默认即可，无需更改");
    }
}
