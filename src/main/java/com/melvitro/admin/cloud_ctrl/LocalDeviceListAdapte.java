/*
 * Adapts a list of LocalDeviceListBean rows to a RecyclerView. Each row shows a name, an IP, and
 * two images whose resource ids come from the bean. Taps on the row, a long press, the move image
 * and the head image are each passed to one OnItemClickListener with the row's adapter position.
 * Every mutating method changes the backing list and then calls notifyDataSetChanged(), so all
 * visible rows are rebound and their captured positions stay current.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LocalDeviceListAdapte extends RecyclerView.Adapter<LocalDeviceListAdapte.MyViewHolder> {

    protected ArrayList<LocalDeviceListBean> data = new ArrayList<>();
    private Context m_ctx;

    private OnItemClickListener mOnItemClickListener;

    public LocalDeviceListAdapte(Context context) {
        m_ctx = context;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(m_ctx).inflate(R.layout.local_adapte_device_list, viewGroup, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int i) {
        holder.view_name.setText(data.get(i).getName());
        holder.view_ip.setText(data.get(i).getIp());
        // getIcon() and getStatus() must return drawable resource ids, because they are passed
        // straight to setImageResource.
        holder.view_icon.setImageResource(data.get(i).getIcon());
        holder.view_icon_move.setImageResource(data.get(i).getStatus());

        // Handlers are attached only if a listener was set before this row was bound. Setting one
        // later affects only rows bound after that.
        if(mOnItemClickListener != null)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClick(i);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onLongClick(i);
                    // Returning false leaves the long press unconsumed, so the view's default
                    // long-click handling can still run afterwards.
                    return false;
                }
            });
            holder.view_icon_move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onMoveClick(i);
                }
            });
            holder.view_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onHeadClick(i);
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void clear()
    {
        data.clear();
        notifyDataSetChanged();
    }

    public void add_data(LocalDeviceListBean d)
    {
        data.add(d);
        notifyDataSetChanged();
    }

    /**
     * pos must be a valid index, or the list throws IndexOutOfBoundsException.
     */
    public void modify_name(String name, int pos)
    {
        data.get(pos).setName(name);
        notifyDataSetChanged();
    }

    public void remove_data(int pos)
    {
        data.remove(pos);
        notifyDataSetChanged();
    }
    /**
     * Does the same as clear().
     */
    public void empty()
    {
        data.clear();
        notifyDataSetChanged();
    }
    /**
     * Looks up the four child views once per inflated row so binding does not search the layout
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {

        public TextView view_name;
        public TextView view_ip;
        public ImageView view_icon;
        public ImageView view_icon_move;

        public MyViewHolder(View itemView) {
            super(itemView);
            view_name = (TextView)itemView.findViewById(R.id.local_device_list_name);
            view_ip = (TextView)itemView.findViewById(R.id.local_device_list_ip);
            view_icon = (ImageView)itemView.findViewById(R.id.local_device_list_icon);
            view_icon_move = (ImageView)itemView.findViewById(R.id.local_device_list_move);
        }
    }

    /**
     * Each callback receives the adapter position captured when the row was last bound.
     */
    public interface OnItemClickListener
    {
        void onClick(int i);
        void onLongClick(int i);
        void onMoveClick(int i);
        void onHeadClick(int i);
    }
}
