package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

/**
 * Local twin of SettingOutputInputNameActivity: renames the y (output) and x (input) labels of
 * the local device at pos, numbered from y0/x0 like the local names. Nothing goes to the server.
 */
public class LocalSettingOutputInputNameActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView m_recycler_view;
    public SettingOutputInputNameAdapte m_adapter;

    LocalData l_data = new LocalData();
    List<LocalWebBean> l_data_bean;
    private int pos, output = 0, input = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_output_input_name);

        Intent i = this.getIntent();
        pos = i.getIntExtra("pos", -1);

        toolbar = (Toolbar)findViewById(R.id.setting_output_input_name_toolbar);
        toolbar.setTitle("修改名称");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240, 240, 240));
            window.setNavigationBarColor(Color.rgb(240, 240, 240));
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1, null);
                finish();
            }
        });

        m_recycler_view = (RecyclerView)findViewById(R.id.setting_output_input_name_list);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(this));

        m_adapter = new SettingOutputInputNameAdapte(this);
        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        init_view();
    }

    private void init_view(){
        l_data_bean = l_data.get_local_data(this);
        LocalWebBean d = l_data_bean.get(pos);
        // 数量不超过名称数组长度
        output = Math.min(d.getOutput(), d.getY().length);
        input = Math.min(d.getInput(), d.getX().length);
        for(int i=0; i<output; i++){
            SettingOutputListBean b = new SettingOutputListBean();
            b.setName(d.getY()[i]); //名稱
            b.setLabel("输出(y"+i+")");
            m_adapter.add_data(b);
        }

        for(int i=0; i<input; i++){
            SettingOutputListBean b = new SettingOutputListBean();
            b.setName(d.getX()[i]); //名稱
            b.setLabel("输入(x"+i+")");
            m_adapter.add_data(b);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.setting_output_input_name, menu);

        MenuItem mi = menu.findItem(R.id.menu_setting_output_save);
        SpannableString s = new SpannableString(mi.getTitle());
        s.setSpan(new ForegroundColorSpan(0xff007f00), 0, s.length(), 0);
        s.setSpan(new AbsoluteSizeSpan(48), 0, s.length(), 0); //字体大小
        mi.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.menu_setting_output_save){
            save_data();
        }
        return super.onOptionsItemSelected(item);
    }

    private void save_data() {
        if(output + input != m_adapter.get_size())
            return;

        LocalWebBean d = l_data_bean.get(pos);
        for(int i=0; i<output; i++){
            d.getY()[i] = m_adapter.get_data(i);
        }
        for(int i=output; i<(output+input); i++){
            d.getX()[i-output] = m_adapter.get_data(i);
        }
        //保存到本地
        l_data.save_local_data(l_data_bean, this);
        setResult(1, null);
        finish();
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
    }
}
