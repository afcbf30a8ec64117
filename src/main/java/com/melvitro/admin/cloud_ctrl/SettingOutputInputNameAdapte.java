/*
 * Backs the name-editing list: each row shows a fixed label and an editable name taken from a
 * SettingOutputListBean. Typing writes straight back into the bean list, so get_data(pos) returns
 * the current text without reading any view. Each holder's EditText carries its bound position as
 * a tag, which its single watcher uses to pick the bean to update. add_data does not notify, while
 * clear, empty and remove_data do.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingOutputInputNameAdapte extends RecyclerView.Adapter<SettingOutputInputNameAdapte.MyViewHolder>{
    private ArrayList<SettingOutputListBean> data = new ArrayList<>();
    private Context m_ctx;

    class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView view_name, label_view_name;
        public MyViewHolder(View itemView) {
            super(itemView);
            view_name = (EditText) itemView.findViewById(R.id.setting_output_name);
            label_view_name = (TextView)itemView.findViewById(R.id.label_setting_output_name);
            //每行只加一次监听器，复用时按 tag 找到当前条目
            view_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The tag set in onBindViewHolder picks the bean. The setText during binding
                    // also fires this watcher after the tag is updated, harmlessly writing the
                    // bean's own name back to it.
                    int lpos = (Integer) view_name.getTag();
                    data.get(lpos).setName(view_name.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    public SettingOutputInputNameAdapte(Context ctx){
        m_ctx = ctx;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(m_ctx).inflate(R.layout.adapte_setting_output_input_list, viewGroup, false);
        MyViewHolder holder = new SettingOutputInputNameAdapte.MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int i) {
        //先更新位置，避免复用视图时旧的监听器改写其他条目
        holder.view_name.setTag(Integer.valueOf(i));
        // The tag must already be updated at this point, because this setText triggers the
        // watcher.
        holder.view_name.setText(data.get(i).getName());
        holder.label_view_name.setText(data.get(i).getLabel());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * This does not notify. The activity adds rows before the first layout pass, and later
     * additions need update_view.
     */
    public void add_data(SettingOutputListBean d){
        data.add(d);
    }

    public void modify_name(String n, int pos){
        data.get(pos).setName(n);
    }

    public void update_view(){
        notifyDataSetChanged();
    }

    public int get_size(){
        return data.size();
    }

    /**
     * Later positions shift down by one; notifyDataSetChanged rebinds the visible rows, which
     * refreshes their tags.
     */
    public void remove_data(int pos){
        data.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * This behaves the same as clear.
     */
    public void empty(){
        data.clear();
        notifyDataSetChanged();
    }

    public String get_data(int pos){
        return data.get(pos).getName();
    }
}
