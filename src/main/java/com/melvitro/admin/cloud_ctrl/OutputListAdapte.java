/*
 * Binds a list of OutputListBean rows to RecyclerView items, showing each output's name, its open
 * or closed icon, its buttons, its delay setting and its countdown. The list is filled and changed
 * only through the helper methods, which take 0-based row indices. Most of these helpers do not
 * notify the view, so callers must call notifyDataSetChanged or update_view afterwards. Clicks on
 * an item, on its buttons or on its delay area are forwarded with the row index to the single
 * OnItemClickListener.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class OutputListAdapte extends RecyclerView.Adapter<OutputListAdapte.MyViewHolder> {
    private Context m_ctx;
    /**
     * Row models in display order; the list index equals the adapter position.
     */
    private ArrayList<OutputListBean> data =new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    public OutputListAdapte(Context ctx){
        m_ctx =ctx;
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int i) {

        myViewHolder.view_name.setText(data.get(i).getName());
        // A true status shows R.mipmap.b2k and a false status shows b2j; the fragment sets true
        // when the device reports 1.
        if(data.get(i).isStatus()){
            myViewHolder.view_status_icon.setImageResource(R.mipmap.b2k);//输出状态
        }else{
            myViewHolder.view_status_icon.setImageResource(R.mipmap.b2j);//输出状态
        }
        // A second-button label of 点触 selects dot mode. Only the off button shows, relabelled, and
        // the on button is INVISIBLE, so it still takes its space.
        if(data.get(i).getBtn2_name().equals("点触")){
            myViewHolder.view_btn_off.setText("点触");
            myViewHolder.view_btn_off.setTextColor(0xff0000ff);
            myViewHolder.view_btn_on.setVisibility(View.INVISIBLE);
        }else {
            myViewHolder.view_btn_on.setText("开");
            myViewHolder.view_btn_off.setText("关");
            myViewHolder.view_btn_off.setTextColor(0xffff0000);
            myViewHolder.view_btn_on.setTextColor(0xff007f00);
            myViewHolder.view_btn_on.setVisibility(View.VISIBLE);//开关全有
        }

        String value=Integer.toString(data.get(i).getDelay_time());
        myViewHolder.view_delay_off_time.setText(value);
        value=Integer.toString(data.get(i).getDelay_count_down());
        // A countdown of 0 shows empty text instead of 0.
        if(data.get(i).getDelay_count_down()==0)
            value="";
        myViewHolder.view_delay_count_down.setText(value);
        // Listeners are attached only if one is already set at bind time. Each captures the
        // bind-time index i, so a row bound before setOnItemClickListener gets no handlers until
        // it is bound again.
        if(mOnItemClickListener!=null){
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onClick(i);
                }
            });
            myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mOnItemClickListener.onLongClick(i);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            //控制开点击
            myViewHolder.view_btn_on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onOnClick(i);
                }
            });
            //控制闭点击
            myViewHolder.view_btn_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onOffClick(i);
                }
            });
            //延时设置点击
            myViewHolder.linearLayout_delay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onDelayClick(i);
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener=onItemClickListener;
    }

    /**
     * Callbacks receive the 0-based row; OutputFragment adds 1 to get the output number it sends.
     */
    public interface OnItemClickListener{
        void onClick(int position);
        void onLongClick(int position);
        void onOnClick(int position);//打开点击事件
        void onOffClick(int position);//关闭点击事件
        void onDelayClick(int position);
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(m_ctx).inflate(R.layout.adapte_output_list,viewGroup,false);
        MyViewHolder myViewHolder=new MyViewHolder(view);
        return myViewHolder;
    }
    /**
     * Holds the views of one adapte_output_list item, looked up once when the holder is created.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView view_name;
        public ImageView view_status_icon;
        public ImageView view_on_icon;
        public ImageView view_off_icon;
        public Button view_btn_on;
        public Button view_btn_off;
        public TextView view_delay_off_time;
        public TextView view_delay_count_down;
        LinearLayout linearLayout_delay;
        public MyViewHolder(View itemView){
            super(itemView);

            view_name=(TextView)itemView.findViewById(R.id.output_list_name);
            view_delay_off_time=(TextView)itemView.findViewById(R.id.delay_off_time);
            view_delay_count_down=(TextView)itemView.findViewById(R.id.delay_count_down);

            view_status_icon=(ImageView)itemView.findViewById(R.id.output_list_icon);
            view_on_icon=(ImageView)itemView.findViewById(R.id.output_list_on);
            view_off_icon=(ImageView)itemView.findViewById(R.id.output_list_off);
            view_btn_on=(Button)itemView.findViewById(R.id.output_btn_on);//开
            view_btn_off=(Button)itemView.findViewById(R.id.output_btn_off);//关
            linearLayout_delay=(LinearLayout)itemView.findViewById(R.id.delay_off);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    /**
     * clear, remove_data and empty notify the view themselves; the other mutators change only the
     * model.
     */
    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }
    public void add_data(OutputListBean d){
        data.add(d);
    }

    public void modify_name(String value,int pos){
        data.get(pos).setName(value);
    }
    /**
     * update_view must follow for the icon to change on screen.
     */
    public void modify_status(int pos,boolean status){
        data.get(pos).setStatus(status);
    }
    public void modify_btn2_name(int pos,String value){
        data.get(pos).setBtn2_name(value);
    }
    public String get_btn2_name(int pos){//获取继电器控制关还是点动
        return data.get(pos).getBtn2_name();
    }
    public boolean get_status(int pos){//获取继电器
        return data.get(pos).isStatus();
    }
    public void update_view(){
        notifyDataSetChanged();
    }
    public int get_size(){
        return data.size();
    }
    public void remove_data(int pos){
        data.remove(pos);
        notifyDataSetChanged();
    }
    public  void empty(){
        data.clear();
        notifyDataSetChanged();
    }
    /**
     * The delay is in seconds, as entered in the fragment's delay dialog.
     */
    public void set_delay_time(int  value,int pos){//设置延时时间
        data.get(pos).setDelay_time(value);
    }
    /**
     * Written each second by the fragment's timer; a value of 0 hides the countdown text.
     */
    public void set_delay_count_down(int  value,int pos){//设置倒计时时间
        data.get(pos).setDelay_count_down(value);
    }
    public int get_delay_time(int pos){//获取延时时间
        return data.get(pos).getDelay_time();
    }
}
