/*
 * Edits one timer of one device: it loads the whole saved model from LocalData, shows the timer's
 * start time, its weekday repeat and one row per output, and writes the edited timer back to local
 * storage on save. The dev_pos and timer_pos values from the intent pick the device and timer, and
 * every read and write goes through g_data.getData().get(dev_pos).getTimer().get(timer_pos). Time
 * edits stay in hourOfDay/minute and output edits stay in the adapter until the save menu copies
 * them into the model. Weekday edits come back from TimerSettingLoopActivity and are written
 * straight into the model's loop array.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerSettingActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private RecyclerView m_recycler_view;
    public TimerSettingAdapte m_adapter;
    /**
     * Index into the device list and into that device's timer list. Both default to -1 when the
     * intent lacks the extra, and -1 is not a valid list index, so callers must pass devpos and
     * timerpos.
     */
    private int dev_pos,timer_pos;
    private TextView tv_time,tv_loop;
    LoadDialog load;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    LocalData l_data=new LocalData();
    /**
     * The whole saved model, loaded in onCreate. Edits here change it in place, and it is written
     * to storage only by the save menu.
     */
    public WebBean g_data;
    /**
     * output is the row count read from the device's pdata JSON. hourOfDay and minute (next line)
     * hold the edited start time: update_view seeds them and only the time picker changes them.
     */
    private int output = 0,input = 0,hourOfDay;
    private int minute;
    private String pdata="";
    private byte[] loop=new byte[7];
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_setting);
        dev_pos=getIntent().getIntExtra("devpos",-1);
        timer_pos=getIntent().getIntExtra("timerpos",-1);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor=preferences.edit();
        //绑定toolbar
        toolbar=findViewById(R.id.timer_setting_toolbar);
        // Title shows the timer number counted from one, e.g. timer_pos 0 gives 定时1.
        toolbar.setTitle("定时"+(timer_pos+1));
        //导航栏修改
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On API 23+ the status bar ends up light grey with dark icons (the light-status-bar
        // flag). The white colour set first is overwritten by the later setStatusBarColor call.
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
                // The back arrow leaves without touching the model. Result code 1 lets the caller
                // tell this apart from the save path's 78.
                setResult(1,null);
                finish();
            }
        });
        //创建recyclerview
        m_recycler_view=(RecyclerView) findViewById(R.id.timer_setting_list);
        registerForContextMenu(m_recycler_view);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(this));//创建线性布局
        m_adapter=new TimerSettingAdapte(this);
        //绑定adpter和recyclerview
        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL ));//添加系统分割线
        try
        {
            init_view();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        //创建加载动画dialog
        load=new LoadDialog(this,"正在保存到服务器，请稍等...");

        // These views must be bound before update_view runs at the end of onCreate, because it
        // writes into them.
        tv_time=(TextView)findViewById(R.id.timer_setting_tv_time);
        tv_loop=(TextView)findViewById(R.id.timer_setting_tv_loop);
        LinearLayout ly_time=(LinearLayout)findViewById(R.id.timer_setting_time);
        ly_time.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                get_time();
            }
        });
        LinearLayout ly_loop=(LinearLayout)findViewById(R.id.timer_setting_loop);
        ly_loop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loop_activiy();
            }
        });
        //读取原始数据
        g_data=l_data.get_data(this);

        // update_view runs last because it needs g_data and both TextViews assigned above.
        update_view();
    }
    private void init_view() throws JSONException
    {

    }
    //创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.setting_output_input_name,menu);
        MenuItem num_t=menu.findItem(R.id.menu_setting_output_save);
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
        // Save stores the time as minutes since midnight, e.g. 08:30 gives 8*60+30 = 510. It then
        // copies each row's action into the timer's action array by row index, persists the whole
        // model and returns 78.
        if(id==R.id.menu_setting_output_save)
        {
            //修改定时数据
            g_data.getData().get(dev_pos).getTimer().get(timer_pos).setTime((hourOfDay * 60 + minute));

            //获取改变数据
            for(int i=0;i<m_adapter.get_size();i++)
            {
                // Adapter row i is output y(i+1), in the same order update_view added the rows.
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getAction()[i]=m_adapter.get_action(i);
            }
            //保存数据至本地
            l_data.save_data(g_data,this);
            // Repeat-day changes from onActivityResult are saved here as well, since they already
            // sit in g_data.
            setResult(78);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens a 24-hour picker starting at the current hourOfDay/minute. The chosen time updates
     * only those fields and the label, not the model, until save; %02d pads each part, e.g. 8 and
     * 5 show as 08:05.
     */
    private void get_time(){
        Calendar mCalendar = Calendar.getInstance();
        //弹出时间设置对话框
        TimePickerDialog mTimePicker = new TimePickerDialog(this, R.style.MyDatePickerDialogTheme , new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                hourOfDay=hour;
                minute=min;
                String tmp=String.format("%02d:%02d",hourOfDay,minute);
                tv_time.setText(tmp);
            }
        }, hourOfDay ,minute, true);
        mTimePicker.show();
    }
    private void loop_activiy()
    {
        // Hands the timer's loop array to the repeat screen as "value". That screen turns each
        // byte into a boolean and answers with result 88.
        Intent intent=new Intent(this,TimerSettingLoopActivity.class);
        intent.putExtra("pos",dev_pos);
        intent.putExtra("value",g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop());
        overridePendingTransition(0, 0);
        startActivityForResult(intent,99);//code:99
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result 88 (the repeat screen's confirm) is handled, so any other result leaves the
        // model untouched. Each loopN flag sets loop[N-1] to 1 or 0 and appends its label, e.g.
        // loop1 and loop3 true give "周1 周3 ". The change is held in g_data until the save menu
        // persists it.
        if(resultCode==88)//循环设置返回
        {
            String tmp = "";
            if(data.getBooleanExtra("loop1",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[0] = 1;
                tmp += "周1 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[0] = 0;
            if(data.getBooleanExtra("loop2",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[1] = 1;
                tmp += "周2 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[1] = 0;
            if(data.getBooleanExtra("loop3",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[2] = 1;
                tmp += "周3 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[2] = 0;
            if(data.getBooleanExtra("loop4",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[3] = 1;
                tmp += "周4 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[3] = 0;
            if(data.getBooleanExtra("loop5",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[4] = 1;
                tmp += "周5 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[4] = 0;
            if(data.getBooleanExtra("loop6",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[5] = 1;
                tmp += "周6 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[5] = 0;
            if(data.getBooleanExtra("loop7",false)) {
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[6] = 1;
                tmp += "周7 ";
            }
            else
                g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()[6] = 0;
            tv_loop.setText(tmp);
        }
    }
    private void update_view() {
        int time= g_data.getData().get(dev_pos).getTimer().get(timer_pos).getTime();
        // Stored time is minutes since midnight: 510 splits into 510/60 = 8 and 510%60 = 30, shown
        // as 08:30.
        hourOfDay=time/60;
        minute=time%60;
        String tmp=String.format("%02d:%02d",hourOfDay,minute);
        tv_time.setText(tmp);
        tv_loop.setText(get_loop_string(g_data.getData().get(dev_pos).getTimer().get(timer_pos).getLoop()));
        // Clearing first keeps rows from piling up if this runs again.
        m_adapter.clear();
        try {
            // pdata holds the device's JSON config: "output" gives the number of outputs, and keys
            // y1..yN give their names. Row i takes its action from action[i-1]. A missing key
            // throws JSONException, which stops adding rows but keeps those already added and
            // still reaches the refresh below.
            JSONObject data = new JSONObject(g_data.getData().get(dev_pos).getPdata());
            output=data.getInt("output");
            for(int i=1;i<=output;i++)
            {
                TimerSettingListBean ld=new TimerSettingListBean();
                ld.setName(data.getString("y"+i));
                ld.setAction(g_data.getData().get(dev_pos).getTimer().get(timer_pos).getAction()[i-1]);
                m_adapter.add_data(ld);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_adapter.notifyDataSetChanged();
    }
    /**
     * Builds the repeat label: each of the first seven entries equal to exactly 1 adds its day,
     * e.g. {1,0,0,0,0,0,1} gives "周1 周7 " with a trailing space. The array needs at least seven
     * entries.
     */
    public static String get_loop_string(byte[] loop)
    {
        String tmp="";
        if(loop[0]==1)  tmp+="周1 ";
        if(loop[1]==1)  tmp+="周2 ";
        if(loop[2]==1)  tmp+="周3 ";
        if(loop[3]==1)  tmp+="周4 ";
        if(loop[4]==1)  tmp+="周5 ";
        if(loop[5]==1)  tmp+="周6 ";
        if(loop[6]==1)  tmp+="周7 ";
        return tmp;
    }
}
