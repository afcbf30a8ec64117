package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker thread that connects once, then forwards each chunk read (up to 128 bytes) to the handler
 * as what=1 with its own byte array. It posts 2 after connecting, and 100 on a failed connect,
 * on read timeouts and errors, on a failed send and on shutdown. The board closing the link, or
 * a read error other than a timeout, ends the loop.
 */
public class LocalTcp extends Thread{
    private Socket socket = null;
    private DataInputStream dis;
    private PrintWriter pw;
    public Context context;
    private InputStream is;
    /**
     * Static, so every instance posts to the handler of the most recently constructed one.
     */
    private static Handler handler;
    public String server_ip = "192.168.1.253";
    int server_port;
    public boolean runing = true;
    public  byte[] send_data;
    InetAddress serverAddress;
    // 一个发送线程按顺序发出，连发的指令不会乱序
    private ExecutorService sender = Executors.newSingleThreadExecutor();

    public LocalTcp(String strServerIP, int port, Context ctx, Handler mhandler) {
        server_ip = strServerIP;
        server_port = port;
        context = ctx;
        handler = mhandler;
    }
    public void run() {
        int size;
        byte[] rev_buf = new byte[128];
        try {
            socket = new Socket(server_ip,server_port);
            socket.setSoTimeout(5000);//setSoTimeout(int timeout) 方法为阻塞的读操作设定超时
            is = socket.getInputStream();
            dis = new DataInputStream(is);
            handler.sendEmptyMessage(2);
        } catch (IOException e) {
            handler.sendEmptyMessage(100);
        }
        while(runing == true)
        {
            try {
                // If the connect failed, dis is still null and run returns here; 100 was posted
                // by the connect.
                if(dis != null)
                {
                    // Blocks for at most 5000 ms. A timeout throws an IOException, so 100 is
                    // posted on every idle interval while runing stays true.
                    if( (size = dis.read(rev_buf)) > 0)
                    {
                        Message msg = new Message();
                        // Copy out because rev_buf is overwritten by the next read.
                        byte[] data = new byte[size];
                        System.arraycopy(rev_buf,0,data,0,size);
                        msg.obj = data;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                    else if(size < 0)
                    {
                        break;   // 板子关闭了连接
                    }
                }
                else
                {
                    return;
                }
            } catch (IOException e) {
                handler.sendEmptyMessage(100);
                if(!(e instanceof SocketTimeoutException)) break;   // 连接出错，再读也一样
            }
        }
        try {
            if (pw != null) {
                pw.close();
            }
            if (is != null) {
                is.close();
            }
            if (dis != null) {
                dis.close();
            }
            if (socket != null) {
                socket.close();
            }
        }  catch (IOException e) {
            handler.sendEmptyMessage(100);
        }
        // Posted even when close already posted 100, so the handler may get it twice.
        handler.sendEmptyMessage(100);
        this.runing = false;
    }
    public void tcp_send(final byte[] bytes) {
        // Sends run one after another on the sender thread, in call order. Before the socket
        // exists, or when the write fails, the bytes are dropped and 100 is posted.
        sender.execute(new Runnable() {
            public void run() {
                try {
                    OutputStream os = socket.getOutputStream();
                    os.write(bytes);
                    os.flush();
                } catch (Exception e) {
                    handler.sendEmptyMessage(100);
                }
            }
        });
    }
    public void close(){
        // Closing the socket makes the blocked read throw, so the loop sees runing false and exits
        // without waiting for the timeout.
        runing = false;
        try {
            if(socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
