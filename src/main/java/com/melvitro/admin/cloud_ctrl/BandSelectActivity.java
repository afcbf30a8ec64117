/*
 * Binds a board found by the inherited LAN search to the cloud device chosen on the previous
 * screen. onCreate reads that device's id and password from the cloud list at extra pos. A tap on
 * a found board lands in on_select, which builds the bind frame, shows the load dialog and sends
 * the frame on a worker thread. The reply is checked there, and band_result then runs on the UI
 * thread to close the dialog and either report failure or record the binding and finish.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Auto bind: the same LAN search, but a tap sends the chosen board the cloud id and password of
 * the device at extra pos: 'H' ':' 0xAA 'B' + 20-byte id + 8-byte pw (zero padded) + 'E' 'D'.
 * The board echoes the header; then the device is marked bound and 98 is returned.
 */
public class BandSelectActivity extends LocalSearchActivity {
    /**
     * Copied from the cloud list once in onCreate; on_select encodes them into every bind frame.
     */
    private String id, pw;
    private LoadDialog load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("选择绑定设备");
        int pos = getIntent().getIntExtra("pos", 0);
        WebBean g_data = new LocalData().get_data(this);
        id = g_data.getData().get(pos).getId();
        pw = g_data.getData().get(pos).getPw();
        load = new LoadDialog(this, "正在绑定设备...");
    }

    @Override
    protected void on_select(byte[] data, final String ip) {
        // 34 bytes: a 4-byte header at 0–3, id at 4–23, password at 24–31 and a trailer at 32–33.
        // Bytes left unset stay zero, which is the padding.
        final byte[] buf = new byte[4 + 20 + 8 + 2];
        buf[0] = 'H';
        buf[1] = ':';
        buf[2] = (byte)0xaa;
        buf[3] = 'B';
        byte[] b_id = id.getBytes();
        // Longer values are cut and shorter ones padded: a 25-byte id keeps only its first 20
        // bytes, while a 3-byte id fills bytes 4–6 and leaves 7–23 zero.
        System.arraycopy(b_id, 0, buf, 4, Math.min(b_id.length, 20));
        byte[] b_pw = pw.getBytes();
        System.arraycopy(b_pw, 0, buf, 24, Math.min(b_pw.length, 8));
        buf[32] = 'E';
        buf[33] = 'D';
        load.show();
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // A board that never answers makes receive throw after 3 s; the catch leaves
                    // ok false, so band_result reports failure.
                    socket.setSoTimeout(3000);
                    socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), PORT));
                    byte[] rece = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(rece, rece.length);
                    socket.receive(packet);
                    ok = packet.getLength() >= 10 && rece[0] == 'H' && rece[1] == ':'
                            && rece[2] == (byte)0xaa && rece[3] == 'B';
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (socket != null) {
                    socket.close();
                }
                final boolean band = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        band_result(band);
                    }
                });
            }
        }.start();
    }

    private void band_result(boolean ok) {
        load.dismiss();
        if (!ok) {
            MainActivity.alert_dlg("系统提示", "绑定失败", this);
            return;
        }
        // 与CtrlHome.setBand一样，以设备id为键记录已绑定
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(id, true);
        editor.commit();
        setResult(98);
        finish();
    }
}
