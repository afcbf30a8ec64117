/*
 * Shows the timers of one stored device as a list, lets the user toggle or edit each timer, and
 * talks to the device through the hosting CtrlHome's publish method. Timer data is read from
 * LocalData into g_data, and each list refresh rebuilds the rows from it. Every request to the
 * device dismisses the current dialog, shows a new one and arms a 3-second timeout on
 * handler_timer. update_list_view and save_timer_success cancel that timeout; if it fires, it
 * shows tips. dev_pos must be set before onCreateView, because every lookup indexes the device
 * list with it.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerFragment extends Fragment {
    /**
     * Reloaded from LocalData at creation and on every list rebuild; checkbox toggles write into
     * it and save_timer_data encodes from it.
     */
    public  WebBean g_data;
    public int dev_pos;
    private RecyclerView m_recycler_view;
    public TimerListAdapte m_adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Number of device outputs, read from the device's JSON pdata; it sets how many action codes
     * are shown and encoded per timer, and stays 0 if parsing fails on first load.
     */
    private int output;
    /**
     * One progress dialog at a time: each request dismisses the old one before creating and
     * showing a new one.
     */
    private LoadDialog load;

    /**
     * Set just before the timeout is armed, so the timeout dialog matches the request that was
     * sent.
     */
    private String tips;
    public final String TITLE = "title";
    private String m_title = "title";
    LocalData localData = new LocalData();
    /**
     * Set by row taps and toggles, cleared once a save frame has been published.
     */
    public boolean is_changed = false;

    Handler handler_timer = new Handler();
    // Fires when the device has not answered in time
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            CtrlHome ctrlHome = (CtrlHome) getActivity();
            // When the activity flags the device as illegal, the error dialog is skipped, but the
            // spinner and progress dialog are still cleared.
            if(ctrlHome.illegal_device == true){

            } else {
                MainActivity.alert_dlg("系统信息",tips,getContext());
            }
            load.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        m_recycler_view = view.findViewById(R.id.timer_list);
        registerForContextMenu(m_recycler_view);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_adapter = new TimerListAdapte(getActivity());

        CustomDecoration customDecoration = new CustomDecoration(getActivity(),DividerItemDecoration.VERTICAL,R.drawable.divider,DeviceListFragment.dp2px(56,getActivity()));
        m_recycler_view.addItemDecoration(customDecoration);
        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));

        m_adapter.setOnItemClickListener(new TimerListAdapte.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                is_changed = true;
                timer_setting_activity(position);
            }

            @Override
            public void onCheckClick(int position, byte status) {
                // Writes the new enable flag into the stored data and persists it at once; the
                // device sees it only after save_timer_data.
                g_data.getData().get(dev_pos).getTimer().get(position).setEnable(status);
                localData.save_data(g_data,getContext());
                is_changed = true;
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.timer_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sends the request first, then swaps the dialog and arms the timeout; a reply
                // that reaches update_list_view cancels it.
                get_timer_data();
                load.dismiss();
                load = new LoadDialog(getContext(),"正在请求定时器数据...");
                load.show();
                tips = "请求失败，设备可能不在线，请检查设备是否联网";
                handler_timer.postDelayed(runnable,3000);
            }
        });

        g_data = localData.get_data(getContext());
        try {
            // With outputs 4 in pdata, output becomes 4 and each row shows four action cells.
            JSONObject data = new JSONObject(g_data.getData().get(dev_pos).getPdata());
            output = data.getInt("output");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must exist before update_list_view, which dismisses it unconditionally.
        load = new LoadDialog(getContext(),"正在提交数据...");
        update_list_view();
        return view;
    }

    private void timer_setting_activity(int timer_pos){
        Intent intent = new Intent(getContext(), TimerSettingActivity.class);
        intent.putExtra("devpos",dev_pos);
        intent.putExtra("timerpos",timer_pos);
        // Results come to Fragment.onActivityResult; on_activity_result has a different name, so
        // it runs only when called directly.
        startActivityForResult(intent,99);
    }

    public void on_activity_result(int requestCode,int resultCode,Intent data){
        // Only result code 78 reloads the list; any other code leaves it as shown.
        if(resultCode == 78){
            update_list_view();
        }
    }

    /**
     * Also serves as the success path for a refresh: it stops the spinner, cancels the timeout,
     * dismisses the dialog and rebuilds every row from LocalData.
     */
    public void update_list_view(){
        mSwipeRefreshLayout.setRefreshing(false);
        handler_timer.removeCallbacks(runnable);
        load.dismiss();
        m_adapter.clear();
        g_data = localData.get_data(getContext());
        for (int i=0;i<g_data.getData().get(dev_pos).getTimer().size();i++){
            TimerListBean timerListBean = new TimerListBean();
            timerListBean.setEnable(g_data.getData().get(dev_pos).getTimer().get(i).getEnable());
            byte[] action_data = new byte[output];
            // Copies only the first output action bytes, so a row shows one cell per output.
            System.arraycopy(g_data.getData().get(dev_pos).getTimer().get(i).getAction(),0,action_data,0,output);
            timerListBean.setAction(action_data);
            timerListBean.setLoop(TimerSettingActivity.get_loop_string(g_data.getData().get(dev_pos).getTimer().get(i).getLoop()));
            // getTime is in minutes: 485 becomes 485/60 = 8 and 485%60 = 5, shown as "8:05".
            timerListBean.setTime(String.format("%d:%02d",g_data.getData().get(dev_pos).getTimer().get(i).getTime()/60,g_data.getData().get(dev_pos).getTimer().get(i).getTime()%60));
            m_adapter.add_data(timerListBean);
        }
        m_adapter.notifyDataSetChanged();
    }

    //发送保存定时器数据

    public void save_timer_data(){
        int j,k,t;
        byte data[] = new byte[1024];
        byte tmp;
        // Refuses to send when two enabled timers share a time; disabled timers are not compared.
        if(is_time_equal()){
            MainActivity.warning_dlg("系统提示","定时器的时间不能一样",getContext());
            return;
        }

        // Frame: four fixed header bytes, a timer count, 14 bytes per timer, then a checksum and
        // two trailer bytes. The 14 bytes are enable, a 4-byte time, a loop byte and 8 action
        // bytes. For 3 timers, j reaches 5 + 42 = 47 and the frame is 50 bytes long.
        j = 0;
        data[j++] = 'H';//s
        data[j++] = ':';
        data[j++] = 0x01;
        data[j++] = (byte)0x82;//S
        data[j++] = (byte)g_data.getData().get(dev_pos).getTimer().size();//NUM
        for (k=0;k<g_data.getData().get(dev_pos).getTimer().size();k++){
            data[j++] = g_data.getData().get(dev_pos).getTimer().get(k).getEnable();//enable
            // Minutes become seconds, big-endian: 485 gives 29100, sent as 00 00 71 AC.
            t = g_data.getData().get(dev_pos).getTimer().get(k).getTime()*60;
            data[j++] = (byte)((t>>24)&0xff);
            data[j++] = (byte)((t>>16)&0xff);
            data[j++] = (byte)((t>>8)&0xff);
            data[j++] = (byte)(t&0xff);//time
            tmp = 0;
            // Bit t holds the low bit of day flag t; flags {1,0,1,0,0,0,0} give 0x05.
            for (t=0;t<7;t++){
                tmp |= ((g_data.getData().get(dev_pos).getTimer().get(k).getLoop()[t]&0x01)<<t);
            }
            data[j++] = tmp;//loop
            // Packs four 2-bit codes per byte, with output t in byte j + t/4 at bit (t%4)*2; code
            // 1 for output 5 sets 0x04 in byte j+1. The OR relies on the buffer starting at zero.
            for (t=0;t<output;t++){
                data[t/4+j] |= (byte)((g_data.getData().get(dev_pos).getTimer().get(k).getAction()[t]&0x03)<<((t%4)*2));//action
            }
            // Always skips 8 action bytes, room for 32 outputs, whatever output is.
            j+=8;
        }
        tmp = 0;
        // Sums every byte so far, header included; byte addition wraps modulo 256.
        for (k=0;k<j;k++){
            tmp+=data[k];
        }
        data[j++] = (byte)(tmp&0xff);
        data[j++] = 'E';
        data[j++] = 'D';

        byte pub_data[] = new byte[j];
        System.arraycopy(data,0,pub_data,0,j);
        CtrlHome ctrlHome = (CtrlHome) getActivity();
        ctrlHome.publish(pub_data);
        // Cleared as soon as the frame is sent, before any reply arrives.
        is_changed = false;
        load.dismiss();
        load = new LoadDialog(getContext(),"正在保存定时器数据...");
        load.show();
        tips = "保存失败，设备可能不在线，请检查设备是否联网";
        handler_timer.postDelayed(runnable,3000);
    }

    /**
     * Sends a fixed 15-byte frame with byte 3 set to 0x81 and byte 12 set to the wrapped sum of
     * bytes 0 to 11. It does not arm a timeout itself; onRefresh does that.
     */
    public void get_timer_data(){
        final byte d[] = {0x48, 0x3A, 0x01, 0x53, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x45, 0x44};
        int k;
        byte tmp;

        d[3] = (byte) 0x81;
        tmp = 0;
        for (k = 0; k < 12; k++) {
            tmp += d[k];
        }
        d[12] = (byte)(tmp&0xff);
        CtrlHome ctrlHome = (CtrlHome) getActivity();
        ctrlHome.publish(d);
    }

    /**
     * Called when the device confirms a save; cancels the pending timeout before showing the
     * success dialog.
     */
    public void save_timer_success(){
        handler_timer.removeCallbacks(runnable);
        load.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);
        MainActivity.alert_dlg("系统信息","定时器数据保存成功",getContext());
    }

    /**
     * Compares each enabled timer with every later enabled timer, returning at the first pair with
     * equal minutes.
     */
    private boolean is_time_equal(){
        int j,k;
        for (j=0;j<g_data.getData().get(dev_pos).getTimer().size();j++){
            if(g_data.getData().get(dev_pos).getTimer().get(j).getEnable() == 1){
                for(k=j+1;k<g_data.getData().get(dev_pos).getTimer().size();k++){
                    if(g_data.getData().get(dev_pos).getTimer().get(k).getEnable() == 1){
                        if (g_data.getData().get(dev_pos).getTimer().get(j).getTime() == g_data.getData().get(dev_pos).getTimer().get(k).getTime()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lets the host cancel a pending timeout, so the runnable does not fire after the fragment's
     * views are gone.
     */
    public void remove_handler_callback(){
        if(handler_timer != null){
            handler_timer.removeCallbacks(runnable);
        }
    }
}
