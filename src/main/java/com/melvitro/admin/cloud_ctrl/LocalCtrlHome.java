/*
 * Controls one locally stored device over a TCP link, with an outputs page and an inputs page in a
 * ViewPager driven by a two-button bottom menu. LocalTcp reports back through mHandler. Message 2
 * (connected) saves the device index and sends a fixed request. Message 1 (data) is parsed by
 * relayData, and the result either fills both fragments and asks for output states or is routed to
 * one fragment by its last byte. Options-menu actions build frames whose byte 12 comes from
 * relayData.get_check, and menu items 1 and 2 follow the current page and the relay_hide_all
 * preference.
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LocalCtrlHome extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private Toolbar toolbar;
    private String dev_name;
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter;
    /**
     * Index 0 holds the LocalOutputFragment and index 1 the LocalInputFragment. The handler, the
     * options menu and onActivityResult all cast by these positions.
     */
    private List<Fragment> menu_item = new ArrayList<>();
    /**
     * Kept in the same order as the pages (output, then input), so page positions index it
     * directly.
     */
    private List<BottomMenu> m_bottom_item = new ArrayList<>();
    private byte which_view=1;
    private Menu mMenu;

    private LoadDialog load;
    LocalTcp localTcp;
    public List<LocalWebBean> l_data_bean;
    /**
     * Index of this device in the locally stored list, taken from the intent's "pos" extra.
     */
    private int pos;
    Handler mHandler;
    /**
     * Read from the relay_sound preference and passed to the output fragment with each status
     * update.
     */
    public boolean sound;

    LocalRelayData relayData = new LocalRelayData();
    private LocalData l_data = new LocalData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored (after a rotation): the pages must be the ones in
        // menu_item, which init_data creates and gives pos.
        super.onCreate(null);
        setContentView(R.layout.activity_local_ctrl_home);

        // The intent must carry a "name" extra; if it is missing, the toString call throws.
        dev_name = getIntent().getStringExtra("name").toString();
        pos = getIntent().getIntExtra("pos",0);

        toolbar = (Toolbar)findViewById(R.id.local_ctrl_home_toolbar);
        toolbar.setTitle(dev_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // 修改状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255,255,255));
            View decor = this.getWindow().getDecorView();

            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240,240,240));

            window.setNavigationBarColor(Color.rgb(240,240,240));
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the TCP link right after finishing rather than leaving it until
                // onDestroy.
                finish();
                disconnect();
            }
        });


        init_view();
        // init_data must run before setAdapter, because it creates the adapter and both pages.
        init_data();

        viewPager.setAdapter(adapter);

        init_event();

        l_data_bean = l_data.get_local_data(LocalCtrlHome.this);

        load = new LoadDialog(LocalCtrlHome.this,"正在连接服务器...");

        // Created before LocalTcp starts, so every message the TCP thread sends has a handler to
        // go to.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==1)
                {
                    load.dismiss();
                    byte relay_status[];
                    byte data[] = (byte[]) msg.obj;
                    // Picks the expected row count. If the frame has more than 3 bytes and byte 3
                    // equals 0x41, the input list size is used; otherwise the output list size is.
                    int num = data.length > 3 && data[3] == 0x41 ? ((LocalInputFragment)menu_item.get(1)).m_adapter.get_size() : ((LocalOutputFragment)menu_item.get(0)).m_adapter.get_size();
                    relay_status = relayData.handle_data(data, num,LocalCtrlHome.this,pos);

                    if(relay_status != null)
                    {
                        // A last byte of 0 marks the data as output states, and any other value
                        // sends it to the inputs page.
                        if(relay_status[relay_status.length-1] == 0)
                        {
                            ((LocalOutputFragment)menu_item.get(0)).update_status(relay_status,sound);
                        }
                        else
                        {
                            ((LocalInputFragment)menu_item.get(1)).update_status(relay_status);
                        }
                    }
                    else
                    {
                        ((LocalOutputFragment)menu_item.get(0)).add_relay_num();
                        ((LocalInputFragment)menu_item.get(1)).add_relay_num();
                        get_output_status();
                    }
                }
                else if(msg.what == 2)
                {
                    // The device index is saved as soon as the link reports message 2.
                    save_relay_login();

                    load.dismiss();
                    load.setMessage("正在请求控制板数据...");
                    load.show();

                    // Fixed frame, sent as it is, with no check byte computed.
                    byte buf[] = {0x48, 0x3a, (byte) 0xaa, 0x55, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x45, 0x44};
                    publish(buf);
                }
            }
        };

        // The stored address must have the form host:port. A missing port throws
        // NoSuchElementException, and a non-numeric one throws NumberFormatException.
        StringTokenizer token = new StringTokenizer(l_data_bean.get(pos).getIp(),":");
        String ip = token.nextToken();
        int port = Integer.parseInt(token.nextToken());
        localTcp = new LocalTcp(ip,port,LocalCtrlHome.this,mHandler);
        localTcp.start();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocalCtrlHome.this);
        // Defaults to true when the preference has never been set.
        sound = preferences.getBoolean("relay_sound",true);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        disconnect();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Destroyed any other way (rotation, the system), the TCP link is closed here too.
        disconnect();
        super.onDestroy();
    }

    public void init_event()
    {
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Buttons are added output first so their list positions match the page indices; the output
     * button starts fully visible.
     */
    private void init_view()
    {
        viewPager = (ViewPager)findViewById(R.id.local_ctrl_home_viewpage);

        BottomMenu output = (BottomMenu)findViewById(R.id.local_botton_menu_output);
        m_bottom_item.add(output);
        BottomMenu input = (BottomMenu)findViewById(R.id.local_botton_menu_input);
        m_bottom_item.add(input);

        output.setOnClickListener(this);
        input.setOnClickListener(this);

        /*默认alpha*/
        output.set_icon_alpha(1.0f);
    }

    private void init_data()
    {
        LocalOutputFragment output = new LocalOutputFragment();
        output.dev_name = dev_name;
        output.pos = pos;
        menu_item.add(output);

        LocalInputFragment input = new LocalInputFragment();
        input.pos = pos;
        menu_item.add(input);

        // getItem returns the stored instances, so the pager shows the same fragment objects that
        // the handler casts and updates.
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()){
            @Override
            public Fragment getItem(int position)
            {
                return menu_item.get(position);
            }

            @Override
            public int getCount()
            {
                return menu_item.size();
            }
        };
    }

    /**
     * Sets every bottom button to alpha 0 so the caller can then highlight just one.
     */
    private void reset_others_item()
    {
        for(int i = 0; i < m_bottom_item.size(); i++)
        {
            m_bottom_item.get(i).set_icon_alpha(0.0f);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // While a swipe is between page position and the next, the two buttons cross-fade. For
        // example, an offset of 0.25 on page 0 gives output 0.75 and input 0.25. A check of 0
        // skips the case with no page to the right.
        if(positionOffset > 0)
        {
            BottomMenu left = m_bottom_item.get(position);
            BottomMenu right = m_bottom_item.get(position+1);

            left.set_icon_alpha(1 - positionOffset);
            right.set_icon_alpha(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        switch_menu(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onClick(View v)
    {
        // All buttons are dimmed first, then only the clicked one is set back to full alpha.
        reset_others_item();
        switch (v.getId())
        {
            case R.id.local_botton_menu_output:
                m_bottom_item.get(0).set_icon_alpha(1.0f);
                viewPager.setCurrentItem(0, false);
                switch_menu(0);
                break;
            case R.id.local_botton_menu_input:
                m_bottom_item.get(1).set_icon_alpha(1.0f);
                viewPager.setCurrentItem(1, true);
                switch_menu(1);
                break;
            default:
                break;
        }
    }

    public void disconnect()
    {
        localTcp.close();
    }

    public void publish(byte d[])
    {
        localTcp.tcp_send(d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Must run before inflation so the overflow menu shows item icons.
        setOverflowIconVisible(menu);
        getMenuInflater().inflate(R.menu.local_ctrl_menu,menu);
        mMenu = menu;
        // mMenu is assigned just above because relay_hide_all reads it.
        relay_hide_all();


        MenuItem on_item = menu.findItem(R.id.menu_ctrl_all_on);
        SpannableString s_on = new SpannableString(on_item.getTitle());
        s_on.setSpan(new ForegroundColorSpan(Color.rgb(0,127,0)),0,s_on.length(),0);
        // AbsoluteSizeSpan(32) with no dip flag sets the title size to 32 pixels.
        s_on.setSpan(new AbsoluteSizeSpan(32),0,s_on.length(),0);
        on_item.setTitle(s_on);

        MenuItem off_item = menu.findItem(R.id.menu_ctrl_all_off);
        SpannableString s_off = new SpannableString(off_item.getTitle());
        s_off.setSpan(new ForegroundColorSpan(Color.RED),0,s_off.length(),0);
        s_off.setSpan(new AbsoluteSizeSpan(32),0,s_off.length(),0);
        off_item.setTitle(s_off);

        return true;
    }

    private void setOverflowIconVisible(Menu menu)
    {
        // Matches the menu class by simple name and calls its setOptionalIconsVisible(true)
        // through reflection. Any failure is swallowed, so icons just stay hidden.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder"))
        {
            try
            {
                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);

                method.setAccessible(true);
                method.invoke(menu, true);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_ctrl_all_on:

                // The bytes from index 4 onward are replaced by get_relay_data's result for the
                // current output count. Then index 12 is set from get_check over the whole frame.
                byte all_on[] = {0x48,0x3a,(byte)0x01,0x57,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,0,0x45,0x44};

                byte tail_temp_on[] = relayData.get_relay_data(((LocalOutputFragment)menu_item.get(0)).m_adapter.get_size(),1);
                for(int i=0; i<tail_temp_on.length; i++)
                {
                    all_on[i+4] = tail_temp_on[i];
                }
                int sum = relayData.get_check(all_on);
                // The (byte) cast keeps the low 8 bits; for example, a sum of 0x1A3 is stored as
                // 0xA3.
                all_on[12] = (byte)sum;

                publish(all_on);
                break;
            case R.id.menu_ctrl_all_off:
                byte all_off[] = {0x48,0x3a,(byte)0x01,0x57,0,0,0,0,0,0,0,0,0,0x45,0x44};

                // Same frame as the all-on case, but get_relay_data is asked for state 0.
                byte tail_temp_off[] = relayData.get_relay_data(((LocalOutputFragment)menu_item.get(0)).m_adapter.get_size(),0);
                for(int i=0; i<tail_temp_off.length; i++)
                {
                    all_off[i+4] = tail_temp_off[i];
                }
                int sum_off = relayData.get_check(all_off);
                all_off[12] = (byte)sum_off;

                publish(all_off);
                break;
            case R.id.menu_modify_name:
                seting_output_input_activity();
                break;

            case R.id.menu_relay_setting:
                relay_setting_activity();
                break;
        }
        // Every case falls through to the superclass, which also handles items not listed here.
        return super.onOptionsItemSelected(item);
    }

    public void get_output_status()
    {
        // Payload bytes stay zero, and only index 12 is filled with the get_check result.
        byte output_status_buf[] = {0x48,0x3a,0x01,0x53,0,0,0,0,0,0,0,0,0,0x45,0x44};

        int sum = relayData.get_check(output_status_buf);
        output_status_buf[12] = (byte)sum;
        publish(output_status_buf);
    }

    void save_relay_login()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocalCtrlHome.this);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putInt("login_local_relay_pos",pos);
        // commit writes the preference synchronously before the request is sent.
        edit.commit();
    }

    /**
     * Only ever hides items 1 and 2, and only when relay_hide_all is true. It never shows them, so
     * callers set the visibility first and then apply this.
     */
    private void relay_hide_all()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocalCtrlHome.this);

        boolean isHide = preferences.getBoolean("relay_hide_all",false);

        if(isHide)
        {
            mMenu.getItem(1).setVisible(!isHide);

            mMenu.getItem(2).setVisible(!isHide);
        }
    }

    /**
     * Shows items 1 and 2 on the outputs page and hides them elsewhere, then re-applies the hide
     * preference. mMenu must already be set by onCreateOptionsMenu.
     */
    private void switch_menu(int pos)
    {
        if(pos == 0)
        {
            mMenu.getItem(1).setVisible(true);

            mMenu.getItem(2).setVisible(true);
        }
        else
        {
            mMenu.getItem(1).setVisible(false);

            mMenu.getItem(2).setVisible(false);
        }
        relay_hide_all();
    }

    private void seting_output_input_activity()
    {
        Intent ctrl = new Intent(LocalCtrlHome.this, LocalSettingOutputInputNameActivity.class);
        ctrl.putExtra("pos",pos);
        overridePendingTransition(0,0);
        // Request code 100; onActivityResult does not check it and acts only on the result code.
        startActivityForResult(ctrl,100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result 88 reloads the sound and hide preferences and refreshes the output fragment's dot
        // control. Any other result, a cancel included, reloads the names in both fragments.
        if(resultCode == 88)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocalCtrlHome.this);
            sound = preferences.getBoolean("relay_sound",true);
            // Items 1 and 2 show only on the outputs page, as in switch_menu.
            boolean isHide = preferences.getBoolean("relay_hide_all",false);

            mMenu.getItem(1).setVisible(!isHide && viewPager.getCurrentItem() == 0);
            mMenu.getItem(2).setVisible(!isHide && viewPager.getCurrentItem() == 0);

            ((LocalOutputFragment)menu_item.get(0)).update_dot_control();
        }
        else
        {
            ((LocalOutputFragment)menu_item.get(0)).update_name();
            ((LocalInputFragment)menu_item.get(1)).update_name();
        }
    }

    private void relay_setting_activity()
    {
        Intent setting = new Intent(LocalCtrlHome.this, RelaySettingActivity.class);
        setting.putExtra("pos",pos);
        overridePendingTransition(0,0);
        // Request code 99, with the device index passed as the "pos" extra so the settings screen
        // works on this same device.
        startActivityForResult(setting,99);
    }
}
