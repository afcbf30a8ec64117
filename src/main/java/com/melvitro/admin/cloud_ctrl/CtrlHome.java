/*
 * Runs the control screen for one relay board: it talks to the board over MQTT and shows its
 * outputs, inputs and timers on three swipeable pages. Outgoing commands are byte frames sent
 * through publish on short-lived threads. Connection events and incoming payloads go through
 * mHandler to the main thread, where replies are matched by their command byte and routed to the
 * fragment that owns that kind of data. A 3-second timer shows an alert if a request gets no valid
 * reply. Last known output and input states are cached in byte buffers so that switching pages can
 * redraw without asking the board again.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Screen for one device, chosen by the "pos" extra, which indexes the locally stored device list.
 * The pager, the bottom menu views and menu_item share the same order: 0 output, 1 input, 2 timer.
 */
public class CtrlHome extends AppCompatActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    private Toolbar toolbar;
    private List<Fragment> menu_item = new ArrayList<>();
    private List<BottomMenu> m_bottom_item = new ArrayList<>();
    private MqttConnectOptions connectOptions;
    private String mqtt_port,mqtt_ip,mqtt_id,dev_name,server_ip;
    private LoadDialog load;
    private String mqtt_pw;
    private int pos;
    String mqtt_topic;
    private FragmentPagerAdapter adapter;
    private Menu mMenu;
    private MqttClient client = null;
    private byte which_view = 1;
    RelayData relayData = new RelayData();
    private LocalData l_data = new LocalData();
    public WebBean l_data_bean;
    /**
     * Last output states, one byte per relay (1 on, 0 off), rebuilt from the output list after
     * each output reply. Page switches copy from it to redraw without a request.
     */
    private byte [] g_output_status_buf = new byte[128];
    /**
     * Last input-state payload, stored only by 0x41 replies.
     */
    private byte [] g_input_status_buf = new byte[128];
    /**
     * Holds the frame most recently passed to publish; thread_publish copies the reference before
     * starting its thread.
     */
    byte[] mqtt_data;
    Handler mHandler;
    private boolean sound;
    /**
     * 1 until the input page is first shown; used so the input status is requested once per
     * screen.
     */
    private byte first_switch = 1;
    /**
     * Starts from the "band_status" extra; the first valid reply sets it, which writes the device
     * id flag through setBand only once.
     */
    private boolean band_status = false;
    /**
     * Set when a reply starts with "Illegal"; once true, publish only shows a warning and sends
     * nothing.
     */
    public boolean illegal_device = false;
    MemoryPersistence persistence;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 不恢复旧的页面碎片（如转屏后）：页面必须是 init_data 建好并设了 pos 的 menu_item
        super.onCreate(null);
        setContentView(R.layout.activity_ctrl_home);
        // The "name", "id" and "pw" extras must be present, because toString() is called on each
        // of them; "pos" defaults to 0 and "band_status" defaults to false.
        dev_name = getIntent().getStringExtra("name").toString();
        pos = getIntent().getIntExtra("pos",0);
        server_ip = getIntent().getStringExtra("server_ip");
        band_status = getIntent().getBooleanExtra("band_status",false);
        /*初始化toolbar*/
        toolbar = findViewById(R.id.ctrl_home_toolbar);
        toolbar.setTitle(dev_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /*设置状态栏颜色*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //  set status text dark
            window.setStatusBarColor(Color.rgb(255,255,255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This later call overrides the white colour set a few lines above, so the status bar
            // ends up light grey with dark icons.
            getWindow().setStatusBarColor(Color.rgb(240,240,240));
            window.setNavigationBarColor(Color.rgb(240,240,240)); //setting navigation color
        }
        /*toolbar的点击事件*/
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 98 is also returned by onBackPressed. The MQTT client is disconnected
                // before finishing so that no callbacks reach a finished screen.
                setResult(98);
                if (client != null)
                    disconnect();
                finish();
            }
        });
        /*初始化控件*/
        init_view();
        /*初始化数据*/
        init_data();
        /*将数据加载到viewpage*/
        viewPager.setAdapter(adapter);
        /*初始化事件*/
        init_event();
        // 初始化继电器数据
        l_data_bean = l_data.get_data(this);
        load = new LoadDialog(this,"正在连接服务器...");
        // what codes, all posted from MQTT callbacks: 1 payload arrived (obj is the byte array), 2
        // connected (sent 1 s late), 3 connection lost, 4 first connect failed.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    load.dismiss();
                    // publish data come in
                    byte[] mqtt_rece_data = (byte[])msg.obj;
                    // Payloads shorter than 10 bytes are dropped before any index is read; the
                    // checks below read up to index 6.
                    if (mqtt_rece_data.length < 10){
                        return;
                    }
                    // The device-rejection reply is recognised by its first seven bytes. After the
                    // flag is set, processing still continues below with byte 3 as the command.
                    if (mqtt_rece_data[0] == (byte)'I' && mqtt_rece_data[1] == (byte)'l' && mqtt_rece_data[2] == (byte)'l'
                            && mqtt_rece_data[3] == (byte)'e' && mqtt_rece_data[4] == (byte)'g' && mqtt_rece_data[5] == (byte)'a' &&mqtt_rece_data[6] == (byte)'l'){
                        // 非法设备提示
                        handler_timer.removeCallbacks(runnable);
                        MainActivity.warning_dlg("系统信息","非法设备，请与厂商联系",CtrlHome.this);
                        illegal_device = true;
                    }
                    // Byte 3 is the command code. A 51-byte payload passes the filter even when
                    // its code is not in the list.
                    int cmd = mqtt_rece_data[3] & 0xff;
                    if (cmd != 0x71 && cmd != 0x54 && cmd != 0x41 && cmd != 0x51 && cmd != 0x81 && cmd != 0x82 && mqtt_rece_data.length != 51){
                        return;
                    }
                    // Any payload that passes the filter counts as a reply, so the pending 3 s
                    // timeout alert is cancelled.
                    handler_timer.removeCallbacks(runnable);
                    // Input replies (0x41) are decoded against the input count; every other code
                    // uses the output count. A null result goes to the else branch below, which
                    // reloads local data and rebuilds the relay counts.
                    byte [] relay_data_tmp = relayData.handle_data(mqtt_rece_data,cmd == 0x41 ? ((InputFragment)menu_item.get(1)).intput_num : ((OutputFragment)menu_item.get(0)).output_num,CtrlHome.this,pos);
                    if (relay_data_tmp != null){
                        // The first decoded reply in this session marks the device id as bound in
                        // preferences, once.
                        if(band_status == false) {
                            setBand(l_data_bean.getData().get(pos).getId());
                            band_status = true;
                        }
                        int cmd_type = mqtt_rece_data[3] &0xff;
                        switch (cmd_type){
                            case 0x41:
                                System.arraycopy(relay_data_tmp,0,g_input_status_buf,0,relay_data_tmp.length);
                                ((InputFragment)menu_item.get(1)).update_status(relay_data_tmp);
                                break;
                            case 0x54:
                            case 0x71:
                                ((OutputFragment)menu_item.get(0)).update_status(relay_data_tmp,sound);
                                // After the fragment applies the reply, the array is rewritten
                                // from what the list actually shows. For example, with 4 relays
                                // where only relay 2 is on, bytes 0..3 become 0,1,0,0; the cache
                                // then mirrors the UI. The array must be at least as long as the
                                // adapter.
                                for (int i = 0; i < ((OutputFragment)menu_item.get(0)).m_adapter.get_size(); i ++){
                                    if (((OutputFragment)menu_item.get(0)).m_adapter.get_status(i)== true){
                                        relay_data_tmp[i] = 1;
                                    }
                                    else
                                        relay_data_tmp[i] = 0;
                                }
                                // The whole decoded array is copied, so its length must not exceed
                                // the 128-byte cache.
                                System.arraycopy(relay_data_tmp,0,g_output_status_buf,0,relay_data_tmp.length);
                                break;
                            case 0x81:
                                ((TimerFragment)menu_item.get(2)).update_list_view();
                                break;
                            case 0x82:
                                ((TimerFragment)menu_item.get(2)).save_timer_success();
                                break;

                        }
                    }
                    else {
                        // 需要判断继电器数量是否有变化
                        l_data_bean = l_data.get_data(CtrlHome.this);
                        ((OutputFragment)menu_item.get(0)).l_data_bean = l_data_bean;
                        // Pushes the refreshed board data to the server in single quotes, for
                        // example 'abc'. The call is fire-and-forget (see modify_pdata).
                        modify_pdata(l_data_bean.getData().get(pos).getId(),"'" + l_data_bean.getData().get(pos).getPdata() + "'",l_data_bean.getData().get(pos).getPw());
                        String group = l_data_bean.getData().get(pos).getPdata();
                        ((OutputFragment)menu_item.get(0)).add_relay_num(group);
                        ((InputFragment)menu_item.get(1)).add_relay_num(group);
                    }
                }
                else if (msg.what == 2){
                    ((OutputFragment)menu_item.get(0)).timer_1s.postDelayed(((OutputFragment)menu_item.get(0)).r,10);
                    save_relay_login(); // 保存登录原始位置
                    load.dismiss();
                    // Runs 1 s after every connect, including automatic reconnects, after the
                    // output fragment's 1 s timer has been started. With no stored board data it
                    // requests that data first; otherwise it requests the output states. Both
                    // paths arm the 3 s timeout.
                    if (l_data_bean.getData().get(pos).getPdata().equals("")){
                        // 需要请求板子数据
                        load.dismiss();
                        load.setMessage("正在请求控制板数据...");
                        load.show();
                        // The same board-data request frame that get_output_status and
                        // get_input_status send when no board data is stored.
                        byte [] buf = {72,58,68,85,0,0,0,0,0,0,0,0,69,68};
                        buf[2] = (byte)0xaa;
                        publish(buf);
                        handler_timer.postDelayed(runnable,3000);
                    }
                    else {
                        // 已经有板子数据
                        load.dismiss();
                        load = new LoadDialog(CtrlHome.this,"正在请求控制板状态...");
                        load.show();
                        // The timeout is armed before the request goes out, so a reply that
                        // arrives quickly can still cancel it.
                        handler_timer.postDelayed(runnable,3000);
                        get_output_status();
                    }
                }
                else if (msg.what == 3){
                    // Only the dialog changes here; automatic reconnect set in
                    // createConnectOptions raises message 2 again once it succeeds.
                    load.dismiss();
                    load = new LoadDialog(CtrlHome.this,"连接已经断开，正在重连...");
                    load.show();
                }
                else if (msg.what == 4){
                    // Sent only when the first connect throws; the dialog is replaced by an alert
                    // and no retry is made.
                    load.dismiss();
                    MainActivity.alert_dlg("系统信息","连接服务器失败",CtrlHome.this);
                }
            }
        };
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CtrlHome.this);
        // Read once here, and again when a settings screen returns 88; it decides whether output
        // updates from the board play a sound.
        sound = preferences.getBoolean("relay_sound",true);
        load.show();
        /*初始化mqtt线程（mHandler、load 已经建好，连接回调才能用）*/
        init_mqtt();
    }
    public void init_event(){

        // The pager reports to this activity, which keeps the bottom menu and the options menu in
        // step with the page.
        viewPager.addOnPageChangeListener(this);
    }

    private void init_view(){
        viewPager = findViewById(R.id.ctrl_home_viewpage);
        BottomMenu output_menu = findViewById(R.id.botton_menu_output);
        m_bottom_item.add(output_menu);
        BottomMenu input_menu = findViewById(R.id.botton_menu_input);
        m_bottom_item.add(input_menu);
        BottomMenu timer_menu = findViewById(R.id.botton_menu_timer);
        m_bottom_item.add(timer_menu);
        output_menu.setOnClickListener(this);
        input_menu.setOnClickListener(this);
        timer_menu.setOnClickListener(this);
        // The alpha is set only through paging callbacks, so without this the first tab would
        // start unhighlighted.
        output_menu.set_icon_alpha(1.0f); // 初始化必须设置
    }

    private void init_data(){
        OutputFragment output_item = new OutputFragment();
        output_item.dev_name = dev_name;
        output_item.pos = pos;
        menu_item.add(output_item);
        InputFragment input_item = new InputFragment();
        input_item.pos = pos;
        menu_item.add(input_item);
        TimerFragment timer_item = new TimerFragment();
        menu_item.add(timer_item);
        timer_item.dev_pos = pos;
        // Fragments come from menu_item rather than being created in getItem, so the fields set
        // above (pos, dev_name) stay on the instances that are shown.
        adapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return menu_item.get(position);
            }

            @Override
            public int getCount() {
                return menu_item.size();
            }
        };
    }

    private void reset_others_item(){
        // Clears every tab highlight; taps then light just the chosen tab at full alpha.
        for (int i = 0; i < m_bottom_item.size(); i ++){
            m_bottom_item.get(i).set_icon_alpha(0f);
        }
    }

    @Override
    public void onPageScrolled(int position, float v, int i1) {
        // v is the swipe fraction toward the next page, so position + 1 exists whenever v > 0. At
        // v = 0.25 the left tab gets alpha 0.75 and the right tab 0.25.
        if (v > 0){
            BottomMenu left_item = m_bottom_item.get(position);
            BottomMenu right_item = m_bottom_item.get(position + 1);
            left_item.set_icon_alpha(1 - v);
            right_item.set_icon_alpha(v);
        }
    }

    @Override
    public void onPageSelected(int i) {
        switch_menu(i);
        if (i == 0){
            // Redraws outputs from the cache rather than asking the board. Copies relay count + 1
            // bytes, for example 9 for 8 relays, which requires the count to be at most 127.
            byte [] tmp = new byte[((OutputFragment)menu_item.get(0)).m_adapter.get_size()+1];
            System.arraycopy(g_output_status_buf,0,tmp,0,tmp.length);
            ((OutputFragment)menu_item.get(0)).update_status(tmp,false);
        }
        if (i == 1){
            // Input status is asked for only the first time the input page is reached by swiping
            // or tapping; later visits show the fragment's existing state.
            if (first_switch == 1)
                get_input_status();
            first_switch = 0;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.botton_menu_output:
                // Page change without animation. The highlight and menu are set here directly, and
                // the output page is redrawn from the cache just as in onPageSelected.
                viewPager.setCurrentItem(0,false);
                reset_others_item();
                m_bottom_item.get(0).set_icon_alpha(1.0f);
                switch_menu(0);
                byte [] tmp = new byte[((OutputFragment)menu_item.get(0)).m_adapter.get_size()+1];
                System.arraycopy(g_output_status_buf,0,tmp,0,tmp.length);
                ((OutputFragment)menu_item.get(0)).update_status(tmp,false);
                break;
            case R.id.botton_menu_input:
                viewPager.setCurrentItem(1,false);
                reset_others_item();
                m_bottom_item.get(1).set_icon_alpha(1.0f);
                switch_menu(1);
                if (first_switch == 1)
                    get_input_status();
                first_switch = 0;
                break;
            case R.id.botton_menu_timer:
                viewPager.setCurrentItem(2,false);
                reset_others_item();
                m_bottom_item.get(2).set_icon_alpha(1.0f);
                switch_menu(2);// 设置切换继电器按钮显示状态
                break;
            default:break;

        }
    }

    // 初始化mqtt
    void init_mqtt(){

        mqtt_ip = server_ip;
        // The broker is always reached on port 1883 over plain tcp, at the address given by the
        // "server_ip" extra.
        mqtt_port = "1883";
        mqtt_id = getIntent().getStringExtra("id").toString();
        // The id needs at least 20 characters. Characters 10..19 form the topic; the client id
        // keeps characters 0..8, puts '1' in place of character 9 and appends the topic. For
        // example, "ABCDEFGHIJKLMNOPQRST" gives topic "KLMNOPQRST" and client
        // "ABCDEFGHI1KLMNOPQRST".
        mqtt_topic = mqtt_id.substring(10,20);
        String head = mqtt_id.substring(0,9) + "1";
        String tail = mqtt_id.substring(10,20);
        mqtt_id = head + tail;
        mqtt_pw = getIntent().getStringExtra("pw").toString();
        thread_run_init();
    }

    // 初始化mqtt 线程函数
    char thread_run_init(){
        // MqttClient.connect blocks until the broker answers or the 15 s timeout passes, so it
        // runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                init_client();
            }
        }.start();
        return 0;
    }

    public void init_client(){
        try {
            // A previous client is disconnected first, so a repeated init does not leave two
            // sessions open.
            if(client !=null)
                disconnect();
            client = new MqttClient("tcp://" + mqtt_ip + ":" + mqtt_port, mqtt_id,persistence);
            client.setCallback(new MqttCallbackExtended() {
                // Called on the client's thread for the first connect and for every automatic
                // reconnect; the UI work happens later in message 2.
                @Override
                public void connectComplete(boolean b, String s) {
                    // 连接成功
                    // 需要1s去等待重连之后的数据，再统一进行请求回路数据
                    mHandler.sendEmptyMessageDelayed(2,1000);
                }

                // Runs on the client's thread; the dialog update itself is left to message 3 on
                // the main thread.
                @Override
                public void connectionLost(Throwable throwable) {
                    load.dismiss();
                    mHandler.sendEmptyMessage(3);
                }

                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                    // 收到来自订阅的消息
                   Message msg = new Message();
                    // The payload is passed on undecoded; all parsing happens in message 1 on the
                    // main thread.
                    byte[] buf = mqttMessage.getPayload();
                    msg.obj = buf;
                   msg.what = 1;
                   mHandler.sendMessage(msg);

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    // 发布消息成功
                }
            });
            // The derived client id also serves as the broker user name.
            MqttConnectOptions options = createConnectOptions(mqtt_id,mqtt_pw);
            client.connect(options);  // 建立连接
        } catch (MqttException e) {
            mHandler.sendEmptyMessage(4);
        }

    }

    /**
     * Disconnect errors are swallowed, so callers in finish and destroy paths can continue
     * regardless.
     */
    public void disconnect(){

        try {
            client.disconnect();
        } catch (MqttException e) {
        }
    }
    /**
     * A clean session means no subscriptions or queued messages survive between connections. Auto
     * reconnect drives the message 3 then message 2 cycle; timeout and keep-alive are in seconds.
     */
    private MqttConnectOptions createConnectOptions(String username, String password) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true); //清除缓存
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        options.setAutomaticReconnect(true);
        options.setConnectionTimeout(15);
        options.setKeepAliveInterval(120);
        return options;
    }

    /**
     * Every outgoing frame passes through here, so the illegal-device flag blocks all commands
     * after the rejection reply.
     */
    public void publish(byte [] mqtt_data_value){
        if (illegal_device == true){
            MainActivity.warning_dlg("系统信息","非法设备，请与厂商联系",CtrlHome.this);
            return;
        }
        mqtt_data = mqtt_data_value;
        thread_publish();
    }
    // 发布mqtt 线程函数
    char thread_publish(){
        final byte[] data = mqtt_data;   // 线程启动前取走，下一次 publish 会改写 mqtt_data
        new Thread() {
            @Override
            public void run() {

                do_publish(mqtt_topic,data);
            }
        }.start();
        return 0;
    }
    /**
     * Sends to the device topic at QoS 0 without retain, so a frame sent while disconnected is
     * lost. Failures are only printed, and the request timeout, if armed, reports the missing
     * reply.
     */
    void do_publish(String topic,byte [] mqtt_data){

        try {
            if (client != null) {
                MqttMessage message = new MqttMessage();
                message.setQos(0);
                message.setRetained(false);
                message.setPayload(mqtt_data);
                client.publish(topic, message);
            }
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    // 选项菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Must run before inflation so that overflow items show their icons.
        setOverflowIconVisible(menu);
        getMenuInflater().inflate(R.menu.ctrl_menu, menu);
        mMenu = menu;
        // 一键操作
        MenuItem mItem = menu.findItem(R.id.menu_ctrl_all_on);
        SpannableString spannableString =  new SpannableString(mItem.getTitle());
        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(0x00,0x7F,0x00)), 0, spannableString.length(), 0);
        // Sizes are in pixels, since AbsoluteSizeSpan is built without the dip flag.
        spannableString.setSpan(new AbsoluteSizeSpan(32), 0, spannableString.length(), 0);
        mItem.setTitle(spannableString);
        MenuItem mItem1 = menu.findItem(R.id.menu_ctrl_all_off);
        SpannableString spannableString1 =  new SpannableString(mItem1.getTitle());
        spannableString1.setSpan(new ForegroundColorSpan(Color.rgb(0xFF,0,0)), 0, spannableString1.length(), 0);
        spannableString1.setSpan(new AbsoluteSizeSpan(32), 0, spannableString1.length(), 0);
        mItem1.setTitle(spannableString1);

        //定时界面的刷新键根据title调整大小
        MenuItem mtimer = menu.findItem(R.id.menu_timer_reflesh);
        SpannableString mTimerReflesh =  new SpannableString(mtimer.getTitle());
        mTimerReflesh.setSpan(new ForegroundColorSpan(Color.rgb(0x00,0x7F,0x00)), 0, mTimerReflesh.length(), 0);
        mTimerReflesh.setSpan(new AbsoluteSizeSpan(48), 0, mTimerReflesh.length(), 0);
        mtimer.setTitle(mTimerReflesh);

        // Item 4 belongs to the timer page and starts hidden, because the screen opens on the
        // output page.
        mMenu.getItem(4).setVisible(false);
        return true;
    }

    // 设置显示溢出图标
    private void setOverflowIconVisible(Menu menu) {
        if (menu == null) return;
        // Only the support MenuBuilder has setOptionalIconsVisible. It is reached by reflection
        // because it is not public API, and any failure leaves the menu as it was.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_modify_name:
                // 设置名称
                seting_output_input_activity();
                break;
            case R.id.menu_ctrl_all_on:
                // 一键打开
                byte [] relay_data = {0x48,0x3a,0x01,0x57,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,0x00,0x45,0x44};
                // One byte per group of relays for the given output count and state; the result
                // fills the frame from index 4 onward.
                byte [] r_data = relayData.get_relay_data(((OutputFragment)menu_item.get(0)).output_num, 1);
                for (int i = 0; i <r_data.length; i ++)
                    relay_data[i+4] = r_data[i];
                // Index 12 is filled only after the relay bytes are in place, so get_check sees
                // the final frame.
                relay_data[12] = (byte) relayData.get_check(relay_data);
                publish(relay_data);
                break;
            case R.id.menu_relay_setting:
                /*设置继电器相关选项*/
                relay_setting_activity();
                break;
            case R.id.menu_ctrl_all_off:
                // 一键关闭
                byte [] relay_data1 = {0x48,0x3a,0x01,0x57,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,0x00,0x45,0x44};
                byte [] r_data1 = relayData.get_relay_data(((OutputFragment)menu_item.get(0)).output_num,0);
                for (int i = 0; i <r_data1.length; i ++)
                    relay_data1[i+4] = r_data1[i];
                relay_data1[12] = (byte) relayData.get_check(relay_data1);
                publish(relay_data1);
                break;
            case R.id.menu_timer_reflesh:
                // 刷新定时数据
                ((TimerFragment)menu_item.get(2)).save_timer_data();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs on the main thread. It carries only the 3 s request timeout, which any filtered reply
     * in message 1 cancels.
     */
    Handler handler_timer = new Handler();
    /**
     * The alert shows when the board did not answer within 3 s of a request.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.alert_dlg("系统信息","请求失败，设备可能不在线，请检查设备是否联网",CtrlHome.this);
            load.dismiss();
        }
    };
    // 获取继电器输出状态
    public void get_output_status(){
        // Without stored board data, a status request cannot be decoded, so the board-data request
        // goes first, with its own timeout.
        if (l_data_bean.getData().get(pos).getPdata().equals("")){
            load.dismiss();
            load.setMessage("正在请求控制板数据...");
            load.show();
            byte [] buf = {72,58,68,85,0,0,0,0,0,0,0,0,69,68};
            buf[2] = (byte)0xaa;
            publish(buf);
            handler_timer.postDelayed(runnable,3000);
            return;
        }
        // Status query frame with command byte 83; as in the other frames, index 12 is filled by
        // get_check.
        byte [] output_status_buf = {72,58,1,83,0,0,0,0,0,0,0,0,0,69,68};
        output_status_buf[12] = (byte)relayData.get_check(output_status_buf);
        publish(output_status_buf);
    }
    // 获取开入状态
    public void get_input_status(){
        if (l_data_bean.getData().get(pos).getPdata().equals("")){
            load.dismiss();
            load.setMessage("正在请求控制板数据...");
            load.show();
            byte [] buf = {72,58,68,85,0,0,0,0,0,0,0,0,69,68};
            buf[2] = (byte)0xaa;
            publish(buf);
            handler_timer.postDelayed(runnable,3000);
            return;
        }
        // Same layout as the output query, with command byte 82; the reply comes back as command
        // 0x41.
        byte [] input_status_buf = {72,58,1,82,0,0,0,0,0,0,0,0,0,69,68};
        input_status_buf[12] = (byte)relayData.get_check(input_status_buf);
        publish(input_status_buf);
    }

    // 最近一次访问的继电器
    void save_relay_login(){
        // commit writes synchronously, so the stored position is on disk before the next step.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("login_relay_pos",pos);
        editor.commit();
    }

    // 改变菜单栏按钮显示与否
    private void switch_menu(int pos){
        // Visibility depends on item order in ctrl_menu: 0 to 3 serve the output page (the input
        // page keeps 0 and 3), 4 serves the timer page. mMenu must already exist, because it is
        // set in onCreateOptionsMenu.
        if (pos == 0){
            mMenu.getItem(1).setVisible(true);
            mMenu.getItem(2).setVisible(true);
            mMenu.getItem(0).setVisible(true);
            mMenu.getItem(3).setVisible(true);
            mMenu.getItem(4).setVisible(false);
        }
        else if (pos == 1){
            mMenu.getItem(1).setVisible(false);
            mMenu.getItem(2).setVisible(false);
            mMenu.getItem(0).setVisible(true);
            mMenu.getItem(3).setVisible(true);
            mMenu.getItem(4).setVisible(false);

        }
        else {
            mMenu.getItem(1).setVisible(false);
            mMenu.getItem(2).setVisible(false);
            mMenu.getItem(0).setVisible(false);
            mMenu.getItem(3).setVisible(false);
            mMenu.getItem(4).setVisible(true);
            // Timer data is fetched from the board only when this device has no stored timers.
            if (l_data_bean.getData() != null) {
                if (l_data_bean.getData().get(this.pos).getTimer().size() == 0) {
                    ((TimerFragment) menu_item.get(2)).get_timer_data();
                }
            }
        }
        relay_hide_all();
    }

    private void seting_output_input_activity(){
        Intent intent = new Intent(this, SettingOutputInputNameActivity.class);
        intent.putExtra("pos", pos);
        this.overridePendingTransition(0,0);
        startActivityForResult(intent,100);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 88 means a settings screen changed preferences. The sound flag and the hide-all choice
        // are reapplied, and items 1 and 2 stay visible only on the output page and only when not
        // hidden.
        if (resultCode == 88){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sound = sharedPreferences.getBoolean("relay_sound",true);
            boolean hide_all = sharedPreferences.getBoolean("relay_hide_all",false);
            mMenu.getItem(1).setVisible(!hide_all && viewPager.getCurrentItem() == 0);
            mMenu.getItem(2).setVisible(!hide_all && viewPager.getCurrentItem() == 0);
            ((OutputFragment)menu_item.get(0)).update_dot_control();
        }
        else {
            // Any other result may have renamed relays, so local data is reloaded and both
            // fragments relabel from the stored board data.
            l_data_bean = l_data.get_data(this);
            ((OutputFragment)menu_item.get(0)).l_data_bean = l_data_bean;
            ((OutputFragment)menu_item.get(0)).update_name(l_data_bean.getData().get(pos).getPdata());
            ((InputFragment)menu_item.get(1)).update_name(l_data_bean.getData().get(pos).getPdata());
        }
        ((TimerFragment)menu_item.get(2)).on_activity_result(requestCode,resultCode,data);
    }
    private void relay_setting_activity(){
        Intent intent = new Intent(this,RelaySettingActivity.class);
        intent.putExtra("pos",pos);
        this.overridePendingTransition(0,0);
        startActivityForResult(intent,99);
    }
    private void relay_hide_all(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hide_all = sharedPreferences.getBoolean("relay_hide_all",false);
        if (hide_all){
            mMenu.getItem(1).setVisible(!hide_all);
            mMenu.getItem(2).setVisible(!hide_all);
        }
    }
    /**
     * Server update of the stored board data. The result and any error are ignored, so a failed
     * update is neither retried nor reported.
     */
    public void modify_pdata(String id,String pdata,String pw){
        Observable<WebBean> ov = MainActivity.network.service.modify_device_pdata("modify_device_pdata",id,pdata,pw);
        // The request runs on the io scheduler and the callbacks on the main thread.
        ov.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WebBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(WebBean value) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }
    /**
     * The key is the device id itself, stored as true in the default preferences.
     */
    private void setBand(String id){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(id,true);
        editor.commit();
    }
    @Override
    protected void onDestroy() {
        // Timeout, fragment timers and all queued mHandler messages are removed before the client
        // goes down, so late callbacks or delayed messages do not reach a destroyed screen.
        if (handler_timer != null ){
                handler_timer.removeCallbacks(runnable);
        }
        // 移除回调
        ((OutputFragment)menu_item.get(0)).remove_handler_callback();
        ((InputFragment)menu_item.get(1)).remove_handler_callback();
        ((TimerFragment)menu_item.get(2)).remove_handler_callback();
        mHandler.removeCallbacksAndMessages(null);
        if (client != null)
            disconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The same exit path as the toolbar arrow: result 98, disconnect, then finish.
        setResult(98);
        if (client != null)
            disconnect();
        finish();
    }
}
