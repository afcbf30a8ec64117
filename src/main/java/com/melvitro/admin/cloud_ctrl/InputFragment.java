/*
 * Shows a device's inputs as a list. On creation it loads the stored device list, takes entry pos
 * and builds one row per input from that entry's JSON pdata. Pulling to refresh asks the host
 * activity, which must be a CtrlHome, for input states and starts a 3-second timer. When states
 * arrive, update_status cancels the timer and sets each row's icon; if they don't, the timer ends
 * the refresh and shows a failure alert.
 */
package com.melvitro.admin.cloud_ctrl;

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

public class InputFragment extends Fragment
{
    private RecyclerView m_recycler_view;
    public InputListAdapte m_adapter ;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadDialog load;
    public WebBean l_data_bean;
    private String m_title = "title";
    public final String TITLE = "title";
    /**
     * Index into the stored device list. It must be set before onCreateView runs, because
     * onCreateView reads entry pos.
     */
    public int pos;
    private LocalData l_data = new LocalData();
    /**
     * Input count from the last add_relay_num call, stored as a byte. When it is zero, a refresh
     * ends at once and sends no request.
     */
    public byte intput_num = 0;

    Handler handler_timer = new Handler();

    /**
     * Timeout path: it runs 3000 ms after a refresh unless update_status removes it first. The
     * alert is skipped while the activity's illegal_device flag is set.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            CtrlHome ctrlHome = (CtrlHome)getActivity();
            if(!ctrlHome.illegal_device) MainActivity.alert_dlg("系统信息","请求失败，设备可能不在线，请检查设备是否联网",getContext());
            load.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_input, container, false);
        m_recycler_view = (RecyclerView)v.findViewById(R.id.ctrl_input_device_list);
        registerForContextMenu(m_recycler_view);

        m_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));


        m_adapter = new InputListAdapte(getContext());
        CustomDecoration customDecoration = new CustomDecoration(getActivity(),DividerItemDecoration.VERTICAL, R.drawable.divider, DeviceListFragment.dp2px(56,getContext()));

        m_recycler_view.addItemDecoration(customDecoration);

        m_recycler_view.setAdapter(m_adapter);

        m_recycler_view.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));

        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.ctrl_input_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if(intput_num == 0)
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                CtrlHome ctrlHome = (CtrlHome)getActivity();
                ctrlHome.get_input_status();

                // Closes the dialog that is showing before replacing it, so only one stays on
                // screen. load is already set here because onCreateView creates it before any
                // refresh can fire.
                load.dismiss();
                load = new LoadDialog(getContext(),"正在请求输入状态...");
                load.show();

                handler_timer.postDelayed(runnable,3000);
            }
        });

        load = new LoadDialog(getContext(),"正在提交数据...");
        l_data_bean = l_data.get_data(getContext());
        // Builds the rows from the saved pdata of device pos; for example,
        // {"input":2,"x1":"A","x2":"B"} gives two rows, A and B.
        add_relay_num(l_data_bean.getData().get(pos).getPdata());

        return v;
    }

    public void update_status(byte status[])
    {
        // Cancelling the timer first stops the failure alert from firing after a reply has already
        // arrived.
        handler_timer.removeCallbacks(runnable);
        mSwipeRefreshLayout.setRefreshing(false);
        load.dismiss();

        // The final byte of status is left out of the loop. A value of 1 or 0 picks an icon, and
        // any other value leaves that row as it was.
        for(int i=0 ;i<status.length-1; i++)
        {
            if(status[i] == 1) m_adapter.modify_status(i, R.mipmap.b2k);
            else if(status[i] == 0) m_adapter.modify_status(i, R.mipmap.b2j);
        }
        m_adapter.update_view();
    }


    /**
     * Reads the input count from "input" and the names from keys "x1" to "xN", appending one row
     * per input with the b2k icon. It appends without clearing the list. If a key is missing, the
     * JSONException is printed and any rows already added stay.
     */
    public void add_relay_num(String pdata)
    {
        try {
            JSONObject seri_data = new JSONObject(pdata);
            int relay = seri_data.getInt("input");
            intput_num = (byte)relay;
            for(int i=1; i<=relay; i++)
            {
                InputListBean inputListBean = new InputListBean();
                inputListBean.setName(seri_data.getString("x"+i));
                inputListBean.setStatusIcon(R.mipmap.b2k);
                m_adapter.add_data(inputListBean);
            }
            m_adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames rows 0 to N-1 from keys "x1" to "xN". At least N rows must exist, or the adapter's
     * list lookup throws an exception that is not a JSONException.
     */
    public void update_name(String pdata)
    {
        try {
            JSONObject seri_data = new JSONObject(pdata);
            int relay = seri_data.getInt("input");
            for(int i=1; i<=relay; i++)
            {
                m_adapter.modify_name(seri_data.getString("x"+i),i-1);
            }
            m_adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void remove_handler_callback()
    {
        if(handler_timer != null) handler_timer.removeCallbacks(runnable);
    }
}
