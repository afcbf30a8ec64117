/*
 * The activity runs the home screen after login. It holds a two-page ViewPager whose pages are the
 * device list and the "me" page, with two BottomMenu tabs, the toolbar title and options-menu
 * group 0 kept in step with the page on show. onCreate reads phone, pw and server_ip from the
 * launching intent, and toolbar_init does the rest of the setup in a fixed order; it may then move
 * straight on to CtrlHome using a saved relay position. Both lists are shared by index: 0 is the
 * device list page and its tab, 1 is the "me" page and its tab.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UserHomeActivity extends AppCompatActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{
    private String phone;
    private String pw;
    private String server_ip;
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter;
    /**
     * Entry i is the fragment for page i; instantiateItem swaps in whichever instance the pager
     * actually attaches.
     */
    private List<Fragment> menu_item = new ArrayList<>();
    /**
     * The order matches the pages, so onPageScrolled can fade the tabs at position and position +
     * 1.
     */
    private List<BottomMenu> m_bottom_item = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * Set only in onCreateOptionsMenu; onClick and onPageSelected call setGroupVisible on it, so
     * they rely on the menu already being created.
     */
    private Menu mMenu;
    private LoadDialog load;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_user_home);

        // phone is later compared with equals in toolbar_init, so the launching intent must supply
        // it.
        phone = getIntent ().getStringExtra ("phone");
        pw = getIntent ().getStringExtra ("pw");
        server_ip = getIntent().getStringExtra("server_ip");
        toolbar_init();

    }
    public void toolbar_init(){
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("设备列表");
        setSupportActionBar (toolbar);

        // The light status bar flag exists from API 23 (M), so the bar styling runs only there.
        // Within the block the later calls win: the status bar ends up rgb(240,240,240), not
        // white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow ();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb (255,255,255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb (240,240,240));
            window.setNavigationBarColor(Color.rgb (240,240,240));

        }
        // Order matters: init_view finds the ViewPager and init_data builds the adapter, so both
        // must run before setAdapter, and the page listener is added afterwards.
        init_view();
        init_data();
        viewPager.setAdapter (adapter);
        init_event();
        load = new LoadDialog(this,"正在提交数据...");

        // For any phone other than this literal, jump_ctrl_home runs and may open CtrlHome at
        // once.
        if(!phone.equals ("16816816816")) {
            jump_ctrl_home();
        }
    }
    public void init_event(){
        viewPager.addOnPageChangeListener (this);
    }
    private void init_view() {
        viewPager = findViewById(R.id.home_viewpage);
        BottomMenu b1 = findViewById (R.id.botton_menu_device_list);
        m_bottom_item.add (b1);
        BottomMenu b2 = findViewById (R.id.botton_menu_me);
        m_bottom_item.add (b2);

        b1.setOnClickListener (this);
        b2.setOnClickListener (this);

        // Only the first tab starts fully opaque, because page 0 is shown first.
        b1.set_icon_alpha (1.0f);
    }

    private void init_data() {
        DeviceListFragment f1 =  new DeviceListFragment();
        menu_item.add (f1);
        // server_ip is handed over through a field before the fragment is attached.
        f1.server_ip = server_ip;
        Fragment f2 = new MeListFragment();
        menu_item.add (f2);
        // The adapter hands back the same fragment instances held in menu_item. Later casts by
        // index depend on that, so a fragment the system restored (after a rotation) takes the
        // place of the new one; it stays, so that results meant for it still reach it.
        adapter = new FragmentPagerAdapter (getSupportFragmentManager ()) {
            @Override
            public Fragment getItem(int position) {
                return menu_item.get (position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment f = (Fragment) super.instantiateItem (container, position);
                // A restored fragment is not the one set up in init_data, so it gets server_ip
                // again here.
                if (f instanceof DeviceListFragment) ((DeviceListFragment) f).server_ip = server_ip;
                menu_item.set (position, f);
                return f;
            }

            @Override
            public int getCount() {
                return menu_item.size ();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Every tab is dimmed to 0 first; then the case below brings only the chosen one back to
        // 1.0.
        reset_others_item ();


        switch (v.getId ()){
            case R.id.botton_menu_device_list:
                m_bottom_item.get(0).set_icon_alpha (1.0f);
                // Page 0 is shown without animation and page 1 with a smooth scroll. In both cases
                // onPageSelected also fires and repeats the title and menu settings.
                viewPager.setCurrentItem(0,false);
                toolbar.setTitle("设备列表");
                mMenu.setGroupVisible(0,true);
                break;
            case R.id.botton_menu_me:
                m_bottom_item.get(1).set_icon_alpha (1.0f);
                viewPager.setCurrentItem(1, true);
                toolbar.setTitle("我");
                // The cast of index 1 to MeListFragment relies on the order set in init_data; the
                // page's data is refreshed each time its tab is tapped.
                mMenu.setGroupVisible(0,false);
                ((MeListFragment)menu_item.get (1)).update_adapter_data();
                break;
        }
    }

    private void reset_others_item(){

        for(int i = 0;i<m_bottom_item.size ();i++){
            m_bottom_item.get (i).set_icon_alpha (0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // positionOffset is above 0 only while the pager sits between page position and position +
        // 1, so both indices exist. For example, an offset of 0.25 gives the left tab 0.75 and the
        // right tab 0.25.
        if(positionOffset>0) {
            BottomMenu left = m_bottom_item.get (position);
            BottomMenu right = m_bottom_item.get (position + 1);

            left.set_icon_alpha (1 - positionOffset);
            right.set_icon_alpha (positionOffset);

        }

    }

    @Override
    public void onPageSelected(int position) {
        // This mirrors onClick, so a swipe leaves the same title, menu group and refresh as a tab
        // tap.
        if(position==0) {
            toolbar.setTitle("设备列表");
            mMenu.setGroupVisible(0,true);
        }
        if(position==1) {
            toolbar.setTitle("我");
            mMenu.setGroupVisible(0,false);
            ((MeListFragment)menu_item.get (1)).update_adapter_data();
        }


    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This runs before inflation. It changes only a MenuBuilder, through reflection, and any
        // exception is swallowed, so on other menu types the icons simply stay at their default.
        setOverflowIconVisible (menu);
        getMenuInflater().inflate (R.menu.device_list_menu, menu);
        mMenu = menu;
        return true;
    }
    private void setOverflowIconVisible(Menu menu) {
        if (menu == null || !menu.getClass().getSimpleName().equals ("MenuBuilder"))
            return;
        try {
            // The method is looked up by name and made accessible before it is invoked with true.
            Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);

            method.setAccessible (true);
            method.invoke(menu,true);

        }catch (Exception e){

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_add:
                // The add screen opens only when MainActivity.get_power returns true for this
                // phone; otherwise the tap does nothing here.
                boolean power = MainActivity.get_power( phone, this);
                if(power == true){
                    device_add_activity();
                }

                break;
            case R.id.menu_guide:
                software_activity ();
                break;
        }
        // The result of super is returned for every item, so handled items also go through the
        // default handling.
        return super.onOptionsItemSelected (item);
    }

    private void device_add_activity(){
        Intent intent = new Intent (this,ModifyAddDeviceInfoActivity.class);
        intent.putExtra("action","add");
        // Add and modify both use request code 1; onActivityResult goes by resultCode only.
        startActivityForResult(intent,1);

    }

    public void device_modify_activity(int pos){
        Intent intent = new Intent (this,ModifyAddDeviceInfoActivity.class);
        intent.putExtra("action","modify");
        // pos tells the edit screen which stored device entry to change.
        intent.putExtra("pos",pos);
        startActivityForResult(intent,1);

    }
    //用户指南界面
    private void user_guide_activity(String phone,String pw){
        // This opens the guide with the credentials as extras, whereas software_activity below
        // opens the same screen with none.
        Intent intent = new Intent (this, UserGuideActivity.class);
        intent.putExtra ("phone",phone);
        intent.putExtra ("pw",pw);
        startActivity (intent);
    }
    /**
     * This is reached from the menu_guide item.
     */
    private void software_activity(){
        Intent intent = new Intent (this, UserGuideActivity.class);
        startActivity (intent);
    }
    private void alert_dlg(String title,String msg,int gravity){

        CommonDialog dialog = new CommonDialog(UserHomeActivity.this);
        dialog.create ();
        // The dialog has a single button and both callbacks just dismiss it, so any button closes
        // it.
        dialog.setMessage(msg,gravity)
                .setTitle(title)
                .setSingle(true)
                .setOnClickBottomListener (new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss ();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss ();
                    }
                }).show ();
    }

    void jump_ctrl_home(){
        //读取配置信息
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit ();
        // -1 means no position was saved; any value of 0 or more opens CtrlHome for that entry.
        int pos = preferences.getInt ("login_relay_pos",-1);
        if(pos>=0){
            ctrl_home_activity (pos);
        }
    }
    private void ctrl_home_activity(int pos){
        LocalData localData = new LocalData();
        // pos must be a valid index into the locally stored device list, which is read fresh on
        // each call.
        WebBean wb = localData.get_data (this);
        Intent intent = new Intent(this, CtrlHome.class);
        // The name, id, pw and pdata of the stored entry, plus pos and server_ip, are passed on
        // unchanged.
        intent.putExtra("name",wb.getData ().get (pos).getName ());
        intent.putExtra("id", wb.getData().get (pos).getId ());
        intent.putExtra("pw", wb.getData().get (pos).getPw ());
        intent.putExtra("pdata", wb.getData().get (pos).getPdata ());
        intent.putExtra("pos", pos);
        intent.putExtra ("server_ip",server_ip);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 99 and 98 both refresh the device list fragment at index 0; other codes,
        // including cancel, leave it as it is.
        if(resultCode == 99){
            ((DeviceListFragment)menu_item.get (0)).update_adapter_data ();
        }else if(resultCode == 98){
            ((DeviceListFragment)menu_item.get (0)).update_adapter_data ();
        }
    }

}
