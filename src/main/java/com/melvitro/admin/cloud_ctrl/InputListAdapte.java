/*
 * RecyclerView adapter that owns an ordered list of InputListBean rows and binds each one to a row
 * layout showing its name and status icon. add_data, modify_name and modify_status change the list
 * without notifying the view, so callers follow them with notifyDataSetChanged or update_view.
 * clear, empty and remove_data notify on their own.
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

public class InputListAdapte extends RecyclerView.Adapter<InputListAdapte.MyViewHolder>
{
    private ArrayList<InputListBean> data = new ArrayList<>();
    private Context m_ctx;

    /**
     * Looks up the name and icon views once per inflated row, so binding only sets their contents.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView view_name;
        public ImageView view_status_icon;

        public MyViewHolder(View itemView)
        {
            super(itemView);

            view_name = (TextView) itemView.findViewById(R.id.input_list_name);
            view_status_icon = (ImageView)itemView.findViewById(R.id.input_list_icon);
        }
    }

    public InputListAdapte(Context ctx)
    {
        m_ctx = ctx;
    }



    @NonNull
    @Override
    public InputListAdapte.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(m_ctx).inflate(R.layout.adapte_input_list, parent,false);
        InputListAdapte.MyViewHolder myViewHolder = new InputListAdapte.MyViewHolder(v);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull InputListAdapte.MyViewHolder holder, int position)
    {
        // position lies within data because the item count comes from data.size().
        holder.view_name.setText(data.get(position).getName());

        holder.view_status_icon.setImageResource(data.get(position).getStatusIcon());

    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    public void clear()
    {
        data.clear();
        this.notifyDataSetChanged();
    }

    public void add_data(InputListBean in)
    {
        data.add(in);
    }

    /**
     * pos is zero-based; an index outside the list makes ArrayList.get throw, and nothing is
     * redrawn until the caller notifies.
     */
    public void modify_name(String name, int pos)
    {
        InputListBean in = data.get(pos);
        in.setName(name);
    }

    /**
     * status is a drawable resource id, which onBindViewHolder later passes to setImageResource.
     */
    public void modify_status(int pos, int status)
    {
        InputListBean in = data.get(pos);
        in.setStatusIcon(status);
    }

    public void update_view()
    {
        this.notifyDataSetChanged();
    }

    public int get_size()
    {
        return data.size();
    }

    public void remove_data(int pos)
    {
        data.remove(pos);
        this.notifyDataSetChanged();
    }
    public void empty()
    {
        data.clear();
        this.notifyDataSetChanged();
    }
}
