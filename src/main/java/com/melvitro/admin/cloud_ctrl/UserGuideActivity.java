/*
 * Displays the usage guide layout under a toolbar titled 使用说明, with the same status and navigation
 * bar colours as the timer screens. The toolbar's back arrow just finishes the activity, and
 * nothing is passed back.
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

public class UserGuideActivity extends AppCompatActivity
{
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        //绑定toolbar
        toolbar=findViewById(R.id.user_guide_toolbar);
        toolbar.setTitle("使用说明");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On API 23+ the later setStatusBarColor call wins, leaving a light grey bar. The
        // light-status-bar flag switches the status icons to dark so they stay visible against it.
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
                finish();
            }
        });
    }
}
