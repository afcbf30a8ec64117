/*
 * Shows the input channels of the saved LAN device at index pos as a list, each named from that
 * device's x labels. Pull-to-refresh asks the host LocalCtrlHome activity to publish a fixed query
 * frame. The reply is passed to update_status, which turns each status byte into a row icon and
 * stops the refresh spinner. pos must be set before the view is created, because onCreateView
 * calls add_relay_num, which reads it.
 */
package com.melvitro.admin.cloud_ctrl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LocalInputFragment extends Fragment {

    private RecyclerView m_recycler_view;
    public InputListAdapte m_adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LocalData l_data = new LocalData();
    public List<LocalWebBean> l_data_bean;
    public int pos;

    public final String TITLE = "title";
    private String m_title = "title";

    private LoadDialog load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input, container, false);

        m_recycler_view = (RecyclerView)view.findViewById(R.id.ctrl_input_device_list);
        //注册上下文
        registerForContextMenu(m_recycler_view);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        m_adapter = new InputListAdapte(getContext());
        // The divider inset is 56dp converted to pixels for the current screen density.
        CustomDecoration customDecoration = new CustomDecoration(getActivity(), DividerItemDecoration.VERTICAL, R.drawable.divider, DeviceListFragment.dp2px(56, getContext()));
        m_recycler_view.addItemDecoration(customDecoration);
        m_recycler_view.setAdapter(m_adapter);
        //设置分割线
        m_recycler_view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.ctrl_input_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This cast assumes the fragment is hosted by LocalCtrlHome. Any other activity
                // throws ClassCastException here.
                LocalCtrlHome activity = (LocalCtrlHome) getActivity();
                byte input[] = {0x48,0x3a,0x01,0x52,0,0,0,0,0,0,0,0,0,0x45,0x44};
                // Byte 12 stays 0 until this line fills it with relayData.get_check() of the
                // frame. The frame is then sent.
                input[12] = (byte)activity.relayData.get_check(input);
                activity.publish(input);
            }
        });

        load = new LoadDialog(getContext(), "正在提交数据...");

        l_data_bean = l_data.get_local_data(getContext());
        add_relay_num();
        return view;
    }

    public void update_status(byte[] status)
    {
        // Stops the spinner before applying the reply, so it stops even if no status byte matches.
        mSwipeRefreshLayout.setRefreshing(false);
        // The last byte is skipped. Byte i drives row i: 1 sets b2k, 0 sets b2j, and any other
        // value leaves the icon unchanged. For {1,0,5,x}, row 0 gets b2k, row 1 gets b2j, and row
        // 2 keeps its icon.
        for(int i = 0; i < status.length-1; i++) {
            if(status[i] == 1) {
                m_adapter.modify_status(i, R.mipmap.b2k);
            } else if(status[i] == 0) {
                m_adapter.modify_status(i, R.mipmap.b2j );
            }
        }
        m_adapter.update_view();
    }

    /**
     * Rebuilds the rows from the saved device. Throws if no saved device exists at pos or if the
     * input count exceeds the x labels.
     */
    public void add_relay_num()
    {
        // Clearing first avoids duplicate rows when this is called again after the labels or input
        // count change.
        m_adapter.clear();
        l_data_bean = l_data.get_local_data(getContext());

        int num = l_data_bean.get(pos).getInput();
        for(int i = 0; i < num; i++) {
            InputListBean inputListBean = new InputListBean();
            inputListBean.setName(l_data_bean.get(pos).getX()[i]);
            // New rows start with b2k, the same icon a status byte of 1 gives.
            inputListBean.setStatusIcon(R.mipmap.b2k);
            m_adapter.add_data(inputListBean);
        }
        m_adapter.notifyDataSetChanged();
    }
    /**
     * Renames existing rows only, without adding or removing any, so the saved input count must
     * not exceed the number of rows already shown.
     */
    public void update_name()
    {
        l_data_bean = l_data.get_local_data(getContext());

        int num = l_data_bean.get(pos).getInput();
        for(int i = 0; i < num; i++) {
            m_adapter.modify_name(l_data_bean.get(pos).getX()[i], i);
        }
        m_adapter.notifyDataSetChanged();
    }
}
