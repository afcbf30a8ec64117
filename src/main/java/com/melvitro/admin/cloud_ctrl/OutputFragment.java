/*
 * Shows the relay outputs of the device at index pos in the locally stored device list, sends
 * switch commands for them and tracks a delayed-off countdown for each output. add_relay_num
 * builds one row per output from the device JSON. The button callbacks build 10-byte commands and
 * pass them to CtrlHome.publish, and update_status later writes the device's reported states back
 * into the rows. Delay deadlines live in the stored bean's Delay_count_time array: the click
 * handlers write and save them, and the one-second timer r reads them. A pull to refresh asks
 * CtrlHome for the output status and starts a 3-second timeout, which update_status cancels when a
 * reply arrives.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class OutputFragment extends Fragment{
    private RecyclerView m_recycler_view;
    public OutputListAdapte m_adapter;
    public final String TITLE="title";
    private String m_title="title";
    private LocalData l_data=new LocalData();
    public WebBean l_data_bean;
    /**
     * Index into l_data_bean.getData() of the device shown here. onCreateView and every delay
     * lookup use it, so it must be a valid index before the view is created.
     */
    public int pos=10;
    private boolean first=false;
    private byte[] status_buf=new byte[1024];
    /**
     * Output count read from the "output" field in add_relay_num; the timer r walks this many
     * rows.
     */
    public byte output_num=0;
    public int relay_status_timer[]=new int [32];
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadDialog load;
    public String dev_name;
    private SoundPool sound_open;
    private SoundPool sound_close;
    private int sound_id_open;
    private int sound_id_close;
    public Handler timer_1s=new Handler();
    /**
     * Once posted on timer_1s, this reposts itself every 1000 ms. For each output it clears the
     * shown countdown. If a deadline is stored, it shows the whole seconds left, or, once the
     * deadline has passed, zeroes it and flags a status request. Example: a deadline 4500 ms ahead
     * shows 4.
     */
    public Runnable r=new Runnable() {
        @Override
        public void run() {
            long t=System.currentTimeMillis();
            byte get_output=0;
            for(int i=0;i<output_num;i++){
                m_adapter.set_delay_count_down(0,i);
                if(l_data_bean.getData().get(pos).getDelay_count_time()[i]>0){
                    if(l_data_bean.getData().get(pos).getDelay_count_time()[i]>=t){
                        m_adapter.set_delay_count_down((int)(l_data_bean.getData().get(pos).getDelay_count_time()[i]-t)/1000,i);
                    }else{//倒计时结束
                        l_data_bean.getData().get(pos).getDelay_count_time()[i]=0;
                        m_adapter.set_delay_count_down(0,i);
                        get_output=1;
                    }
                }
            }
            // One status request per tick, however many countdowns ended in that tick.
            if(get_output==1){
                CtrlHome ctrl=(CtrlHome) getActivity();
                ctrl.get_output_status();
            }
            m_adapter.notifyDataSetChanged();
            timer_1s.postDelayed(this,1000);
        }
    };
    Handler handler_timer = new Handler();
    /**
     * Timeout for a status request, posted 3000 ms after a refresh. update_status and
     * remove_handler_callback remove it, so it runs only when no reply arrived in time. The alert
     * is skipped when CtrlHome has illegal_device set.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            // handler自带方法实现定时器
            mSwipeRefreshLayout.setRefreshing(false);//下拉刷新控制，进度条关闭
            CtrlHome ctrl=(CtrlHome) getActivity();
            if(!ctrl.illegal_device)
                MainActivity.alert_dlg("系统信息","请求失败，设备可能不在线，请检查设备是否联网",OutputFragment.this.getContext());
            load.dismiss();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 直接返回view
        View view = inflater.inflate(R.layout.fragment_output, container, false);
        m_recycler_view=(RecyclerView)view.findViewById(R.id.ctrl_output_device_list);
        registerForContextMenu(m_recycler_view);       //注册上下文菜单
        m_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // 给recyclerView设置适配器
        m_adapter=new OutputListAdapte(getContext());
        // Two decorations are added: this one draws R.drawable.divider with a 56 dp inset, and a
        // default vertical divider is added after the adapter.
        CustomDecoration itemDecoration = new CustomDecoration(getActivity(), DividerItemDecoration.VERTICAL, R.drawable.divider, DeviceListFragment.dp2px(56,getContext()));
        m_recycler_view.addItemDecoration(itemDecoration);
        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        m_adapter.setOnItemClickListener(new OutputListAdapte.OnItemClickListener(){
            @Override
            public void onClick(int position) {

            }
            @Override
            public void onLongClick(int position) {
            }
            @Override
            public void onOnClick(int position) {
                CtrlHome ctrl=(CtrlHome) getActivity();
                // Command layout is 'H' ':' 1 'p', then the output number (position + 1), state 1,
                // the delay in seconds as a big-endian 16-bit value, then 'E' 'D'. Example: row 2
                // with a 300 s delay gives output 3 and delay bytes 1 and 44. Only the low 16 bits
                // of the delay are sent.
                byte buf[]={'H',':',1,'p',1,1,0,0,'E','D'};//指令构造
                buf[4]=(byte)(position+1);//输出
                int t=m_adapter.get_delay_time(position);
                buf[6]=(byte)((t>>8)&0x00ff);
                buf[7]=(byte)((t)&0x00ff);
                ctrl.publish(buf);
                if(t>0){//延时
                    // The stored deadline adds one second to the delay, so t = 5 gives now + 6000
                    // ms. It is saved to local data, which onCreateView reloads, and r clears it
                    // once it passes.
                    l_data_bean.getData().get(pos).getDelay_count_time()[position]=System.currentTimeMillis()+(t+1)*1000;
                    l_data.save_data(l_data_bean,OutputFragment.this.getContext());//保存。
                }
            }
            @Override
            public void onOffClick(int position) {
                CtrlHome ctrl=(CtrlHome) getActivity();
                byte status=0;
                // In dot mode the off button toggles: it sends 1 when the row shows open and 0
                // when it shows closed. In normal mode it always sends 0. Example: dot mode with
                // the row open sends state 1.
                if(m_adapter.get_btn2_name(position).equals("点触")){//点动模式
                    if(!m_adapter.get_status(position))
                        status=1;
                }
                byte buf[]={'H',':',1,'p',1,0,0,0,'E','D'};//指令构造
                buf[4]=(byte)(position+1);//输出
                buf[5]=status;
                ctrl.publish(buf);
                // A manual off cancels any pending delayed off for this output, so r stops
                // counting it down.
                if(l_data_bean.getData().get(pos).getDelay_count_time()[position]!=0) {//取消延时
                    l_data_bean.getData().get(pos).getDelay_count_time()[position] = 0;
                    l_data.save_data(l_data_bean,OutputFragment.this.getContext());//保存。
                }
            }
            @Override
            public void onDelayClick(int position){
                Toast.makeText(getContext(),"delay"+position,Toast.LENGTH_SHORT).show();
                add_dlg(position);
            }
        });
        //-------------------下拉刷新控制---------------//
        // 获得SwipeRefreshLayout对象
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ctrl_swipe_refresh);
        // 给刷新事件注册监听器
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //------------------获取输出状态-----------

                CtrlHome ctrl=(CtrlHome) getActivity();
                ctrl.get_output_status();
                // The old dialog is dismissed before it is replaced, so it is not left showing.
                load.dismiss();
                load=new LoadDialog(getContext(),"正在请求输出状态...");
                load.show();
                handler_timer.postDelayed(runnable, 3000);
            }
        });
        //初始化
        load=new LoadDialog(getContext(),"正在提交数据...");//创建一个载入对话框

        // Must follow the creation of m_adapter, since add_relay_num fills it with the rows of
        // device pos.
        l_data_bean=l_data.get_data(getContext());
        add_relay_num(l_data_bean.getData().get(pos).getPdata());
        //手机开关音
        AudioAttributes attributes_open=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        sound_open=new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(attributes_open).build();
        AudioAttributes attributes_close=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        sound_close=new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(attributes_close).build();
// load方法参数：上下文对象、音频文件id、优先级
        sound_id_open=sound_open.load(getContext(), R.raw.relay_open,1);
        sound_id_close=sound_close.load(getContext(),R.raw.relay_close,1);
        //静音播放一次
        sound_open.play(sound_id_open,0,0,1,0,1);
        sound_close.play(sound_id_close,0,0,1,0,1);
        return view;
    }
    /**
     * Each status byte maps to a row: 1 is closed, 0 is open, and any other value leaves the row
     * unchanged. The last byte is not treated as an output. Indices must stay within the adapter
     * size. Sounds play only when enable_sound is true and after the first call, so the initial
     * load is silent.
     */
    public void update_status(byte buf[], boolean enable_sound){//更新输出状态
        // A reply ends the refresh animation, closes the dialog and cancels the 3-second timeout,
        // so the failure alert does not appear.
        mSwipeRefreshLayout.setRefreshing(false);//下拉刷新控制，关闭刷新动画。
        load.dismiss();
        handler_timer.removeCallbacks(runnable);
        for(int i=0;i<buf.length-1;i++){
            if(buf[i]==1){
                if(first&&enable_sound&&(!m_adapter.get_status(i))){//状态由断开变为闭合时播放提示音
                    play_sound_open();
                }
                m_adapter.modify_status(i,true);
            }else if(buf[i]==0){
                if(first&&enable_sound&&(m_adapter.get_status(i))){//状态由闭合变为断开时播放提示音
                    play_sound_close();
                }
                m_adapter.modify_status(i,false);
            }
        }
        first=true;
        m_adapter.update_view();
    }
    /**
     * Rebuilds the list from pdata such as {"output":2,"y1":..,"y2":..}. It adds one row per
     * output, named from y1..yN, with its delay taken from the stored delay array, which must hold
     * at least that many entries. The button label comes from the relay_dot_control preference,
     * and every row starts open. On a JSON error the exception is only printed, and the rows added
     * so far remain.
     */
    public void add_relay_num(String pdata){//添加继电器数量
        m_adapter.clear();//清空列表
        try {
            JSONObject jsonObject=new JSONObject(pdata);
            int t=jsonObject.getInt("output");
            output_num=(byte)t;
            int []buf=l_data_bean.getData().get(pos).getDelay_time();
            for(int i=1;i<=t;i++){//添加输出
                OutputListBean output_list=new OutputListBean();
                output_list.setName(jsonObject.getString("y"+i));//输出名称
                output_list.setDelay_time(buf[i-1]);
                SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean btn2_dot=SP.getBoolean("relay_dot_control",false);//继电器是点动还是关控制
                if(btn2_dot){
                    output_list.setBtn2_name("点触");
                }else{
                    output_list.setBtn2_name("关");
                }
                output_list.setStatus(false);
                m_adapter.add_data(output_list);
            }
            m_adapter.notifyDataSetChanged();//通知数据更改
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Renames rows 0..output-1 from y1..yN without rebuilding them; the count must not exceed the
     * existing rows.
     */
    public void update_name(String pdata){//更新输出名称
        try {
            JSONObject jsonObject=new JSONObject(pdata);
            int t=jsonObject.getInt("output");
            for(int i=1;i<=t;i++){
                m_adapter.modify_name(jsonObject.getString("y"+i),i-1);
            }
            m_adapter.notifyDataSetChanged();//通知数据更改
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Applies the relay_dot_control preference to the second-button label of every existing row;
     * the adapter hides the on button when the label is 点触.
     */
    public void update_dot_control(){//更新点动设置。
        SharedPreferences SP=PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean btn2_dot=SP.getBoolean("relay_dot_control",false);//继电器是点动还是关控制
        for(int i=0;i<m_adapter.get_size();i++){
            if(btn2_dot){
                m_adapter.modify_btn2_name(i,"点触");
            }else{
                m_adapter.modify_btn2_name(i,"关");
            }
        }
        m_adapter.notifyDataSetChanged();//通知数据更改
    }
    private void play_sound_open(){
        sound_open.play(sound_id_open,1,1,1,0,1);
    }
    private void play_sound_close(){
        sound_close.play(sound_id_close,1,1,1,0,1);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sound_open.release();
        sound_close.release();
    }
    /**
     * Cancels the pending status timeout so its alert cannot show.
     */
    public void remove_handler_callback(){
        if(handler_timer!=null)
            handler_timer.removeCallbacks(runnable);
    }
    /**
     * Asks for a delayed-off time in seconds for the row, and an empty entry stores 0. The value
     * is saved in the stored delay array and copied to the row, and onOnClick sends it with the
     * next on command.
     */
    private void add_dlg(final int position){
        final EditDialog dialog=new EditDialog(getContext());
        dialog.create();
        dialog.setMessage("",Gravity.CENTER).setTitle("延时断开（单位秒）").setEdit1("","","").setSingle(true).setOnClickBottomListener(new EditDialog.OnClickBottomListener(){
            @Override
            public void onPositiveClick() {
                dialog.dismiss();//关闭对话框
                String time=dialog.getEdit1();
                if(time.equals(""))
                    time="0";
                l_data_bean.getData().get(pos).getDelay_time()[position]=Integer.parseInt(time);
                l_data.save_data(l_data_bean,OutputFragment.this.getContext());//保存。
                m_adapter.set_delay_time(l_data_bean.getData().get(pos).getDelay_time()[position],position);
                m_adapter.notifyDataSetChanged();//通知数据更改
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();//关闭对话框
            }
        }).show();//显示
    }
}
