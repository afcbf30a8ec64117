/*
 * Finds relay boards on the LAN and lets the user pick one. onCreate sets up the toolbar and list,
 * then starts search(), whose worker thread sends one request frame and reads replies until a 2 s
 * deadline, posting each 51-byte reply to the UI thread. add_device keeps frames, ips and the
 * adapter rows in step, with one entry per sender address, so a row's index also indexes both
 * lists. A tap on a row or its head calls on_select with that board's frame and address;
 * subclasses such as BandSelectActivity override it to do something else with the chosen board.
 */
package com.melvitro.admin.cloud_ctrl;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LAN search: sends the info request frame by UDP to the search address (default-preferences
 * string search_ip, broadcast by default), port 8899, and lists every board that answers with its
 * 51-byte info frame within 2 s. A tap adds the board to the local list and returns 99.
 */
public class LocalSearchActivity extends AppCompatActivity {
    /**
     * UDP port used for the request and for BandSelectActivity's bind frame; it is also appended
     * to the address shown and stored for each board.
     */
    public static final int PORT = 8899;

    protected Toolbar toolbar;
    private RecyclerView m_recycler_view;
    public LocalDeviceListAdapte m_adapter;
    private TextView tv_status;
    // 搜索到的板子: 信息帧与发送者地址，索引与列表一致
    protected List<byte[]> frames = new ArrayList<>();
    protected List<String> ips = new ArrayList<>();
    private LocalData localData = new LocalData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_search);

        toolbar = (Toolbar) findViewById(R.id.local_search_toolbar);
        toolbar.setTitle("搜索设备");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255,255,255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240,240,240));
            window.setNavigationBarColor(Color.rgb(240,240,240));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_status = (TextView) findViewById(R.id.local_search_status);
        m_recycler_view = (RecyclerView) findViewById(R.id.local_search_list);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(this));
        m_adapter = new LocalDeviceListAdapte(this);
        CustomDecoration customDecoration = new CustomDecoration(this, DividerItemDecoration.VERTICAL, R.drawable.divider, DeviceListFragment.dp2px(56, this));
        m_recycler_view.addItemDecoration(customDecoration);
        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        m_adapter.setOnItemClickListener(new LocalDeviceListAdapte.OnItemClickListener() {
            @Override
            public void onClick(int i) {
                // i is the adapter position, which is valid for frames and ips because add_device
                // appends to all three together.
                on_select(frames.get(i), ips.get(i));
            }

            @Override
            public void onLongClick(int i) {
            }

            @Override
            public void onMoveClick(int i) {
            }

            @Override
            public void onHeadClick(int i) {
                on_select(frames.get(i), ips.get(i));
            }
        });

        search();
    }

    // 广播信息请求帧，2秒内收集51字节的应答
    private void search() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference lets the search go to a single address instead of the broadcast default;
        // setBroadcast below is needed for the broadcast case.
        final String search_ip = preferences.getString("search_ip", "255.255.255.255");
        tv_status.setText("正在搜索设备...");
        new Thread() {
            @Override
            public void run() {
                byte[] buf = {0x48, 0x3a, (byte)0xaa, 0x55, 0, 0, 0, 0, 0, 0, 0, 0, 0x45, 0x44};
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(search_ip), PORT));
                    // One absolute deadline covers the whole search, so a stream of replies cannot
                    // stretch it beyond 2 s.
                    long end = System.currentTimeMillis() + 2000;
                    while (System.currentTimeMillis() < end) {
                        // The timeout is the time left. It is kept at least 1 ms because a timeout
                        // of 0 would make receive wait forever.
                        socket.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
                        byte[] rece = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(rece, rece.length);
                        try {
                            socket.receive(packet);
                        } catch (java.net.SocketTimeoutException e) {
                            break;
                        }
                        // Only the 51-byte info frame is accepted; any other length is skipped and
                        // the loop keeps waiting.
                        if (packet.getLength() != 51) {
                            continue;
                        }
                        // The copy trims the 1024-byte buffer to the frame, since on_select reads
                        // fixed offsets up to byte 36.
                        final byte[] frame = Arrays.copyOf(rece, 51);
                        final String ip = packet.getAddress().getHostAddress();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, so frames, ips and the adapter are only
                                // ever changed there.
                                add_device(frame, ip);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (socket != null) {
                    socket.close();
                }
                // Posted after every add_device post, so it runs after them and the count covers
                // all boards found.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_status.setText("搜索完成，找到" + frames.size() + "个设备");
                    }
                });
            }
        }.start();
    }

    private void add_device(byte[] frame, String ip) {
        // 同一个板子只列一次
        if (ips.contains(ip)) {
            return;
        }
        frames.add(frame);
        ips.add(ip);
        LocalDeviceListBean bean = new LocalDeviceListBean();
        bean.setIcon(R.mipmap.auo);
        // The model name is the 8 bytes at 23–30 of the frame, decoded with the platform charset.
        bean.setName(new String(frame, 23, 8));
        bean.setIp(ip + ":" + PORT);
        m_adapter.add_data(bean);
    }

    /**
     * What a tap on a found board does. Here: add it to the local device list and return 99.
     */
    protected void on_select(byte[] data, String ip) {
        LocalWebBean d = new LocalWebBean();
        String model = new String(data, 23, 8);
        d.setName(model);
        d.setIp(ip + ":" + PORT);
        // Byte 2 is stored as the type, bytes 31 and 32 as the input and output counts, and bytes
        // 33–36 as the version.
        d.setType(data[2]);
        // Bytes 3–8 are the MAC. %02x on a boxed byte prints a negative byte as two hex digits, so
        // -1 gives ff.
        d.setMac(String.format("%02x:%02x:%02x:%02x:%02x:%02x"
                ,data[3], data[4], data[5], data[6], data[7], data[8]));
        d.setModel(model);
        d.setInput(data[31]);
        d.setOutput(data[32]);
        d.setVersion(new String(data, 33, 4));
        // The whole local list is read, appended to and written back, so a board already in it is
        // added again as a new entry.
        List<LocalWebBean> list = localData.get_local_data(this);
        list.add(d);
        localData.save_local_data(list, this);
        setResult(99);
        finish();
    }
}
