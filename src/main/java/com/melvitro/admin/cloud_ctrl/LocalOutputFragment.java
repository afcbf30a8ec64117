/*
 * Lists the outputs of one locally stored device, the entry at pos, as rows with on and off
 * buttons, and turns button presses into ten-byte frames passed to the hosting LocalCtrlHome's
 * publish method. add_relay_num builds the rows from the stored names and output count,
 * update_name and update_dot_control relabel them, and update_status switches them from status
 * bytes, playing open or close sounds when a row's state flips. Swipe-to-refresh asks the host for
 * output status, and update_status ends the refresh spinner. The host must be a LocalCtrlHome, and
 * pos is read while the view is built, so it must hold the wanted index by then.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LocalOutputFragment extends Fragment {

    private RecyclerView m_recycler_view;
    public OutputListAdapte m_adapter;
    private SoundPool sound_open, sound_close;
    private int sound_id_open, sound_id_close;

    private LoadDialog load;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public String dev_name;
    /**
     * Index of the device in the stored list; read by add_relay_num and update_name.
     */
    public int pos;

    public List<LocalWebBean> l_data_bean;
    public final String TITLE = "title";
    private String m_title = "title";

    private LocalData l_data = new LocalData();

    public LocalOutputFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_output, container, false);

        m_recycler_view = (RecyclerView) view.findViewById(R.id.ctrl_output_device_list);
        registerForContextMenu(m_recycler_view);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        m_adapter = new OutputListAdapte(getContext());

        // Two dividers are added: this one from R.drawable.divider, given 56 dp converted by
        // dp2px, and the plain vertical divider after setAdapter.
        CustomDecoration decoration = new CustomDecoration(getActivity(),
                DividerItemDecoration.VERTICAL, R.drawable.divider,
                DeviceListFragment.dp2px(56, getContext()));
        m_recycler_view.addItemDecoration(decoration);

        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        m_adapter.setOnItemClickListener(new OutputListAdapte.OnItemClickListener() {
            @Override
            public void onDelayClick(int position) {

            }

            @Override
            public void onClick(int position) {

            }

            @Override
            public void onOnClick(int position) {
                // Casts the host directly, so a host of any other class throws ClassCastException.
                LocalCtrlHome activity = ((LocalCtrlHome) getActivity());
                byte[] open_relay = new byte[] {(byte)0x48,(byte)0x3a,(byte)0x01,(byte)0x70,(byte)0x01,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x45,(byte)0x44};
                // Byte 4 carries the row index plus one, e.g. row 0 sends 1; every other byte of
                // the frame is fixed.
                open_relay[4] = (byte)(position+1);

                activity.publish(open_relay);
            }

            @Override
            public void onOffClick(int position) {
                LocalCtrlHome activity = ((LocalCtrlHome) getActivity());
                byte[] close_relay = new byte[] {(byte)0x48,(byte)0x3a,(byte)0x01,(byte)0x70,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x45,(byte)0x44};
                close_relay[4] = (byte)(position+1);
                // In 点触 mode with the row currently off, byte 5 becomes 0x01, the value the on
                // button sends, so this press sends the same frame as the on button; otherwise
                // byte 5 stays 0x00.
                if (m_adapter.get_btn2_name(position).equals("点触") == true && m_adapter.get_status(position) == false) {
                    close_relay[5] = (byte)0x01;
                }

                activity.publish(close_relay);
            }

            @Override
            public void onLongClick(int position) {

            }


        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ctrl_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Only requests status; the spinner stays on until update_status runs.
                LocalCtrlHome activity = ((LocalCtrlHome) getActivity());
                activity.get_output_status();
            }
        });

        load = new LoadDialog(getContext(),"正在提交数据...");

        l_data_bean = l_data.get_local_data(getContext());
        add_relay_num();

        // Two pools, each allowing up to 16 streams and holding one sound; both are released in
        // onDestroyView and rebuilt here when the view is recreated.
        AudioAttributes audioAttributes_open = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        sound_open = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes_open)
                .build();

        AudioAttributes audioAttributes_close = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        sound_close = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes_close)
                .build();

        sound_id_open = sound_open.load(getContext(), R.raw.relay_open, 1);
        sound_id_close = sound_close.load(getContext(), R.raw.relay_close, 1);

        // Both samples are played at zero left and right volume, so nothing is heard.
        sound_open.play(sound_id_open, 0, 0, 1, 0, 1);
        sound_close.play(sound_id_close, 0, 0, 1, 0, 1);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sound_open.release();
        sound_close.release();
    }

    /**
     * False until the first update_status finishes, so the first status applied only sets the rows
     * and plays no sound.
     */
    private boolean first = false;
    public void update_status(byte[] status, boolean enable_sound) {
        mSwipeRefreshLayout.setRefreshing(false);

        // Skips the last byte, where handle_data puts its trailing flag, and stops at the row
        // count. Only 0x01 and 0x00 change a row; any other value, such as the 0x02 filler from
        // handle_data, leaves that row as it was.
        for (int j = 0;j < status.length-1 && j < m_adapter.get_size();j++) {
            if (status[j] == (byte)0x01) {
                // A sound plays only on a real change, e.g. a row shown off that now reads 0x01
                // plays the open sound.
                if (first == true && enable_sound == true && m_adapter.get_status(j) == false) {
                    play_sound_open();
                }
                m_adapter.modify_status(j,true);
            } else if (status[j] == (byte)0x00) {
                if (first == true && enable_sound == true && m_adapter.get_status(j) == true) {
                    play_sound_close();
                }
                m_adapter.modify_status(j,false);
            }
        }

        first = true;

        m_adapter.update_view();
    }

    public void add_relay_num() {

        m_adapter.clear();

        l_data_bean = l_data.get_local_data(getContext());

        // Row count is the stored output count capped by the number of stored names, e.g. 8
        // outputs with 6 names gives 6 rows, which keeps getY()[i] in range.
        int out_num = Math.min(l_data_bean.get(pos).getOutput(), l_data_bean.get(pos).getY().length);

        for(int i=0; i<out_num; i++) {
            OutputListBean tmp = new OutputListBean();

            tmp.setName(l_data_bean.get(pos).getY()[i]);

            tmp.setStatusIcon(R.mipmap.b2k);
            tmp.setOnIcon(R.mipmap.unband);
            tmp.setOffIcon(R.mipmap.unbanding);

            // The 点触 setting picks the second button's label; it is read once per row but is the
            // same for all rows.
            SharedPreferences setting_share = PreferenceManager.getDefaultSharedPreferences(getContext());
            Boolean relay_dot_control = setting_share.getBoolean("relay_dot_control",false);
            if (relay_dot_control == true) {
                tmp.setBtn2_name("点触");
            } else {
                tmp.setBtn2_name("关");
            }

            m_adapter.add_data(tmp);
        }

        m_adapter.notifyDataSetChanged();
    }

    public void update_name() {
        l_data_bean = l_data.get_local_data(getContext());

        int out_num = Math.min(l_data_bean.get(pos).getOutput(), l_data_bean.get(pos).getY().length);
        // Capped again by the current row count, so names added since the rows were built create
        // no rows.
        out_num = Math.min(out_num, m_adapter.get_size());

        for(int i=0; i<out_num; i++) {
            m_adapter.modify_name(l_data_bean.get(pos).getY()[i],i);
        }
        m_adapter.notifyDataSetChanged();
    }

    private void play_sound_open() {
        sound_open.play(sound_id_open, 1, 1, 1, 0, 1);
    }

    private void play_sound_close() {
        sound_close.play(sound_id_close, 1, 1, 1, 0, 1);
    }

    public void update_dot_control() {
        SharedPreferences setting_share = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean relay_dot_control = setting_share.getBoolean("relay_dot_control",false);
        // Relabels existing rows only; the row count does not change.
        for(int i=0;i<m_adapter.get_size();i++) {
            if (relay_dot_control == true) {
                m_adapter.modify_btn2_name(i,"点触");
            } else {
                m_adapter.modify_btn2_name(i,"关");
            }
        }
        m_adapter.notifyDataSetChanged();

    }

}
