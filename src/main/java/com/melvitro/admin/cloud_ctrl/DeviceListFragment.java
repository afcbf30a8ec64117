/*
 * Shows the account's devices in a swipe-to-refresh list. The list comes from locally saved data,
 * or, when none is saved, from two chained network requests: an account lookup whose success
 * triggers the device-list request. Both responses update the shared g_data object and persist it
 * through localData. Rows are built from g_data.getData() in list order, so row actions can look
 * up a device by adapter position. Tapping a row branches on a per-device bound flag read from
 * default SharedPreferences, leading to the control screen, binding dialogs or activities started
 * with request code 98, and each request's Disposable is collected so onDestroy can cancel them
 * together.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListFragment extends Fragment{
    /**
     * This holds the row last long-pressed. The context-menu actions index g_data and the adapter
     * with it; the delete and modify callbacks use the value it had when their request was sent.
     */
    int pos;
    /**
     * Account fields plus the device list; the adapter rows mirror getData() index for index, and
     * the delete callback removes the same index from both to keep them aligned.
     */
    public WebBean g_data;
    private String phone;
    private String pw;
    /**
     * Recreated by each update_adapter_data call; the request callbacks save through it, and
     * update_adapter_data runs in onCreateView before any refresh can start.
     */
    LocalData localData;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView m_recycler_view;
    public DeviceListAdapte m_adapter;
    private LoadDialog load; // 加载层
    /**
     * Passed unchanged into the firmware-upgrade and control-screen intents.
     */
    public  String   server_ip;
    /**
     * Each subscription registers here in onSubscribe so onDestroy can dispose all pending
     * requests at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        m_recycler_view = (RecyclerView) view.findViewById(R.id.device_list);
        // With the recycler registered, a long press opens the menu built in onCreateContextMenu;
        // the adapter's onLongClick callback records which row it was for.
        registerForContextMenu(m_recycler_view);
        m_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_adapter = new DeviceListAdapte(getActivity());
        // The last argument is 56 dp in pixels; on a screen with density 2.0 it is 112 px.
        CustomDecoration itemDivider = new CustomDecoration(getActivity(),
                LinearLayoutManager.VERTICAL, R.drawable.divider, dp2px(56, getActivity()));
        m_recycler_view.addItemDecoration(itemDivider);
        m_recycler_view.setAdapter(m_adapter);
        // A second, default vertical divider is drawn as well as the custom one.
        m_recycler_view.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));
        m_adapter.setOnItemClickListener(new DeviceListAdapte.OnItemClickListener(){
            @Override
            public void onClick(int position) {
                // Bound rows open the control screen directly; unbound rows first get a dialog
                // offering to bind or to continue anyway.
                if(m_adapter.get_band_status(position)) {
                    ctrl_home_activity(position);
                }
                else {
                    unband_dlg(position);
                }
            }
            @Override
            public void onLongClick(int position) {
                pos = position;
            }

            @Override
            public void onMoveClick(int position) {
                // Unbound rows go straight to the binding-method dialog; bound rows are asked to
                // confirm rebinding first.
                if(!m_adapter.get_band_status(position)) {
                    band_dlg(position);
                }
                else {
                    banded_dlg(position);
                }
            }

            @Override
            public void onHeadClick(int position) {
                display_device_info(position);
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // Reuses the phone and password loaded by update_adapter_data; the spinner is
                // stopped by the callbacks of get_user_info or get_device_info.
                get_user_info(phone,pw);
            }
        });
        // Runs before load is created; load is only used by modify_device, so this order is fine.
        update_adapter_data();
        load = new LoadDialog(getContext(),"正在提交数据...");

        return  view;
    }
    public void update_adapter_data() {
        // Clearing first lets this method be called again without duplicating rows.
        m_adapter.clear();
        localData = new LocalData();
        g_data = localData.get_data(getContext());
        phone = localData.get_phone(getContext());
        pw = localData.get_pw(getContext());
        // With no stored phone, a fixed phone string and an empty WebBean are used and everything
        // comes from the network; rows appear only once get_device_info succeeds.
        if(phone.isEmpty()) {
            phone = "16816816816";
            g_data = new WebBean();
            get_user_info(phone,pw);
        }
        else {
            // A stored phone but no saved data also falls back to the network request.
            if (g_data == null) {
                g_data = new WebBean();
                get_user_info(phone,pw);
            }
            else {
                // Builds rows purely from cached data with no network call; each row's id is shown
                // with an "id:" prefix, while the bound flag is looked up by the raw id.
                for (int i = 0; i < g_data.getData().size(); ++i) {
                    DeviceListBean m_list = new DeviceListBean();
                    m_list.setName(g_data.getData().get(i).getName());
                    m_list.setId("id:"+g_data.getData().get(i).getId());
                    m_list.setIcon(R.mipmap.auo);
                    m_list.setBand_status(isBand(g_data.getData().get(i).getId()));
                    m_adapter.add_data(m_list);
                }
            }
        }
        // Covers the cached path; the network paths fill the adapter later, inside their
        // callbacks.
        m_adapter.notifyDataSetChanged();
    }
    /**
     * Hands the row's name, id and password plus the row index to the firmware upgrade screen; pos
     * must be a valid index into g_data.getData().
     */
    public void firmware_upgrade(int pos) {
        Intent intent = new Intent(getContext(),FirmwareUpgrade4G.class);
        intent.putExtra("pos",pos);
        intent.putExtra("name",g_data.getData().get(pos).getName());
        intent.putExtra("id",g_data.getData().get(pos).getId());
        intent.putExtra("pw",g_data.getData().get(pos).getPw());
        intent.putExtra("server_ip",server_ip);
        startActivity(intent);
    }
    public void display_device_info(int pos) {
        // The two characters at indexes 7 and 8 of the id are parsed as the type code; 0, 1 and 2
        // get labels and any other value leaves the label empty. An id shorter than 9 characters
        // throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        int type = Integer.parseInt(g_data.getData().get(pos).getId().substring(7,9));
        String s_type="";
        if(type==0) s_type = "其他";
        if(type==1) s_type = "继电器控制板";
        if(type==2) s_type = "串口服务器";
        alert_dlg("设备信息","设备名:"+g_data.getData().get(pos).getName()+"\r\n设备SN:"
                +g_data.getData().get(pos).getId()+"\r\n通讯密码:"+g_data.getData().get(pos).getPw()
                +"\r\n设备类型:"+s_type+"\r\n设备mac:"+g_data.getData().get(pos).getDevice_data().getMac()
                +"\r\n创建时间:"+g_data.getData().get(pos).getT_create(),Gravity.LEFT);
    }
    /**
     * The result is truncated to int; 56 dp at density 1.5 gives 84 px.
     */
    public static int dp2px(int value, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
    /**
     * On status "0" the account fields are copied into g_data and saved, then the device list is
     * requested. Status "404" shows a toast. Any other status, or an error, ends the refresh; an
     * error also shows 网络错误.
     */
    private void get_user_info(String phone,String pw) {
        MainActivity.network.service.get_user_info("get_user_info", phone,pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value ) {
                        String status = value.getStatus();
                        if(status.equals("0")) {
                                g_data.setUsername(value.getUsername());
                                g_data.setDev_id(value.getDev_id());
                                g_data.setDev_pw(value.getDev_pw());
                                g_data.setDev_num(value.getDev_num());
                                g_data.setDev_max(value.getDev_max());
                                g_data.setVip(value.getVip());
                                g_data.setSer_ip(value.getSer_ip());
                                g_data.setT_vip(value.getT_vip());
                                g_data.setT_reg(value.getT_reg());
                                // The account fields are saved before the device request, so they
                                // persist even if that second request fails.
                                localData.save_data(g_data,getContext());
                                // The device request is posted to a main-thread Handler with a 1
                                // ms delay, so it starts after this onNext returns; the refresh
                                // spinner stays on until that request finishes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        get_device_info(g_data.getDev_id(),g_data.getDev_pw());
                                    }
                                }, 1);
                        }
                        else if(status.equals("404")){
                            Toast.makeText(getContext(), "未登录", Toast.LENGTH_SHORT).show();
                        }
                        // 没有设备请求跟着，刷新在这里结束
                        if(!status.equals("0")) mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        alert_dlg("系统提示","网络错误",Gravity.CENTER);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    private void get_device_info(String ctrl_id,String ctrl_id_pw) {
        MainActivity.network.service.get_device_info("get_all_device", ctrl_id,ctrl_id_pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value ) {
                        // The refresh indicator is cleared here whatever the status, and in
                        // onError when the request fails.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if(value.getStatus().equals("0")) {
                            // The adapter is cleared only on status "0"; any other status keeps
                            // the old rows and the old g_data list.
                            m_adapter.clear();
                            for(int i = 0;i<value.getData().size();++i) {
                                DeviceListBean m_list = new DeviceListBean();
                                m_list.setName(value.getData().get(i).getName());
                                m_list.setId("id:"+value.getData().get(i).getId());
                                m_list.setIcon(R.mipmap.auo);
                                // This false is immediately replaced by the stored flag on the
                                // next line.
                                m_list.setBand_status(false);
                                m_list.setBand_status(isBand(value.getData().get(i).getId()));
                                m_adapter.add_data(m_list);
                            }
                            // Replacing the list in the same order as the rows keeps adapter
                            // positions and g_data indexes matching; the result is saved for the
                            // cached path on the next start.
                            g_data.setData(value.getData());
                            localData.save_data(g_data,getContext());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        alert_dlg("系统提示","网络错误",Gravity.CENTER);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    private void del_device(String dev_id,String ctrl_id,String ctrl_id_pw) {
        final int p = pos;   // 应答前可能又长按了别的行
        MainActivity.network.service.del_device("del_device_info", dev_id,ctrl_id,ctrl_id_pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value ) {
                        // On status "0" the same index is removed from the adapter and from g_data
                        // before saving; any other status changes nothing and shows no message.
                        if(value.getStatus().equals("0")) {
                            m_adapter.remove_data(p);
                            g_data.getData().remove(p);
                            localData.save_data(g_data,getContext());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        alert_dlg("系统提示","网络错误",Gravity.CENTER);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Single-button dialog; both callbacks only dismiss it.
     */
    private void alert_dlg(String title,String msg,int gravity) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.create();
        dialog.setMessage(msg,gravity).setTitle(title).setSingle(true).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
            }
        }).show();
    }
    /**
     * Positive ("automatic") opens BandSelectActivity, negative ("manual") opens HandBandActivity,
     * which needs row p's id and password from g_data.
     */
    private void band_dlg(int p) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.create();
        dialog.setMessage("请选择绑定方式", Gravity.CENTER).setTitle("绑定设备").setNegtive("手动绑定")
                .setPositive("自动绑定").setNColor(0xff38adff).setSingle(false).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                jump_band_select_activity(p);
                dialog.dismiss();

            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                hand_band_activity(p);
            }
        }).show();
    }
    /**
     * Confirming rebinding simply reopens the binding-method dialog for the same row.
     */
    private void banded_dlg(int p) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.create();
        dialog.setMessage("已经绑定过，确定要绑定吗？", Gravity.CENTER).setTitle("绑定设备").setNegtive("取消")
                .setPositive("重新绑定").setNColor(0xff38adff).setSingle(false).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                band_dlg(p);
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
            }
        }).show();
    }
    /**
     * The positive choice opens the control screen anyway, whatever the stored flag says; the
     * negative one starts the binding-method dialog.
     */
    private void unband_dlg(int p) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.create();
        dialog.setMessage("还未绑定，请先绑定。", Gravity.CENTER).setTitle("系统提示").setNegtive("开始绑定")
                .setPositive("我已手动绑定过").setNColor(0xff38adff).setSingle(false).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                ctrl_home_activity(p);
                dialog.dismiss();
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                band_dlg(p);
            }
        }).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // These item ids 1 to 4 are matched by the switch in onContextItemSelected.
        menu.add(0, 1, 0, "修改");
        menu.add(0, 2, 0, "删除");
        menu.add(0, 3, 0, "属性");
        menu.add(0, 4, 0, "版本");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                UserHomeActivity userHomeActivity = (UserHomeActivity) getActivity();
                // Modification is delegated to the host activity, so this cast throws
                // ClassCastException if the fragment is hosted by any activity other than
                // UserHomeActivity.
                userHomeActivity.device_modify_activity(pos);
                return true;
            }
            case 2: {
                // Only the request is sent here; the row is removed later, in del_device's
                // callback, and only if the server answers "0".
                del_device(g_data.getData().get(pos).getId(),g_data.getDev_id(),g_data.getDev_pw());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The saved value is reset to -1 right away, without waiting for the delete
                // result; commit writes synchronously.
                editor.putInt("login_relay_pos",-1);
                editor.commit();
                return true;
            }
            case 3:{
                display_device_info(pos);
                return true;
            }
            case 4:{
                firmware_upgrade(pos);
                return true;
            }
        }
        // Ids outside 1 to 4 fall through to the default handling.
        return super.onContextItemSelected(item);
    }


    /**
     * Starts the add/modify screen with the account phone and password as extras.
     */
    private void device_add_activity(String phone,String pw) {
        Intent intent = new Intent(getActivity(),ModifyAddDeviceInfoActivity.class);
        intent.putExtra("phone",phone);
        intent.putExtra("pw",pw);
        startActivity(intent);
    }
    private void modify_device(final String id, final String old_pw, final String name, final String new_pw, String w_on, String w_off, String retain
            , String ctrl_id, String ctrl_id_pw) {
        // The loading dialog is dismissed in onComplete after a normal answer, or in onError.
        load.show();
        final int p = pos;   // 应答前可能又长按了别的行
        // The first ten characters of the id are sent as a separate argument; an id shorter than
        // ten throws here, before the request is made.
        String id_pre = id.substring(0,10);
        MainActivity.network.service.modify_device("modify_device_info", id,name,new_pw,w_on,w_off,retain,id_pre,ctrl_id,ctrl_id_pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value ) {
                        String status = value.getStatus();
                        if(status.equals("0")) {
                            Toast.makeText(getContext(),"修改成功",Toast.LENGTH_SHORT).show();
                            // The change is applied only in memory and in the row at p. It is
                            // not passed to save_data here.
                            g_data.getData().get(p).setName(name);
                            g_data.getData().get(p).setPw(new_pw);
                            m_adapter.modify_name(name,p);
                        }
                        else if(status.equals("404")){
                            Toast.makeText(getContext(), "未登录", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        load.dismiss();
                        alert_dlg("系统提示","网络错误",Gravity.CENTER);
                    }

                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }
    /**
     * Starts BandSelectActivity with the row index and request code 98.
     */
    private void jump_search_activity(int p) {
        Intent intent = new Intent(getContext(),BandSelectActivity.class);
        intent.putExtra("pos",p);
        startActivityForResult(intent,98);
    }
    /**
     * Starts BandSelectActivity with the row index; request code 98 is used for every activity
     * started for a result in this fragment.
     */
    private void jump_band_select_activity(int p) {
        Intent intent = new Intent(getContext(),BandSelectActivity.class);
        intent.putExtra("pos",p);
        startActivityForResult(intent,98);
    }
    /**
     * Passes row p's id and password so the manual binding screen can use them.
     */
    private void hand_band_activity(int p) {
        Intent intent = new Intent(getContext(),HandBandActivity.class);
        intent.putExtra("pos",p);
        intent.putExtra("id",g_data.getData().get(p).getId());
        intent.putExtra("pw",g_data.getData().get(p).getPw());
        startActivityForResult(intent,98);
    }
    /**
     * Only devices whose type code (id characters 7 to 8) is 1 open the control screen; any other
     * type shows the info dialog instead.
     */
    private void ctrl_home_activity(int pos) {
        Intent intent = new Intent(getContext(),CtrlHome.class);
        String id = g_data.getData().get(pos).getId();
        intent.putExtra("name",g_data.getData().get(pos).getName());

        if(Integer.parseInt(id.substring(7,9)) != 1) {
            display_device_info(pos);
            return;
        }

        intent.putExtra("name",g_data.getData().get(pos).getName());
        intent.putExtra("id",g_data.getData().get(pos).getId());
        intent.putExtra("pw",g_data.getData().get(pos).getPw());
        intent.putExtra("pdata",g_data.getData().get(pos).getPdata());
        intent.putExtra("pos",pos);
        // The bound flag is read from preferences at launch, so the control screen gets the value
        // current at that moment.
        intent.putExtra("band_status",isBand(g_data.getData().get(pos).getId()));
        intent.putExtra("server_ip",server_ip);
        startActivityForResult(intent,98);
    }
    /**
     * Returns the "model" field of pdata as JSON. If parsing fails or the key is absent,
     * JSONObject throws, so this returns "".
     */
    private String get_model(String pdata) {
        if (pdata != "" && pdata != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(pdata);
                return jsonObject.getString("model");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        else {
            return "";
        }
    }
    /**
     * Reads "mac" from pdata as JSON, returning "" on any JSON error. Without pdata it tries the
     * row's device_data mac, checking each link for null first.
     */
    private String get_mac(String pdata,int pos) {
        if (pdata != "" && pdata != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(pdata);
                return jsonObject.getString("mac");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        else {
            if(pos+1>=g_data.getData().size()) return "";
            if(g_data.getData() != null && g_data.getData().get(pos) != null && g_data.getData().get(pos).getDevice_data() != null
                    && g_data.getData().get(pos).getDevice_data().getMac() != null) {
                return g_data.getData().get(pos).getDevice_data().getMac();
            }
        }
        return "";
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops pending callbacks from touching views or g_data after the fragment is
        // destroyed; any later add() to this container is disposed immediately.
        disposables.dispose();
    }

    /**
     * The flag is stored under the raw device id, without the "id:" display prefix, and defaults
     * to false when no entry exists.
     */
    private boolean isBand(String id) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPreferences.edit();
        return sharedPreferences.getBoolean(id,false);
    }
}
