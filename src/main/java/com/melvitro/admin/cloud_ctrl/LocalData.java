/*
 * Saves a cloud account snapshot (WebBean) and a list of LAN devices (LocalWebBean) into the app's
 * default SharedPreferences as flat keys, and rebuilds both from those keys. Cloud keys start with
 * the stored "login_phone" value, so each login keeps its own set; LAN device keys carry no such
 * prefix and are shared by all logins. Each list is written with a count key ("devcnt",
 * "localdevtimercnt", "localdevcnt"), and the readers read only that many indexed entries. A save
 * method and its reader must build identical key strings, or the reader silently gets defaults.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class LocalData {
    public void save_data(WebBean data,
                          Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        // The phone value is read before any write and becomes the prefix of every cloud key, so
        // the save lands under whichever login is current at call time.
        String phone = preferences.getString("login_phone", "");

        editor.putString(phone+"id", data.getDev_id());
        editor.putString(phone+"pw", data.getDev_pw());
        editor.putString(phone+"max", data.getDev_max());
        editor.putString(phone+"num", data.getDev_num());
        editor.putString(phone+"ip", data.getSer_ip());
        editor.putString(phone+"t_vip", data.getT_vip());
        editor.putString(phone+"reg", data.getT_reg());
        editor.putString(phone+"vip", data.getVip());
        editor.putString(phone+"username", data.getUsername());

        // Every pass of the loop increments cnt, so it ends equal to the list size; with a null
        // list it stays 0.
        int cnt = 0;        //只计算带数据的索引
        if(data.getData() != null) {
            for(int i = 0; i < data.getData().size(); i++) {
                editor.putString(phone+i+"devid", data.getData().get(i).getId());
                editor.putString(phone+i+"devname", data.getData().get(i).getName());
                editor.putString(phone+i+"devpw", data.getData().get(i).getPw());
                editor.putString(phone+i+"devw_on", data.getData().get(i).getW_on());
                editor.putString(phone+i+"devw_off", data.getData().get(i).getW_off());
                editor.putString(phone+i+"devqos", data.getData().get(i).getQos());
                editor.putString(phone+i+"devretain", data.getData().get(i).getRetain());
                editor.putString(phone+i+"devt_create", data.getData().get(i).getT_create());
                editor.putString(phone+i+"devpdata", data.getData().get(i).getPdata());
                editor.putBoolean(phone+i+"devband", data.getData().get(i).isBand());

                // Device details use both the device index and a trailing index. For phone "p" and
                // i = 2 this gives "p2localdevip2". With the phone prefix, these keys differ from
                // the unprefixed ones written by save_local_data.
                editor.putString(phone+i+"localdevname"+i, data.getData().get(i).getName());
                editor.putString(phone+i+"localdevip"+i, data.getData().get(i).getDevice_data().getIp());
                editor.putString(phone+i+"localdevmac"+i, data.getData().get(i).getDevice_data().getMac());
                editor.putInt(phone+i+"localdevtype"+i, data.getData().get(i).getDevice_data().getType());
                editor.putInt(phone+i+"localdevinput"+i, data.getData().get(i).getDevice_data().getInput());
                editor.putInt(phone+i+"localdevoutput"+i, data.getData().get(i).getDevice_data().getOutput());
                editor.putString(phone+i+"localdevmodel"+i, data.getData().get(i).getDevice_data().getModel());
                editor.putString(phone+i+"localdevversion"+i, data.getData().get(i).getDevice_data().getVersion());

                // A null timer list writes a timer count of 0 and no other timer keys.
                editor.putInt(phone+i+"localdevtimercnt"+i, 0);
                if(data.getData().get(i).getTimer() != null) {
                    editor.putInt(phone+i+"localdevtimercnt"+i, data.getData().get(i).getTimer().size());
                    for(int j1 = 0; j1 < data.getData().get(i).getTimer().size(); j1++) {
                        editor.putInt(phone+i+"timer_enable"+j1, data.getData().get(i).getTimer().get(j1).getEnable());
                        // Exactly 7 loop bytes and 64 action bytes are stored per timer, so
                        // getLoop() and getAction() must hold at least that many entries.
                        for(int k = 0; k < 7; k++) {
                            editor.putInt(phone+i+"timer_loop"+j1+k, data.getData().get(i).getTimer().get(j1).getLoop()[k]);
                        }
                        // From timer 10 on, '_' parts timer and action, or timer 1's action 12 and
                        // timer 11's action 2 would share "112". Timers 0 to 9 keep their keys.
                        for(int k = 0; k < 64; k++) {
                            editor.putInt(phone+i+"timer_action"+j1+(j1 < 10 ? "" : "_")+k, data.getData().get(i).getTimer().get(j1).getAction()[k]);
                        }
                        editor.putInt(phone+i+"timer_time"+j1, data.getData().get(i).getTimer().get(j1).getTime());
                    }
                }
                // The loop length comes from getDelay_time(), so getDelay_count_time() must be at
                // least as long. The two values are stored as int and long.
                for(int k = 0; k < data.getData().get(i).getDelay_time().length; k++) {
                    editor.putInt(phone+i+k+"delay_off_time", data.getData().get(i).getDelay_time()[k]);
                    editor.putLong(phone+i+k+"delay_count_time", data.getData().get(i).getDelay_count_time()[k]);
                }
                cnt ++;
            }
        }
        // The count is written even when the list is empty or null. If a longer list was saved
        // earlier, its higher-index keys stay in storage but are never read past this count.
        editor.putInt(phone+"devcnt", cnt);

        // commit() writes the whole batch synchronously on the calling thread and returns only
        // after storage is updated.
        editor.commit();
    }

    public WebBean get_data(Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String phone = preferences.getString("login_phone", "");
        String id = preferences.getString(phone+"id", "");
        // A missing id for the current phone means nothing was saved, and callers receive null
        // rather than an empty bean.
        if(id.equals("")) {
            return null;
        }

        WebBean data = new WebBean();
        data.setDev_id(id);
        data.setDev_pw(preferences.getString(phone+"pw", ""));
        data.setDev_max(preferences.getString(phone+"max", ""));
        data.setDev_num(preferences.getString(phone+"num", ""));
        data.setSer_ip(preferences.getString(phone+"ip", ""));
        data.setT_vip(preferences.getString(phone+"t_vip", ""));
        data.setT_reg(preferences.getString(phone+"reg", ""));
        data.setVip(preferences.getString(phone+"vip", ""));
        data.setUsername(preferences.getString(phone+"username", ""));

        // If the count is absent it defaults to 0, giving an empty, non-null device list.
        int cnt = preferences.getInt(phone+"devcnt", 0);        //只计算带数据的索引
        List<WebBean.Data> f = new ArrayList<>();
        data.setData(f);

        for(int i = 0; i < cnt; i++) {
            List<TimerBean> t = new ArrayList<>();
            WebBean.Data d = new WebBean.Data();
            d.setId(preferences.getString(phone+i+"devid", ""));
            d.setName(preferences.getString(phone+i+"devname", ""));
            d.setPw(preferences.getString(phone+i+"devpw", ""));
            d.setW_on(preferences.getString(phone+i+"devw_on", ""));
            d.setW_off(preferences.getString(phone+i+"devw_off", ""));
            d.setQos(preferences.getString(phone+i+"devqos", ""));
            d.setRetain(preferences.getString(phone+i+"devretain", ""));
            d.setT_create(preferences.getString(phone+i+"devt_create", ""));
            d.setPdata(preferences.getString(phone+i+"devpdata", ""));
            d.setBand(preferences.getBoolean(phone+i+"devband", false));

            // This assumes a freshly built Data already holds a device-data object to fill, since
            // nothing here creates one.
            d.getDevice_data().setName(preferences.getString(phone+i+"localdevname"+i, ""));
            d.getDevice_data().setIp(preferences.getString(phone+i+"localdevip"+i, ""));
            d.getDevice_data().setMac(preferences.getString(phone+i+"localdevmac"+i, ""));
            d.getDevice_data().setType(preferences.getInt(phone+i+"localdevtype"+i, 0));
            d.getDevice_data().setInput(preferences.getInt(phone+i+"localdevinput"+i, 0));
            d.getDevice_data().setOutput(preferences.getInt(phone+i+"localdevoutput"+i, 0));
            d.getDevice_data().setModel(preferences.getString(phone+i+"localdevmodel"+i, ""));
            d.getDevice_data().setVersion(preferences.getString(phone+i+"localdevversion"+i, ""));

            // A device saved with a null timer list has a stored count of 0, so it comes back with
            // an empty list rather than null.
            int t_cnt = preferences.getInt(phone+i+"localdevtimercnt"+i, 0);
            for(int j = 0; j < t_cnt; j++) {
                TimerBean timerBean = new TimerBean();
                // Values were widened from byte on save, so narrowing back to byte restores them.
                // A missing key gives 0.
                timerBean.setEnable((byte)preferences.getInt(phone+i+"timer_enable"+j, 0));
                for(int k = 0; k < 7; k++) {
                    timerBean.getLoop()[k] = (byte)preferences.getInt(phone+i+"timer_loop"+j+k, 0);
                }
                for(int k = 0; k < 64; k++) {
                    // The key must match the one built in save_data exactly, including the '_'
                    // used from timer 10 on.
                    timerBean.getAction()[k] = (byte)preferences.getInt(phone+i+"timer_action"+j+(j < 10 ? "" : "_")+k, 0);
                }
                timerBean.setTime(preferences.getInt(phone+i+"timer_time"+j, 0));
                t.add(timerBean);
            }
            d.setTimer(t);
            // The array lengths come from the new Data object, not from storage. Slots that were
            // never saved read back as 0.
            for(int k = 0; k < d.getDelay_time().length; k++) {
                d.getDelay_time()[k] = preferences.getInt(phone+i+k+"delay_off_time", 0);
                d.getDelay_count_time()[k] = preferences.getLong(phone+i+k+"delay_count_time", 0L);
            }
            data.getData().add(d);
        }
        return data;
    }

    /**
     * Returns "" when no phone has been stored.
     */
    public String get_phone(Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String phone = preferences.getString("login_phone", "");
        return phone;
    }

    /**
     * Returns "" when no password has been stored.
     */
    public String get_pw(Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String pw = preferences.getString("login_pw", "");
        return pw;
    }

    public void save_local_data(List<LocalWebBean> data,
                                Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();

        // data must be non-null. An empty list stores a count of 0 and writes no device keys.
        int cnt = data.size();    //只计算带数据的索引
        editor.putInt("localdevcnt", cnt);
        for(int i = 0; i < cnt; i++) {
            editor.putString("localdevname"+i, data.get(i).getName());
            editor.putString("localdevip"+i, data.get(i).getIp());
            editor.putString("localdevmac"+i, data.get(i).getMac());
            editor.putInt("localdevtype"+i, data.get(i).getType());
            editor.putInt("localdevinput"+i, data.get(i).getInput());
            editor.putInt("localdevoutput"+i, data.get(i).getOutput());
            editor.putString("localdevmodel"+i, data.get(i).getModel());
            editor.putString("localdevversion"+i, data.get(i).getVersion());

            // Each device's y and x label arrays are stored one key per element, for example
            // "localdev1y3" for device 1, label 3.
            for(int j = 0; j < data.get(i).getY().length; j++) {
                editor.putString("localdev"+i+"y"+j, data.get(i).getY()[j]);
            }
            for(int j = 0; j < data.get(i).getX().length; j++) {
                editor.putString("localdev"+i+"x"+j, data.get(i).getX()[j]);
            }
        }

        editor.commit();
    }

    public List<LocalWebBean> get_local_data(Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        List<LocalWebBean> data = new ArrayList<>();

        int cnt = preferences.getInt("localdevcnt", 0);      //只计算带数据的索引
        for(int i = 0; i < cnt; i++) {
            LocalWebBean d = new LocalWebBean();
            d.setName(preferences.getString("localdevname"+i, ""));
            d.setIp(preferences.getString("localdevip"+i, ""));
            d.setMac(preferences.getString("localdevmac"+i, ""));
            d.setType(preferences.getInt("localdevtype"+i, 0));
            d.setInput(preferences.getInt("localdevinput"+i, 0));
            d.setOutput(preferences.getInt("localdevoutput"+i, 0));
            d.setModel(preferences.getString("localdevmodel"+i, ""));
            d.setVersion(preferences.getString("localdevversion"+i, ""));

            for(int j = 0; j < d.getY().length; j++) {
                // A missing label falls back to its own letter and index, so device i's fourth y
                // label reads "y3".
                d.getY()[j] = preferences.getString("localdev"+i+"y"+j, "y"+j);
            }
            for(int j = 0; j < d.getX().length; j++) {
                d.getX()[j] = preferences.getString("localdev"+i+"x"+j, "x"+j);
            }
            data.add(d);
        }
        return data;
    }
}
