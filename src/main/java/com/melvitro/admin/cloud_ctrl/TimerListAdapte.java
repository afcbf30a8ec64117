/*
 * Feeds TimerListBean rows into a RecyclerView; each row shows its 1-based number, time text, loop
 * text, an enable checkbox and up to 32 coloured action cells. The fragment fills it through clear
 * and add_data, both of which refresh the whole list. The listener gets row taps and checkbox
 * toggles by position. A toggle first updates the bean's enable byte and then forwards the new
 * value.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TimerListAdapte extends RecyclerView.Adapter<TimerListAdapte.MyViewHolder> {
    private Context m_ctx;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Rows in display order; list index equals adapter position.
     */
    private ArrayList<TimerListBean> data = new ArrayList<>();

    public TimerListAdapte(Context context){
        m_ctx = context;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(m_ctx).inflate(R.layout.adapte_timer_list,viewGroup,false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        // Final copy captured by the click handlers, so they report the position the holder was
        // bound at.
        final int position = i;
        holder.timer_icon.setImageResource(R.mipmap.cloud_timer);
        // Hides all 32 cells first because holders are recycled; otherwise a row with fewer
        // outputs would keep cells from an earlier row.
        for (int j=0;j<32;j++){
            holder.timer_action[j].setVisibility(View.GONE);
        }
        if(data.get(i).getAction() != null){
            // One visible cell per action byte, labelled 1, 2, 3 and so on; the action array can
            // be at most 32 long to fit the holder's cells.
            for (int j=0;j<data.get(i).getAction().length;j++){
                holder.timer_action[j].setVisibility(View.VISIBLE);
                holder.timer_action[j].setText(""+(j+1));
                holder.timer_action[j].setTextColor(0xFFFFFFFF);
                // Code 0 is red, 1 is dark green and 3 is grey; any other code leaves the
                // background the view already had.
                if(data.get(i).getAction()[j] == 0){
                    holder.timer_action[j].setBackgroundColor(0xFFFF0000);
                } else if(data.get(i).getAction()[j] == 1){
                    holder.timer_action[j].setBackgroundColor(0xFF007F00);
                } else if(data.get(i).getAction()[j] == 3){
                    holder.timer_action[j].setBackgroundColor(0xFF888888);
                }
            }
        }
        holder.timer_time.setText(data.get(i).getTime());
        holder.timer_name.setText(""+(i+1));
        holder.timer_loop.setText(data.get(i).getLoop());
        // Checked only when enable is exactly 1; any other value shows unchecked.
        if(data.get(i).getEnable() == 1){
            holder.timer_enable.setChecked(true);
        } else {
            holder.timer_enable.setChecked(false);
        }
        // Handlers are attached only if a listener was set before this bind.
        if(mOnItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClick(position);
                }
            });
            holder.timer_enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // By the time onClick runs, the CheckBox has already toggled, so isChecked is
                    // the new state and is stored as 1 or 0.
                    if(holder.timer_enable.isChecked()){
                        data.get(position).setEnable((byte) 1);
                    } else {
                        data.get(position).setEnable((byte) 0);
                    }
                    mOnItemClickListener.onCheckClick(position,data.get(position).getEnable());
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }
    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView timer_name,timer_loop,timer_time;
        public ImageView timer_icon;
        public CheckBox timer_enable;
        /**
         * Fixed at 32 cells, filled in order from the layout's action1 to action32 views.
         */
        public TextView[] timer_action = new TextView[32];
        public MyViewHolder(View itemView) {
            super(itemView);
            timer_name = itemView.findViewById(R.id.timer_list_sn);
            timer_time = itemView.findViewById(R.id.timer_list_time);
            timer_loop = itemView.findViewById(R.id.timer_list_loop);
            timer_icon = itemView.findViewById(R.id.timer_list_icon);
            timer_enable = itemView.findViewById(R.id.timer_enable);
            timer_action[0] = itemView.findViewById(R.id.timer_list_action1);
            timer_action[1] = itemView.findViewById(R.id.timer_list_action2);
            timer_action[2] = itemView.findViewById(R.id.timer_list_action3);
            timer_action[3] = itemView.findViewById(R.id.timer_list_action4);
            timer_action[4] = itemView.findViewById(R.id.timer_list_action5);
            timer_action[5] = itemView.findViewById(R.id.timer_list_action6);
            timer_action[6] = itemView.findViewById(R.id.timer_list_action7);
            timer_action[7] = itemView.findViewById(R.id.timer_list_action8);
            timer_action[8] = itemView.findViewById(R.id.timer_list_action9);
            timer_action[9] = itemView.findViewById(R.id.timer_list_action10);
            timer_action[10] = itemView.findViewById(R.id.timer_list_action11);
            timer_action[11] = itemView.findViewById(R.id.timer_list_action12);
            timer_action[12] = itemView.findViewById(R.id.timer_list_action13);
            timer_action[13] = itemView.findViewById(R.id.timer_list_action14);
            timer_action[14] = itemView.findViewById(R.id.timer_list_action15);
            timer_action[15] = itemView.findViewById(R.id.timer_list_action16);
            timer_action[16] = itemView.findViewById(R.id.timer_list_action17);
            timer_action[17] = itemView.findViewById(R.id.timer_list_action18);
            timer_action[18] = itemView.findViewById(R.id.timer_list_action19);
            timer_action[19] = itemView.findViewById(R.id.timer_list_action20);
            timer_action[20] = itemView.findViewById(R.id.timer_list_action21);
            timer_action[21] = itemView.findViewById(R.id.timer_list_action22);
            timer_action[22] = itemView.findViewById(R.id.timer_list_action23);
            timer_action[23] = itemView.findViewById(R.id.timer_list_action24);
            timer_action[24] = itemView.findViewById(R.id.timer_list_action25);
            timer_action[25] = itemView.findViewById(R.id.timer_list_action26);
            timer_action[26] = itemView.findViewById(R.id.timer_list_action27);
            timer_action[27] = itemView.findViewById(R.id.timer_list_action28);
            timer_action[28] = itemView.findViewById(R.id.timer_list_action29);
            timer_action[29] = itemView.findViewById(R.id.timer_list_action30);
            timer_action[30] = itemView.findViewById(R.id.timer_list_action31);
            timer_action[31] = itemView.findViewById(R.id.timer_list_action32);
        }
    }

    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Each add triggers a full refresh, so filling n rows refreshes n times.
     */
    public void add_data(TimerListBean d){
        data.add(d);
        notifyDataSetChanged();
    }

    /**
     * Replaces one row's time text and refreshes the whole list.
     */
    public void modify_time(String str,int pos){
        data.get(pos).setTime(str);
        notifyDataSetChanged();
    }

    /**
     * onClick receives the tapped row's position; onCheckClick receives the position and the new
     * enable value, 1 or 0.
     */
    public interface OnItemClickListener{
        void onClick(int pos);
        void onCheckClick(int pos,byte enable);
    }
}
