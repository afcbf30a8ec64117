/*
 * Shows the logged-in account's saved controller details on a profile page and routes the user to
 * logout, the two password-change screens and a hidden permission unlock. onCreateView wires the
 * views and click handlers, then fills the labels from the WebBean that LocalData returns and the
 * phone number it stores. Both password actions must first pass MainActivity.get_power. The
 * control-password screen reports back through onActivityResult, which writes the new password
 * into the same cached WebBean and saves it. update_adapter_data re-reads LocalData so the page
 * can be refreshed from outside.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MeListFragment extends Fragment { //实现关于界面
    /**
     * Serves as the argument key for the title and also as the default title when no arguments are
     * given.
     */
    public final String TITLE = "title";
    WebBean data;
    LocalData localData = new LocalData();
    private String m_title = TITLE;
    private String p = "";
    TextView phone;
    TextView ctrl_id;
    TextView ctrl_pw;
    TextView dev_num;
    TextView server_ip;
    TextView reg_time;
    TextView quit;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private ImageView iv_power;
    /**
     * Taps on the power icon so far; it is a fragment field, so the count survives a view rebuild
     * on the same instance.
     */
    int cnt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(this.getArguments()!=null){
            m_title = this.getArguments().getString(TITLE);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = preferences.edit();

        View view = inflater.inflate(R.layout.fragment_me, container, false);

        phone = (TextView)view.findViewById(R.id.me_phone);
        ctrl_id = (TextView)view.findViewById(R.id.me_ctrl_id);
        ctrl_pw = (TextView)view.findViewById(R.id.me_ctrl_pw);
        dev_num = (TextView)view.findViewById(R.id.me_dev_num);
        server_ip = (TextView)view.findViewById(R.id.me_server_ip);
        reg_time = (TextView)view.findViewById(R.id.me_reg_time);
        quit = (TextView)view.findViewById(R.id.me_quit);
        iv_power = view.findViewById(R.id.me_power);


        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blanks the saved login credentials. commit() writes synchronously, so they are
                // stored before the app is relaunched below.
                editor.putString("login_phone","");
                editor.putString("login_pw","");
                editor.commit();

                // Relaunches this app's own launch activity; CLEAR_TOP finishes any activities
                // above it in the task, and the REBOOT extra is left for that activity to read.
                Intent localIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                localIntent.putExtra("REBOOT", "reboot");
                startActivity(localIntent);
            }
        });

        data = localData.get_data(getContext());
        p = localData.get_phone(getContext());
        // With no saved data the labels keep their layout defaults; here the phone is shown raw,
        // unlike update_adapter_data.
        if(data!=null){
            phone.setText(p);
            ctrl_id.setText(data.getDev_id());
            ctrl_pw.setText(data.getDev_pw());
            dev_num.setText(data.getDev_num());
            server_ip.setText(data.getSer_ip());
            reg_time.setText(data.getT_reg());

        }

        //修改登录密码
        LinearLayout modify_login_pw = view.findViewById(R.id.me_modify_login_pw);
        modify_login_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both password actions are gated by the same MainActivity.get_power check on the
                // stored phone.
                if( MainActivity.get_power(p,getContext()))
                    modify_login_pw();
            }
        });

        //修改控制密码
        LinearLayout modify_control_pw = view.findViewById(R.id.me_modify_control_pw);
        modify_control_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( MainActivity.get_power(p,getContext()))
                    modify_control_pw();
            }
        });

        // 获得体验账户权限
        iv_power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cnt++;
                // The hundredth tap resets the counter and sets the shared MainActivity.power
                // flag, e.g. taps 1 to 99 do nothing.
                if(cnt==100){
                    cnt = 0;
                    MainActivity.alert_dlg("示例科技","你已获得体验账号修改的权限",getContext());
                    MainActivity.power = true;
                }

            }
        });
        return view;
    }

    //修改登录密码
    void modify_login_pw(){
        // Nothing is opened until account data has been loaded.
        if( data == null){
            return ;
        }
        Intent intent = new Intent(getContext(),ModifyLoginPwActivity.class);
        intent.putExtra("phone",p);
        startActivity(intent);
    }

    //修改控制登录密码
    void modify_control_pw(){
        if( data == null){
            return ;
        }
        Intent intent = new Intent(getContext(),ModifyControlPwActivity.class);
        intent.putExtra("phone",p);
        intent.putExtra("id",data.getDev_id());
        intent.putExtra("pw",data.getDev_pw());
        // The new control password comes back through onActivityResult below; request code 1 is
        // not checked there.
        startActivityForResult(intent,1);
    }

    @Override
    public void onActivityResult(int requestcode,int resultcode,Intent data){
        // The parameter shadows the field, so this.data refers to the cached account. Any non-null
        // result intent is taken as carrying the new control password, which is saved and shown.
        if(data!=null){
            String new_pw = data.getStringExtra("pw");
            this.data.setDev_pw(new_pw);
            localData.save_data(this.data,getContext());
            ctrl_pw.setText(new_pw);
        }
    }


    //刷新当前页面数据
    public void update_adapter_data(){
        data = localData.get_data(getContext());
        if(data!=null){
            // This one fixed number is displayed as the trial-account label instead of its digits.
            if( p.equals("16816816816") ) {
                phone.setText("体验账号");
            }
            else {
                phone.setText(p);
            }
            ctrl_id.setText(data.getDev_id());
            ctrl_pw.setText(data.getDev_pw());
            dev_num.setText(data.getDev_num());
            server_ip.setText(data.getSer_ip());
            reg_time.setText(data.getT_reg());
        }
    }

}
