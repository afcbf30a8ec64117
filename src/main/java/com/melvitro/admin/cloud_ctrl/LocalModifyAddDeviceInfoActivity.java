/*
 * Shows a form for adding a new entry to, or editing one entry of, the locally stored device list,
 * then writes the whole list back. onCreate reads the "action" extra and, for "modify", the "pos"
 * index, loads the list once into g_data, and prefills the name, IP and spinner from
 * g_data.get(pos). Listeners keep each field's clear icon and underline in step with its text and
 * focus. The toolbar menu item copies the fields into g_data, saves it through LocalData, sets
 * result code 99 and closes; the up arrow closes without saving.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.List;

public class LocalModifyAddDeviceInfoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    private EditText et_name, et_ip;
    private ImageView iv_name, iv_ip;
    private View line_name, line_ip, line_type;

    private Spinner sp_type;

    /**
     * Only the exact value "modify" causes pos to be read, but any value other than "add" is
     * titled and saved as an edit of pos.
     */
    private String action;
    /**
     * Index into g_data of the entry being edited; stays 0 unless action is "modify".
     */
    private int pos;

    private LocalData localData = new LocalData();
    /**
     * Loaded once in onCreate; the save step changes this list in place and writes the whole copy
     * back.
     */
    private List<LocalWebBean> g_data;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    LoadDialog load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_modify_add_device_info);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        // The launching intent must carry this extra, since equals is called on it directly.
        action = getIntent().getStringExtra("action");
        if (action.equals("modify")) {
            pos = getIntent().getIntExtra("pos", 0);
        }

        g_data = localData.get_local_data(this);

        toolbar = findViewById(R.id.local_modify_add_device_info_toolbar);

        if (action.equals("add")) {
            toolbar.setTitle("添加设备");
        } else {
            toolbar.setTitle("修改设备");
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status icons, exists only from API 23,
        // hence the M check. The later setStatusBarColor call wins, so the bar ends up light gray
        // rather than white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(255,255,255));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.rgb(240,240,240));
            window.setNavigationBarColor(Color.rgb(240,240,240));
        }

        // Up navigation leaves without saving and without calling setResult, so the caller gets
        // the default canceled result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_name = findViewById(R.id.local_modify_add_device_info_et_name);
        et_ip = findViewById(R.id.local_modify_add_device_info_et_ip);

        sp_type = findViewById(R.id.local_modify_add_device_info_spinner);

        iv_name = findViewById(R.id.local_modify_add_device_info_iv_del_name);
        iv_ip = findViewById(R.id.local_modify_add_device_info_iv_del_ip);

        line_name = findViewById(R.id.local_modify_add_device_info_view_line_name);
        line_ip = findViewById(R.id.local_modify_add_device_info_view_line_ip);
        line_type = findViewById(R.id.local_modify_add_device_info_view_line_spinner);

        // The stored type is the spinner index written at save time, so it maps straight back to a
        // selection.
        if (action.equals("modify")) {
            et_name.setText(g_data.get(pos).getName());
            et_ip.setText(g_data.get(pos).getIp());
            sp_type.setSelection(g_data.get(pos).getType());
        }

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the field has text; clearing through the icon
                // fires this watcher too, which hides the icon again.
                if (et_name.getText().toString().isEmpty()) {
                    iv_name.setVisibility(View.INVISIBLE);
                } else {
                    iv_name.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_ip.getText().toString().isEmpty()) {
                    iv_ip.setVisibility(View.INVISIBLE);
                } else {
                    iv_ip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A focused field gets a green underline and its clear icon per its text; losing
                // focus turns the line gray and hides the icon, so only the focused field offers
                // clearing.
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_green,null);
                    line_name.setBackground(new ColorDrawable(mycolor));
                    if (et_name.getText().toString().isEmpty()) {
                        iv_name.setVisibility(View.INVISIBLE);
                    } else {
                        iv_name.setVisibility(View.VISIBLE);
                    }
                } else {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_gray,null);
                    line_name.setBackground(new ColorDrawable(mycolor));
                    iv_name.setVisibility(View.INVISIBLE);
                }
            }
        });

        et_ip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_green,null);
                    line_ip.setBackground(new ColorDrawable(mycolor));
                    if (et_ip.getText().toString().isEmpty()) {
                        iv_ip.setVisibility(View.INVISIBLE);
                    } else {
                        iv_ip.setVisibility(View.VISIBLE);
                    }
                } else {
                    int mycolor = ResourcesCompat.getColor(getResources(),R.color.color_line_gray,null);
                    line_ip.setBackground(new ColorDrawable(mycolor));
                    iv_ip.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Empties the field; the text watcher above then hides this icon.
        iv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_name.setText("");
            }
        });

        iv_ip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_ip.setText("");
            }
        });

        load = new LoadDialog(this, "正在保存到服务器，请稍等...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_login_pw, menu);
        MenuItem item = menu.findItem(R.id.menu_modify_login_pw);

        // Recolors the item title opaque green (ARGB 0xFF007F00) and sets it to 48 pixels, since
        // AbsoluteSizeSpan with one argument takes pixels.
        SpannableString spannableString = new SpannableString(item.getTitle());
        spannableString.setSpan(new ForegroundColorSpan(0xFF007F00), 0, spannableString.length(), 0);
        spannableString.setSpan(new AbsoluteSizeSpan(48), 0, spannableString.length(), 0);
        item.setTitle(spannableString);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu item is the save action; fields are taken as typed, with no check for an empty
        // name or the IP format.
        if (item.getItemId() == R.id.menu_modify_login_pw) {
            String name = et_name.getText().toString();
            String ip = et_ip.getText().toString();
            // The spinner position is stored as the type, e.g. the third choice saves 2.
            int type = sp_type.getSelectedItemPosition();

                if (action.equals("add")) {
                    LocalWebBean localWebBean = new LocalWebBean();
                    localWebBean.setName(name);
                    localWebBean.setIp(ip);
                    localWebBean.setType(type);
                    // New entries go at the end of the list.
                    g_data.add(localWebBean);
                } else {
                    g_data.get(pos).setName(name);
                    g_data.get(pos).setIp(ip);
                    g_data.get(pos).setType(type);
                }

                // Persists the whole list, including the new or edited entry.
                localData.save_local_data(g_data,this);

                // Result code 99 is set only on this path, so the caller can tell a save from the
                // up arrow.
                setResult(99);
                finish();

        }
        return super.onOptionsItemSelected(item);
    }
}
