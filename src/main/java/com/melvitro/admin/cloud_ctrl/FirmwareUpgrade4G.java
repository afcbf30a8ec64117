/*
 * Reads a 4G control board's model and firmware version over MQTT and, once a hidden panel is
 * unlocked, sends a firmware .bin file to the board in 1024-byte blocks. onCreate builds the UI
 * and a main-thread Handler, then init_mqtt derives the topic and client id from intent extras and
 * connects on a background thread. When the connection completes, a version request is sent, and
 * every incoming payload goes through mHandler either to the version display (51-byte replies) or
 * to upgrade_packet. Each outgoing frame goes through publish, which sends it on a new thread. One
 * shared timeout Runnable guards each request: it is posted after sending, cancelled when a reply
 * arrives, and if it fires it shows the current info text.
 */
package com.melvitro.admin.cloud_ctrl;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class FirmwareUpgrade4G extends AppCompatActivity {
    private Toolbar toolbar;
    private LoadDialog load;
    private TextView firmware4G_file_info,firmware4G_upgrade_info;
    private Button   firmware4G_upgrade;
    private TextView firmware4G_file;
    private TextView tv_check_versoion;
    private TextView firmware_versoion;
    private ImageView upgrade_logo;
    private ProgressBar bar;
    private int press_cnt=0;
    private String file_path="";
    private char   file_type=0;
    /**
     * Holds the file bytes that follow the 20-byte header, one byte per char, so at most 1024*1024
     * bytes (1024 blocks) can be sent.
     */
    private char[] file_data=new char[1024*1024];
    /**
     * The first 20 bytes of the chosen file: byte 15 is the firmware type and bytes 16..19 are the
     * big-endian size.
     */
    private char[] file_prefix=new char[20];
    /**
     * The size declared in the file header, not the length actually read; it sets the block count
     * as file_size/1024.
     */
    private int    file_size=0;
    private String mqtt_ip;
    private String mqtt_port;
    private String mqtt_id;
    private String mqtt_pw;
    String mqtt_topic;
    /**
     * The index of the block last sent to the device; block 0 is sent on reply 0x11, and later
     * indices come from 0x12 replies.
     */
    int upg_sn=0;
    private MqttClient client=null;
    MemoryPersistence persistence;
    Handler mHandler;
    /**
     * Passes the frame from publish to thread_publish; it is copied to a local before the sending
     * thread starts.
     */
    byte[] mqtt_data;
    /**
     * Created while the activity is constructed on the main thread, so its runnables can touch
     * views directly.
     */
    Handler handler_timer=new Handler();
    /**
     * The shared timeout: it fires if no reply cancels it in time, shows whatever info held when
     * it was armed, and unlocks the upgrade button again.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            MainActivity.alert_dlg("系统信息",info,FirmwareUpgrade4G.this);
            load.dismiss();
            firmware4G_upgrade.setEnabled(true);
        }};
    /**
     * The message the timeout shows; each place that arms the timer also sets it.
     */
    String info;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware4g);
        toolbar=(Toolbar)findViewById(R.id.firmware4G_toolbar);
        // The title comes from the "name" extra; a missing extra makes toString() throw.
        toolbar.setTitle(getIntent().getStringExtra("name").toString()+"->版本信息");
        setSupportActionBar(toolbar);
        load=new LoadDialog(this,"正在连接服务器...");
        load.show();
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // what 2 is sent one second after each connect, including automatic reconnects, so
                // the version request is repeated after every reconnect.
                if(msg.what==2)
                {
                    load.dismiss();
                    load=new LoadDialog(FirmwareUpgrade4G.this,"正在请求控制板固件版本...");
                    load.show();
                    // Version request frame: 'H',':' header, 0xAA, 'U', eight zero bytes and an
                    // 'E','D' trailer, 14 bytes in all.
                    byte[] msg1={'H',':',(byte)0xAA,'U',0,0,0,0,0,0,0,0,'E','D'};
                    publish(msg1);
                    handler_timer.postDelayed(runnable,3000); // 打开定时器，执行操作
                    info="请求失败，设备可能不在线，请检查设备是否联网";
                }
                else if(msg.what==1)
                {
                    // Any payload from the broker counts as a reply, so the pending timeout is
                    // cancelled before the payload is parsed.
                    handler_timer.removeCallbacks(runnable);// 关闭定时器处理
                    info="请求失败，设备可能不在线，请检查设备是否联网";
                    load.dismiss();
                    byte[] data=(byte[])msg.obj;
                    // A 51-byte payload is taken as the version reply; the fixed offsets below
                    // stay within it, so no further bounds check is needed.
                    if(data.length==51)
                    {
                        byte[] mod=new byte[8];

                        System.arraycopy(data,23,mod,0,8);
                        // The bytes are decoded with the platform default charset; model is bytes
                        // 23..30 and version is bytes 33..36.
                        String model=new String(mod);
                        byte[] vers=new byte[4];
                        System.arraycopy(data,33,vers,0,4);
                        String version=new String(vers);
                        firmware_versoion.setText("型号："+model+"   版本："+version);
                    }
                    else
                        upgrade_packet(data);
                }
            }
        };
        init_mqtt();   // mHandler 建好之后再连接，连接回调要用它
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tv_check_versoion=(TextView) findViewById(R.id.firmware4G_check_version);
        firmware_versoion=(TextView) findViewById(R.id.firmware4G_version);
        firmware4G_file=(TextView) findViewById(R.id.firmware4G_file);
        firmware4G_file_info=(TextView) findViewById(R.id.firmware4G_file_info);
        firmware4G_upgrade_info=(TextView) findViewById(R.id.firmware4G_upgrade_info);
        firmware4G_upgrade=(Button) findViewById(R.id.firmware4G_upgrade);
        upgrade_logo=(ImageView) findViewById(R.id.upgrade_logo);
        bar=(ProgressBar)findViewById(R.id.progressBar);

        upgrade_logo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                press_cnt++;
                // Only the tenth tap reveals the upgrade controls; taps after that leave press_cnt
                // above 10 and do nothing more.
                if(press_cnt==10)
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    firmware4G_file.setVisibility(View.VISIBLE);
                    firmware4G_file_info.setVisibility(View.VISIBLE);
                    firmware4G_upgrade.setVisibility(View.VISIBLE);
                    firmware4G_upgrade_info.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.VISIBLE);
                }
            }});
        tv_check_versoion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {check_version();}
        });
        firmware4G_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                // Request code 1000 is the one onActivityResult checks before reading the chosen
                // file.
                new LFilePicker().withActivity(FirmwareUpgrade4G.this)
                        .withRequestCode(1000)
                        .withMutilyMode(false)//是否是多选模式
                        .withFileFilter(new String[]{".bin"})//设置要显示的文件类型
                        .withIsGreater(false)//如果设置了上面的文件过滤，这个表示过滤的文件大小是否大于等于设置的数值
                        .withFileSize(500 * 1024)//过滤的文件大小
                        .start();
            }
        });
        firmware4G_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // file_path stays empty until a file has been read without an exception, so no
                // upgrade can start without loaded data.
                if(file_path.equals(""))
                {
                    MainActivity.alert_dlg("系统信息","请先选择要升级的固件！！！",FirmwareUpgrade4G.this);
                    return;
                }
                // Start frame, command 15 (0x0F), carrying the type byte from the file header; the
                // device's 0x0F reply leads to the size frame in upgrade_packet.
                byte[] msg={'H',':',1,15,(byte)file_type,0,0,0,0,0,'E','D'};
                publish(msg);
                // Progress is measured in bytes against the size from the header, and each block
                // advances it by 1024.
                bar.setMax(file_size);
                bar.setProgress(1024);
                handler_timer.postDelayed(runnable,3000); // 打开定时器，执行操作
                info="升级失败";
                firmware4G_upgrade.setEnabled(false);
            }
        });
        // 判断android版本是否大于等于23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window=this.getWindow();
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            //状态栏使用深色图标
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //需要设置这个才能设置状态栏颜色
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置状态栏颜色
            getWindow().setStatusBarColor(Color.rgb(248, 248, 248));
            window.setNavigationBarColor(Color.rgb(240,240,240));//设置底部导航栏颜色
        }
        //设置返回按钮监听
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disconnect();
                finish();
            }});
    }
    private void check_version()
    {
        // Any dialog still showing is replaced, so only one loading dialog is open at a time.
        load.dismiss();
        load=new LoadDialog(this,"正在请求控制板固件版本...");
        load.show();
        firmware_versoion.setText("型号：   版本：");
        // The request is sent after a 3-second delay; this anonymous Runnable is not the shared
        // one, so only removeCallbacksAndMessages in onDestroy can cancel it.
        handler_timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] msg1={'H',':',(byte)0xAA,'U',0,0,0,0,0,0,0,0,'E','D'};
                publish(msg1);
                handler_timer.postDelayed(runnable,3000); // 打开定时器，执行操作
                info="请求失败，设备可能不在线，请检查设备是否联网";
            }}, 3000);
    }
    public void init_client(){
        try
        {
            if (client!=null) {
                disconnect();
            }
            // The default MQTT port is 1883; this runs on the thread started by thread_run_init
            // because connect blocks.
            client=new MqttClient("tcp://" + mqtt_ip + ":" + mqtt_port,mqtt_id,persistence);
            client.setCallback(new MqttCallbackExtended(){
                @Override
                public void connectComplete(boolean reconnect, String serverUri) {
                    mHandler.sendEmptyMessageDelayed(2,1000);
                }
                // Called on the client's thread; the message what 3 matches no branch in
                // handleMessage.
                public void connectionLost(Throwable cause) {
                    load.dismiss();
                    mHandler.sendEmptyMessage(3);
                }
                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The payload is passed to the main thread as what 1 so the parsing and view
                    // updates run on the UI thread.
                    Message msg=new Message();
                    byte[] data=message.getPayload();
                    msg.obj=data;
                    msg.what=1;
                    mHandler.sendMessage(msg);
                }
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions connOpts = createConnectOptions(mqtt_id, mqtt_pw);
            client.connect(connOpts);
        }catch (MqttException e)
        {
            // The shared runnable is posted at once, showing this text on the UI thread.
            info="连接服务器失败";
            handler_timer.post(runnable);
        }
    }
    public void disconnect()
    {
        // Any MqttException, such as disconnecting an already disconnected client after the back
        // button and then onDestroy, is ignored.
        try{client.disconnect();}catch (MqttException e){}
    }
    private MqttConnectOptions createConnectOptions(String userName, String passWord) {
        MqttConnectOptions connOpts = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions or queued messages between
        // connections; automatic reconnect triggers connectComplete again.
        connOpts.setCleanSession(true);
        connOpts.setUserName(userName);
        connOpts.setPassword(passWord.toCharArray());
        connOpts.setAutomaticReconnect(true);
        connOpts.setConnectionTimeout(15);
        connOpts.setKeepAliveInterval(120);
        return connOpts;
    }
    public void publish(byte[] d){
        mqtt_data=d;
        thread_publish();
    }
    char thread_publish()
    {
        final byte[] data=mqtt_data;   // 线程启动前取走，下一次 publish 会改写 mqtt_data
        new Thread(){
            @Override
            public void run() {
                // Sending runs off the main thread, since Android forbids network calls on the UI
                // thread.
                do_publish(mqtt_topic,data);
            }}.start();
        return 0;
    }
    void do_publish(String topic,byte[] data)
    {
        try {
            // Before the connection is created, the frame is silently dropped.
            if(client!=null) {
                MqttMessage message = new MqttMessage();
                // QoS 0 gives no delivery guarantee; lost frames are detected only by the reply
                // timeout.
                message.setQos(0);
                message.setRetained(false);
                message.setPayload(data);
                client.publish(topic, message);
            }
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    void init_mqtt(){
        mqtt_ip=getIntent().getStringExtra("server_ip");
        mqtt_port="1883";
        mqtt_id=getIntent().getStringExtra("id").toString();
        // The id must have at least 20 characters. Example: "ABCDEFGHIJKLMNOPQRST" gives topic
        // "KLMNOPQRST" and client id "ABCDEFGHI1KLMNOPQRST", with index 9 replaced by '1'.
        mqtt_topic=mqtt_id.substring(10,20);
        String begin_id=mqtt_id.substring(0,9);
        begin_id+="1";
        String end_id=mqtt_id.substring(10,20);
        mqtt_id=begin_id+end_id;
        // The changed id is also passed as the user name in createConnectOptions.
        mqtt_pw=getIntent().getStringExtra("pw").toString();
        thread_run_init();
    }
    char thread_run_init()
    {
        new Thread(){
            @Override
            public void run() {
                init_client();
            }}.start();
        return 0;
    }
    void upgrade_packet(byte[] ret)
    {
        // A frame must start with "H:" and end with "ED"; requiring a length of at least 6 also
        // keeps ret[3..5] in range.
        if(ret.length<=5)
            return;
        if(ret[0]!='H')
            return;
        if(ret[1]!=':')
            return;
        if(ret[ret.length-2]!='E')
            return;
        if(ret[ret.length-1]!='D')
            return;
        byte cmd=ret[3];
        // The timer is cancelled on every valid frame and each branch arms it again when it
        // expects another reply; 0x13 ends the exchange, so it does not.
        handler_timer.removeCallbacks(runnable);
        switch (cmd)
        {
            case 0xF://开始
                // Size frame, command 17: for example file_size 3000 (0x00000BB8) gives bytes 4..7
                // = 00 00 0B B8.
                byte[] send1={'H',':',1,17,(byte)((file_size>>24)&0xff),(byte)((file_size>>16)&0xff),(byte)((file_size>>8)&0xff),(byte)(file_size&0xff),0,0,'E','D'};
                publish(send1);
                upg_sn=0;
                handler_timer.postDelayed(runnable,5000); // 打开定时器，执行操作
                info="升级失败";
                break;
            case 0x11://开始
                // Block 0 is sent only while no later block has been requested, so a repeated 0x11
                // does not restart the transfer.
                if(upg_sn!=0)
                    break;
                // Data frame layout: 6 header bytes (H, :, 1, command, two sequence bytes), 1024
                // data bytes and the E,D trailer, 1032 bytes in all.
                byte[] pack=new byte[1032];
                pack[0]='H';pack[1]=':';pack[2]=1;pack[3]=18;
                pack[4]=0;pack[5]=0;
                for(int i=0;i<1024;i++)
                    pack[6+i]=(byte)file_data[i+upg_sn*1024];
                pack[1030]='E';pack[1031]='D';
                publish(pack);
                handler_timer.postDelayed(runnable,5000); // 打开定时器，执行操作
                info="升级失败";
                break;
            case 0x12://升级中
                // The device reports the sequence little-endian: ret[4]=0x02 and ret[5]=0x01 give
                // 258.
                int sn=(ret[5]&0xff)<<8|(ret[4]&0xff);
                if((upg_sn+1)!=sn)
                {
                    MainActivity.alert_dlg("系统信息","序号错误"+sn+"  "+upg_sn,FirmwareUpgrade4G.this);
                    handler_timer.postDelayed(runnable,5000); // 超时仍要结束升级
                    break;
                }
                // The request must not exceed the last block and must fit in file_data; the 1 MiB
                // buffer allows sn of at most 1023.
                if(sn>(file_size/1024)||(sn+1)*1024>file_data.length)
                {
                    MainActivity.alert_dlg("系统信息","序号错误"+sn+"  "+upg_sn,FirmwareUpgrade4G.this);
                    handler_timer.postDelayed(runnable,5000); // 超时仍要结束升级
                    break;
                }
                upg_sn=sn;
                // For file_size 3000, file_size/1024 is 2, so blocks 0 and 1 go out as command 18
                // and block 2 goes out as command 19.
                if(sn==(file_size/1024))
                {
                    byte[] pack1=new byte[1032];
                    pack1[0]='H';pack1[1]=':';pack1[2]=1;pack1[3]=19;
                    // The sequence bytes are echoed in the order the device sent them.
                    pack1[4]=ret[4];pack1[5]=ret[5];
                    for(int i=0;i<1024;i++)
                        pack1[6+i]=(byte)file_data[i+sn*1024];
                    pack1[1030]='E';pack1[1031]='D';
                    publish(pack1);
                }
                else
                {
                    byte[] pack2=new byte[1032];
                    pack2[0]='H';pack2[1]=':';pack2[2]=1;pack2[3]=18;
                    pack2[4]=ret[4];pack2[5]=ret[5];
                    for(int i=0;i<1024;i++)
                        pack2[6+i]=(byte)file_data[i+sn*1024];
                    pack2[1030]='E';pack2[1031]='D';
                    publish(pack2);
                }
                bar.setProgress(upg_sn*1024);
                // Shows the index sent against the last index, for example "1/2".
                firmware4G_upgrade_info.setText(upg_sn+"/"+(file_size/1024));
                handler_timer.postDelayed(runnable,5000); // 打开定时器，执行操作
                info="升级失败";
                break;
            case 0x13://升级成功
                MainActivity.alert_dlg("系统信息","升级成功，设备正在重启，大概需要30秒",FirmwareUpgrade4G.this);
                firmware4G_upgrade.setEnabled(true);
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK&&requestCode==1000)
        {

            // The picker is in single-file mode, so only the first path is used.
            List<String> list=data. getStringArrayListExtra("paths");
            data.getStringExtra ("path");
            File file=new File(list.get(0));
            try(InputStream instream = new FileInputStream(file)){
                if (instream!=null)
                {
                    // ISO-8859-1 maps each byte 0..255 to the char with the same value, so the
                    // (byte) casts and &0xff masks recover the raw bytes.
                    InputStreamReader inputreader=new InputStreamReader(instream,"ISO-8859-1");
                    BufferedReader buffreader=new BufferedReader(inputreader);
                    buffreader.read(file_prefix,0,20); //读前20个字节
                    // file_data[0] therefore holds file byte 20, the first byte after the header.
                    buffreader.read(file_data);
                    file_size=(file_prefix[16]&0xff)<<24|(file_prefix[17]&0xff)<<16|(file_prefix[18]&0xff)<<8|(file_prefix[19]&0xff);
                    file_type=file_prefix[15];
                }
                file_path=list.get(0);   // 读成功才记下文件
                firmware4G_file_info.setText(file_path);
            }
            catch(FileNotFoundException e)
            { Log.d("TestFile","The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Removes pending timeouts, including the delayed version request from check_version, so
        // none fire after the activity is gone.
        handler_timer.removeCallbacksAndMessages(null);
        // Drops any queued broker replies or delayed connect messages still waiting for the main
        // thread.
        mHandler.removeCallbacksAndMessages(null);
        if (client!=null)
            disconnect();
        super.onDestroy();
    }
}
