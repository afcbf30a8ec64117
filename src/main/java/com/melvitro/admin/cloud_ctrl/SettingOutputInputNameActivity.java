/*
 * Edits the display names of one device's outputs and inputs, held in that device's "pdata" JSON
 * text. onCreate reads the device index "pos" from the intent, and init_view parses pdata and adds
 * one adapter row per output y1..yN and then one per input x1..xM. The save menu item calls
 * save_data, which writes the edited names back into the JSON, stores it locally and uploads it
 * through modify_pdata only when the text changed. A server status of "0" returns result 1 and
 * closes. The request subscription is held in a CompositeDisposable that onDestroy disposes.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingOutputInputNameActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView m_recycler_view;
    public SettingOutputInputNameAdapte m_adapter;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    LoadDialog load;
    /**
     * This collects the upload subscription so onDestroy can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    LocalData l_data = new LocalData();
    WebBean l_data_bean;
    /**
     * pos is the device index from the intent (-1 when absent). output and input are the row
     * counts read from pdata, and save_data later uses them to split adapter rows back into y and
     * x keys.
     */
    int pos, output = 0, input = 0;
    /**
     * This is the original JSON text, kept so save_data can tell whether anything changed.
     */
    private String pdata = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_output_input_name);

        Intent i = this.getIntent();
        pos = i.getIntExtra("pos", -1);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        toolbar = (Toolbar)findViewById(R.id.setting_output_input_name_toolbar);
        toolbar.setTitle("修改名称");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255, 255, 255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240, 240, 240));
            window.setNavigationBarColor(Color.rgb(240, 240, 240));
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up returns result code 1, the same code a successful upload returns, without
                // saving anything.
                setResult(1, null);
                finish();
            }
        });

        m_recycler_view = (RecyclerView)findViewById(R.id.setting_output_input_name_list);
        registerForContextMenu(m_recycler_view); //注册上下文菜单
        m_recycler_view.setLayoutManager(new LinearLayoutManager(this));

        m_adapter = new SettingOutputInputNameAdapte(this);
        m_recycler_view.setAdapter(m_adapter);
        m_recycler_view.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        //读取缺省的数据
        try {
            // A JSON error is only printed. The list keeps whatever rows were added before the
            // failing key, and the row-count check in save_data then blocks saving.
            init_view();
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        // The dialog is created once here, shown by modify_pdata and dismissed by its callbacks.
        load = new LoadDialog(this, "正在保存到服务器，请稍等...");
    }

    void init_view() throws JSONException{
        l_data_bean = l_data.get_data(this);
        // pdata is expected to hold integer "output" and "input" counts plus one name per key,
        // such as "y1" and "x1".
        pdata =  l_data_bean.getData().get(pos).getPdata();

        JSONObject obj = new JSONObject(pdata);
        output = obj.getInt("output");
        input =  obj.getInt("input");
        // Row order is the contract with save_data. For example, output=2 and input=1 give rows
        // y1, y2, x1 at indices 0, 1, 2. getString throws if a name key is missing.
        for(int i=1; i<=output; i++){
            SettingOutputListBean b = new SettingOutputListBean();
            b.setName(obj.getString("y"+i)); //名稱
            b.setLabel("输出(y"+i+")");
            m_adapter.add_data(b);
        }

        for(int i=1; i<=input; i++){
            SettingOutputListBean b = new SettingOutputListBean();
            b.setName(obj.getString("x"+i)); //名稱
            b.setLabel("输入(x"+i+")");
            m_adapter.add_data(b);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.setting_output_input_name, menu);

        MenuItem mi = menu.findItem(R.id.menu_setting_output_save);
        SpannableString s = new SpannableString(mi.getTitle());
        s.setSpan(new ForegroundColorSpan(0xff007f00), 0, s.length(), 0);
        s.setSpan(new AbsoluteSizeSpan(48), 0, s.length(), 0); //字体大小
        mi.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.menu_setting_output_save){
            //保存数据
            String re_data = "";
            for(int i=0; i<m_adapter.get_size(); i++){
                re_data += m_adapter.get_data(i);
            }

            //保存到本地并上传服务器
            try {
                // save_data decides between simply closing and uploading; the menu handler just
                // catches its JSON errors.
                save_data();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    void save_data() throws JSONException {
        // If the adapter row count no longer equals output+input, nothing is written and the
        // screen stays open.
        if(output + input != m_adapter.get_size())
            return;

        // Re-parsing the original text carries every non-name key, including the counts, into the
        // new JSON unchanged.
        JSONObject obj = new JSONObject(pdata);
        for(int i=0; i<output; i++){
            String name = m_adapter.get_data(i);
            obj.put("y"+(i+1), name);
        }
        // Input rows follow the outputs, so with output=2 index 2 maps to "x1" and index 3 to
        // "x2".
        for(int i=output; i<(output+input); i++){
            String name = m_adapter.get_data(i);
            obj.put("x"+(i+1-output), name);
        }

        //保存数据
        String pdata2 = obj.toString();
        // The local copy is saved before the upload, so it holds the new names even if the server
        // rejects them.
        l_data_bean.getData().get(pos).setPdata(pdata2);
        l_data.save_data(l_data_bean, this);

        //上传到服务器
        if(pdata.equals(pdata2)){ //如果没有修改数据
            finish();
        }else{ //如果修改了名称
            // The JSON text is wrapped in single quotes before it is sent as the pdata parameter.
            modify_pdata(l_data_bean.getData().get(pos).getId(), "'"+pdata2+"'", l_data_bean.getData().get(pos).getPw());
        }
    }

    private void modify_pdata(String id, String pdata, String dev_pw){
        // The loading dialog stays up until onNext, onError or onComplete dismisses it.
        load.show();
        // The request runs on the io scheduler and its callbacks on the main thread, so they can
        // touch dialogs and finish the activity.
        MainActivity.network.service.modify_device_pdata("modify_device_pdata", id, pdata, dev_pw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WebBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(WebBean value) {
                        load.dismiss();

                        String status = value.getStatus();
                        // Status "0" means success, "1" means the server reported a failed upload,
                        // and any other value is treated as an unknown error.
                        if(status.equals("0")){
                            setResult(1, null);
                            finish();
                            Toast.makeText(SettingOutputInputNameActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        }else if(status.equals("1")){
                            alert_dlg("系统提示", "上传服务器失败");
                        }else{
                            alert_dlg("系统提示", "未知网络错误");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        load.dismiss();
                        // On a network error the dialog is shown and the activity stays open, so
                        // the user can retry the save.
                        alert_dlg("系统提示", "网络错误");
                    }

                    @Override
                    public void onComplete() {
                        load.dismiss();
                    }
                });
    }

    /**
     * This builds a single-button dialog whose positive and negative callbacks both just dismiss
     * it.
     */
    private void alert_dlg(String title, String msg){
        CommonDialog dialog = new CommonDialog(this);
        dialog.create();
        dialog.setMessage(msg, Gravity.CENTER).setTitle(title).setSingle(true).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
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

    @Override
    protected void onDestroy() {
        // Disposing cancels an in-flight upload, so its callbacks do not run against a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }
}
