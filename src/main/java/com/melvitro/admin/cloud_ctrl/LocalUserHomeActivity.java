/*
 * Shows the devices kept in local storage as a list, and lets the user open, add, modify, delete
 * or inspect each one. onCreate stores "local" as the login marker, builds the toolbar and list
 * through toolbar_init (which loads g_data and fills the adapter), then jump_ctrl_home may open a
 * saved device at once. Row positions index both g_data and the adapter, so each change must be
 * applied to both at the same index. A long press records the row in pos, and the context menu
 * actions then act on that row. Results coming back with codes 99 or 98 reload the list.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

public class LocalUserHomeActivity extends AppCompatActivity {
    private RecyclerView m_recycler_view;
    private Toolbar toolbar;
    /**
     * Entries loaded through LocalData. Position i here is the same device as row i in the
     * adapter.
     */
    private List<LocalWebBean> g_data;

    private LocalData localData = new LocalData();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Menu mMenu;
    private LoadDialog load;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * The row last reported by onLongClick, read by the context menu actions. It stays 0 until a
     * long press sets it.
     */
    private int pos;
    public LocalDeviceListAdapte m_adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_user_home);
        m_recycler_view = findViewById(R.id.local_user_home_device_list);
        registerForContextMenu(m_recycler_view);

        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        editor = preferences.edit();
        editor.putString("login_phone", "local");

        // commit writes synchronously, so the marker is saved before anything else reads it.
        // menu_quit resets it to an empty string.
        editor.commit(); //网络标识

        toolbar_init();
        // Must run after toolbar_init, because it indexes g_data, which is first filled by
        // update_device_list inside toolbar_init.
        jump_ctrl_home();
    }

    public void toolbar_init(){
        toolbar = (Toolbar) findViewById(R.id.local_user_home_toolbar);
        toolbar.setTitle("设备列表");
        setSupportActionBar(toolbar);

        // Status bar styling is applied only on API 23 and up. The later setStatusBarColor call,
        // rgb(240,240,240), replaces the white set just before it.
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
        m_recycler_view.setLayoutManager(new LinearLayoutManager(this));
        m_adapter = new LocalDeviceListAdapte(this);

        // The divider inset is 56 dp converted to pixels for this screen's density.
        int dp2px = DeviceListFragment.dp2px(56, this);
        CustomDecoration customDecoration=new CustomDecoration(this,DividerItemDecoration.VERTICAL,R.drawable.divider,dp2px);
        m_recycler_view.addItemDecoration(customDecoration);

        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        m_adapter.setOnItemClickListener(new LocalDeviceListAdapte.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                local_ctrl_home_activity(position);
            }
            @Override
            public void onHeadClick(int position) {
                display_device_info(position);
            }
            @Override
            public void onLongClick(int position) {
                // A long press only records the row, and the registered context menu then uses it.
                pos = position;
            }

            @Override
            public void onMoveClick(int position) {

            }
        });

        //下拉刷新
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.local_user_home_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only stops the spinner and shows a toast. The list is not reloaded here.
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(LocalUserHomeActivity.this, "refresh", Toast.LENGTH_LONG).show();
            }
        });
        //加载对话框
        load = new LoadDialog(this, "正在提交数据...");
        // Fills g_data and the adapter now, so jump_ctrl_home can index them when onCreate calls
        // it next.
        update_device_list();
    }
    private void update_device_list(){
        // The adapter is cleared first so a rebuild does not duplicate rows. Each stored entry
        // then adds exactly one row in the same order, which keeps index i aligned with g_data.
        m_adapter.clear();
        g_data = localData.get_local_data(this);
        for(int i = 0; i< g_data.size(); i++){
            LocalDeviceListBean localDeviceListBean = new LocalDeviceListBean();
            localDeviceListBean.setIcon(R.mipmap.auo);
            localDeviceListBean.setName(g_data.get(i).getName());
            localDeviceListBean.setIp(g_data.get(i).getIp());
            m_adapter.add_data(localDeviceListBean);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called before inflating; it only changes a flag on the menu object.
        setOverflowIconVisible(menu);
        getMenuInflater().inflate(R.menu.local_device_list_menu, menu);
        this.mMenu = menu;
        return true;
    }
    //右上角菜单显示图标
    private void setOverflowIconVisible(Menu menu){
        if(menu==null)
            return;
        // Only when the menu's runtime class is MenuBuilder is its non-public
        // setOptionalIconsVisible(true) called through reflection. Any failure is swallowed and
        // the icons simply stay hidden.
        if(menu.getClass().getSimpleName().equals("MenuBuilder")){
            try{
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            }catch(Exception e){
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_search_add:
                search_activity();
                break;
            case R.id.menu_guide:
                software_activity();
                break;
            // Quit clears the login marker, then restarts the launcher activity with CLEAR_TOP and
            // a "REBOOT" extra.
            case R.id.menu_quit:
                editor.putString("login_phone", "");
                editor.commit(); //网络标识
                //重新启动应用入口界面
                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mStartActivity.putExtra("REBOOT", "reboot");
                startActivity(mStartActivity);
                break;
            case R.id.menu_add:
                device_add_activity();
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }
    //添加设备
    private void device_add_activity(){
        Intent intent = new Intent(this, LocalModifyAddDeviceInfoActivity.class);
        intent.putExtra("action","add");
        // Request code 1. onActivityResult ignores the request code and branches only on
        // resultCode.
        startActivityForResult(intent,1);
    }
    //修改设备
    public void device_modify_activity(int pos){
        Intent intent = new Intent(this, LocalModifyAddDeviceInfoActivity.class);
        intent.putExtra("action","modify");
        intent.putExtra("pos",pos);
        startActivityForResult(intent,1);
    }

    private void user_guide_activity(String phone, String pw){
        Intent intent = new Intent(this, UserGuideActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("pw", pw);
        startActivity(intent);
    }

    private void software_activity(){
        Intent intent = new Intent(this, UserGuideActivity.class);
        startActivity( intent);
    }

    private  void search_activity(){
        Intent intent = new Intent(this, LocalSearchActivity.class);
        startActivityForResult(intent,99);
    }

    /**
     * A single-button dialog; both callbacks only dismiss it.
     */
    private void alert_dlg(String title,String msg,int gravity){
        final CommonDialog dialog = new CommonDialog(this);
        dialog.create();
        dialog.setMessage(msg, gravity)
                .setTitle(title)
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
                }).show();
    }

    void jump_ctrl_home(){
        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // This local pos hides the field. The default -1 means no device was saved; for example, a
        // stored 2 opens the third entry.
        int pos =  preferences.getInt("login_local_relay_pos", -1);
        if(pos >= 0){
            local_ctrl_home_activity(pos);
        }
    }

    private void local_ctrl_home_activity(int pos){
        // Only type 1, labelled a relay control board in display_device_info, opens the control
        // screen. Any other type shows the info dialog instead.
        if(g_data.get(pos).getType() != 1){
            display_device_info(pos);
            return;
        }
        Intent intent = new Intent(this, LocalCtrlHome.class);
        intent.putExtra("name", g_data.get(pos).getName());
        intent.putExtra("pos", pos);
        startActivity( intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result codes rebuild the list from storage; 99 also notifies the adapter
        // explicitly.
        if(resultCode == 99){ //搜索到设备后，更新设备列表。
            update_device_list();
            m_adapter.notifyDataSetChanged();
        }
        else if(resultCode == 98){

            update_device_list();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Item ids 1, 2 and 3 are the values matched in onContextItemSelected.
        menu.add(0, 1, 0, "修改");
        menu.add(0, 2, 0, "删除");
        menu.add(0, 3, 0, "属性");

    }

    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 1:

                Toast.makeText(this, "修改"+pos, Toast.LENGTH_LONG).show();
                device_modify_activity(pos);
                return true;

            case 2:
                Toast.makeText(this, "删除"+pos, Toast.LENGTH_LONG).show();
                // The entry is removed from g_data and the adapter at the same index so they stay
                // aligned, and the shortened list is saved. The stored auto-open position is then
                // removed, so jump_ctrl_home opens nothing on the next start.
                g_data.remove(pos);
                m_adapter.remove_data(pos);
                localData.save_local_data(g_data, this);
                //更新用户登录数据，删除属于自己的变量
                preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                editor = preferences.edit();
                editor.remove("login_local_relay_pos");
                editor.commit();
                return true;

            case 3:
                Toast.makeText(this, "属性"+pos, Toast.LENGTH_LONG).show();
                display_device_info(pos);
                return true;
        }

        return super.onContextItemSelected(item);

    }


    public void display_device_info(int pos){
        // g_data is reloaded from storage before reading, so the dialog shows saved values. This
        // also replaces the list that the other actions index.
        g_data = localData.get_local_data(this);
        String s_type = "";
        int type = g_data.get(pos).getType();
        // Types other than 0, 1 and 2 leave the label empty; for example, type 2 gets the
        // serial-server label.
        if(type == 0) s_type = "其他";
        if(type == 1) s_type = "继电器控制板";
        if(type ==2 ) s_type = "串口服务器";
        // Fields are separated by CRLF and shown left-aligned in the dialog.
        alert_dlg("设备信息","名称:"+g_data.get(pos).getName()+"\r\nmac:"+g_data.get(pos).getMac()+
                "\r\n型号:"+g_data.get(pos).getModel()+"\r\n类型:"+s_type+"\r\n版本:"+g_data.get(pos).getVersion(), Gravity.LEFT);
    }

}
