/*
 * Acts as the launch screen. It reads the saved phone, password and server address, builds the
 * shared static Network for that address and, after a 2-second delayed handler message, routes to
 * the local control, user home or login screen. For non-local starts, a background thread fetches
 * a JSON version file and posts its bytes to the same handler as message 0. If that version
 * differs from the installed versionName, jump_flag is cleared so the pending route is skipped and
 * an update dialog takes over. The static helpers for dialogs, trial-account checks and version
 * lookup are shared with the other activities.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
 //网络接口
    public static Network network;
    /**
     * When true, get_power lets the trial account through; it starts false.
     */
    public static boolean power = false;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private String  phone;
    private String pw;
    public String ip;   //保存的服务器ip地址
    /**
     * A value of 1 lets delayed messages 1 and 2 navigate; the version check sets it to 0 when it
     * shows an update dialog.
     */
    char jump_flag = 1; //用来表示，是否执行跳转页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate so the splash is laid out fullscreen with
        // a translucent status bar from the first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        phone = preferences.getString("login_phone", "");
        pw = preferences.getString("login_pw", "");
        ip = preferences.getString("server_ip", "");
        // On first run a default server address is stored, so later launches read it back from
        // preferences.
        if(ip.equals("")){
            ip = "203.0.113.1";   //默认ip
            editor.putString("server_ip", ip);
            editor.commit();
        }

        // Must run before any login call, because both this class and LoginActivity use the
        // Network it creates.
        set_server_ip(ip);

        // Chooses the route, each taken after 2000 ms: "local" sends message 3 with no version
        // check, a stored non-trial number starts a background login and sends message 1, and an
        // empty or trial number sends message 2.
        if (phone.equals("local")){  //本地设备登录，(和在登录时点击本地设备登录做一样处理)
            //( 2s后跳转,设置发送消息)
            handler.sendEmptyMessageDelayed(3,2000);
        }
        else if (!phone.equals("") && !phone.equals("16816816816")) {
            //启动线程，去进行版本更新处理(与跳转页面不在同一线程中)
            new Thread(){
                @Override
                public void run() {
                    check_version();
                }
            }.start();
            //拥有账号密码，调用登录接口
            login(phone, pw);
            // 2s后跳转,发送消息
            handler.sendEmptyMessageDelayed(1,2000);
        } else {
            new Thread(){
                @Override
                public void run() {
                    check_version();
                }
            }.start();
            //( 2s后跳转,设置发送消息)
            handler.sendEmptyMessageDelayed(2,2000);
        }
    }
    /**
     * The handler is created on the main thread, so messages sent from the version thread are also
     * handled there.
     */
    private Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==1) {
                if (jump_flag == 1){
                    user_home_activity(phone, pw);
                }
            }else if(msg.what==2) {
                if (jump_flag == 1){
                    login_activity();
                }
            }else if(msg.what==3) {
                // The local route ignores jump_flag; no version check runs on that path.
                local_activity();
            }else if(!isFinishing()){   //通过线程启动的版本检测（已跳转离开则不再提示）
                byte[] data = (byte[]) msg.obj;
                String resultData = new String(data);
                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    String url = jsonObject.getString("url");
                    String version = jsonObject.getString("version");
                    //获取程序当前的版本
                    String my_version = getAppVersionName(MainActivity.this);
                    // Any difference counts, not only a newer version: a server "1.2" against an
                    // installed "1.3" still prompts.
                    if(!version.equals(my_version)){   //版本号不同
                        //停止自动跳转，提示更新
                        jump_flag = 0;
                        jump_broer(url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    });

    /**
     * Passes the saved credentials and server address on, and clears the task so the splash leaves
     * the back stack.
     */
    private void user_home_activity(String phone, String pw) {
        Intent intent = new Intent(this, UserHomeActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("pw", pw);
        intent.putExtra("server_ip", ip);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        //去掉后退动画
        overridePendingTransition(0,0);
    }

    private void login_activity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("server_ip", ip);
        startActivity(intent);
        //去掉后退动画
        overridePendingTransition(0,0);
    }

    private void local_activity() {
        Intent intent = new Intent(this, LocalUserHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("server_ip", ip);
        startActivity(intent);
        //去掉后退动画
        overridePendingTransition(0,0);
    }

    private void login(final String phone, final String pw){
        network.service.login("login","android",phone,pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(WebBean value) {
                        String status = value.getStatus();
                        //成功判断
                        if (status.equals("0")) {
                            return;
                        }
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
     * Builds a single-button dialog with black message text, usable from any activity through the
     * given context.
     */
    public static void alert_dlg(String title, String msg, Context ctx) {
        final CommonDialog dialog = new CommonDialog(ctx);
        dialog.create();
        dialog.setMessage(msg, Gravity.CENTER)
                .setTitle(title)
                .setCOLOR(Color.rgb(0,0,0))
                .setSingle(true)
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same as alert_dlg but with red message text, for warnings.
     */
    public static void warning_dlg(String title, String msg, Context ctx) {
        final CommonDialog dialog = new CommonDialog(ctx);
        dialog.create();
        dialog.setMessage(msg, Gravity.CENTER)
                .setTitle(title)
                .setCOLOR(Color.rgb(255,0,0))
                .setSingle(true)
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }



    /*
    * 此函数，在用户进行相关操作时候调用，若当前不是体验账号或已有权限，则
    * 放行执行后面部分程序。
    * */
    public static boolean get_power(String phone, Context ctx){
        // Blocks only the trial account, and only while power is false: get_power("16816816816",
        // ctx) shows the dialog and returns false, while any other number returns true.
        if(phone.equals("16816816816") &&  power == false){ //是体验账号,而且没有权限
            alert_dlg("系统提示","当前是体验账号，你无权操作！", ctx);
            return false;
        }
        return true;
    }

    private void set_server_ip(String ip){
        //用服务器ip创建网络接口
        network = new Network(this, "http://"+ ip + "/iot/ctrl/");
    }

    public static void clear_all_data(Context ctx) {
        return;
    }

    private void check_version(){
        // Any failure, such as no connection, is only logged; no message 0 is posted and the timed
        // route proceeds.
        try {
            download("http://" + ip + "/download/user/example/AndroidApp/CloudControl/version");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //读取版本信息，缓冲区最大1024
    public void download(String www) throws Exception {
        //1.版本信息url
        URL url = new URL(www);
        //2.打开连接
        URLConnection con = url.openConnection();
        // Sends a browser-style User-Agent header with the request.
        con.setRequestProperty("User-Agent", "Mozilla/4.0(compatible;MSIE 5.0;Windows NT;DigExt)");
        // 输入流
        InputStream is = con.getInputStream();
        // 3.创建字节流
        byte[] bs = new byte[1024];
        // 保存读到的全部数据
        byte buf[]=new byte[1024];
        //已读到的数据总长度
        int result = 0;
        // 读取到的数据长度
        int len;
        //4.开始读取
        try {
            // Appends each chunk after the bytes already read, and result tracks the running
            // offset into buf.
            while ((len = is.read(bs)) != -1) {
                System.arraycopy(bs,0,buf,result,len);
                result += len;
            }
        } finally {
            // The stream is closed in finally so it is released even if a read throws.
            is.close();
        }
        //发送消息给主线程（what 1~3 是跳转消息，版本信息用 0）
        Message msg = new Message();
        // A what of 0 falls through to the version branch of the handler, since 1 to 3 are the
        // route messages.
        msg.what = 0;
        msg.obj = buf;
        handler.sendMessage(msg);
    }

    /**
     * Offers the update download; choosing Cancel performs the route that jump_flag suppressed.
     */
    private void jump_broer(final String url){
        final CommonDialog dialog = new CommonDialog(this);
        dialog.create();
        dialog.setMessage("是否跳转到浏览器下载？", Gravity.CENTER)
                .setTitle("发现新版本")
                .setNegtive("取消")
                .setPositive("跳转")
                .setNColor(0xff38adff)
                .setSingle(false)
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        Intent intent = new Intent();
                        // ACTION_VIEW on the URL from the version file hands it to a browser or
                        // another viewer.
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                        if (!phone.equals("")) {
                            phone.equals("16816816816");
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        // Makes the same choice as onCreate: a stored non-trial number goes home,
                        // and anything else goes to login.
                        if (!phone.equals("") && !phone.equals("16816816816")) {
                            user_home_activity(phone, pw);
                        } else {
                            login_activity();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 获取版本号
     *
     * @param context
     * @return 当前应用的版本号
     */
    public static String getAppVersionName(Context context) {
        // Returns "" when the package has no version name or cannot be found; any non-empty server
        // version then counts as different.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName) || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
