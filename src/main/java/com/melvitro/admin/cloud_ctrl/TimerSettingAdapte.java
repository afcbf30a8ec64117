/*
 * Lists one row per output, each with a name and three radio buttons for that output's action, and
 * uses the rows' TimerSettingListBean objects as the live edit state. The host fills it with clear
 * and add_data, calls notifyDataSetChanged itself, and reads the choices back with get_size and
 * get_action. Radio clicks write straight into the bean, so the host sees them without any
 * callback.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class TimerSettingAdapte extends RecyclerView.Adapter<TimerSettingAdapte.MyViewHolder>
{
    private ArrayList<TimerSettingListBean> data=new ArrayList<>();
    private Context m_ctx;
    private OnItemClickListener mOnItemClickListener;
    public TimerSettingAdapte(Context context)
    {
        this.m_ctx=context;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View view= LayoutInflater.from(m_ctx).inflate(R.layout.adapte_timer_setting_list,viewGroup,false);
        MyViewHolder holder=new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull  MyViewHolder holder, int i) {
        holder.name.setText(data.get(i).getName());
        // Action codes map to buttons as 1 to radio1, 0 to radio2 and any other value to radio3.
        // Only radio3 writes 3 back, so a stored 2, for example, shows as radio3 and stays 2 until
        // radio3 is tapped.
        if(data.get(i).getAction()==0)
            holder.radio2.setChecked(true);
        else if(data.get(i).getAction()==1)
            holder.radio1.setChecked(true);
        else
            holder.radio3.setChecked(true);
        // The listeners capture the position i given at bind time, so each click updates data
        // entry i as it was bound.
        holder.radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.get(i).setAction((byte)1);
            }
        });
        holder.radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.get(i).setAction((byte)0);
            }
        });
        holder.radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.get(i).setAction((byte)3);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.mOnItemClickListener=onItemClickListener;
    }
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        public RadioButton radio1,radio2,radio3;
        public TextView name;
        public MyViewHolder(View itemView)
        {
            super(itemView);
            radio1=itemView.findViewById(R.id.timer_setting_radio_btn1);
            radio2=itemView.findViewById(R.id.timer_setting_radio_btn2);
            radio3=itemView.findViewById(R.id.timer_setting_radio_btn3);
            name=itemView.findViewById(R.id.timer_setting_output_name);
        }
    }
    public interface OnItemClickListener
    {
        void onClick(int position);
        void onBtnClick(int position);
    }
    /**
     * Drops all rows and refreshes; empty below does the same.
     */
    public void clear()
    {
        data.clear();
        notifyDataSetChanged();
    }
    /**
     * Does not notify, so callers add rows in a batch and refresh once, as
     * TimerSettingActivity.update_view does.
     */
    public void add_data(TimerSettingListBean item)
    {
        data.add(item);
    }
    /**
     * Returns the action last set for row pos, including radio clicks not yet saved.
     */
    public byte get_action(int pos)
    {
        return data.get(pos).getAction();
    }
    public void modify_name(String name,int pos)
    {
        data.get(pos).setName(name);
    }
    public void update_view()
    {
        notifyDataSetChanged();
    }

    public int get_size()
    {
        return data.size();
    }
    public void remove_data(int pos)
    {
        data.remove(pos);
        notifyDataSetChanged();
    }
    public void empty()
    {
        data.clear();
        notifyDataSetChanged();
    }
    public String get_data(int pos)
    {
        return data.get(pos).getName();
    }
}
