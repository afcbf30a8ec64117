/*
 * Decodes a reply frame from the board for the cloud device at pos and stores what it carries in
 * the cloud list. A 51-byte info frame rewrites the device's pdata JSON and its device data. A
 * frame whose byte 3 is 0x81 replaces the device's timer list, 0x82 only gets an empty answer, and
 * anything else goes to LocalRelayData. Each store reads the whole cloud list, changes one entry
 * and saves it back.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud twin of LocalRelayData: the same frames, but the board data goes into the cloud device
 * list (LocalData.get_data / save_data), device at pos.
 */
public class RelayData extends LocalRelayData {
    private LocalData l_data = new LocalData();

    @Override
    public byte[] handle_data(byte[] data, int num, Context c, int pos) {
        // Short frames are rejected before data[3] is read. A negative num is rejected too, since
        // the answers are sized num + 1.
        if (data == null || data.length < 4 || num < 0) {
            return null;
        }

        // 51字节的板子信息帧必须先判断，因为它的data[3]是mac的第一个字节
        if (data.length == 51) {
            WebBean l_data_bean = l_data.get_data(c);
            WebBean.Data d = l_data_bean.getData().get(pos);
            String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x"
                    ,data[3], data[4], data[5], data[6], data[7], data[8]);
            String model = new String(data, 23, 8);
            int input = data[31];
            int output = data[32];

            // 旧的名称保留，没有的用缺省名称
            JSONObject old_pdata;
            try {
                old_pdata = new JSONObject(d.getPdata());
            } catch (Exception e) {
                old_pdata = new JSONObject();
            }
            JSONObject pdata = new JSONObject();
            try {
                pdata.put("output", output);
                pdata.put("input", input);
                // pdata numbers names from 1: with output 3 it gets y1, y2 and y3, each taking the
                // old value if present and otherwise the key itself as text.
                for (int i = 1; i <= output; i++) {
                    pdata.put("y" + i, old_pdata.optString("y" + i, "y" + i));
                }
                for (int i = 1; i <= input; i++) {
                    pdata.put("x" + i, old_pdata.optString("x" + i, "x" + i));
                }
                pdata.put("model", model);
                pdata.put("mac", mac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            d.setPdata(pdata.toString());

            d.getDevice_data().setType(data[2]);
            d.getDevice_data().setMac(mac);
            d.getDevice_data().setModel(model);
            d.getDevice_data().setInput(input);
            d.getDevice_data().setOutput(output);
            d.getDevice_data().setVersion(new String(data, 33, 4));
            l_data.save_data(l_data_bean, c);
            return null;
        } else if ((data[3] & 0xFF) == 0x81) {
            // TimerFragment.save_timer_data的帧格式反过来: 数量，每个定时器14字节
            // (使能, 秒数4字节高位在前, 循环位, 8字节动作每路2位)
            List<TimerBean> timers = new ArrayList<>();
            int cnt = data[4] & 0xFF;
            int j = 5;
            // Each timer takes 14 bytes, and the length check stops at a truncated one. For cnt 3
            // in a 40-byte frame, the ends 19 and 33 fit but 47 does not, so two timers are
            // parsed.
            for (int k = 0; k < cnt && j + 14 <= data.length; k++) {
                TimerBean timerBean = new TimerBean();
                timerBean.setEnable(data[j++]);
                int t = ((data[j] & 0xff) << 24) | ((data[j+1] & 0xff) << 16) | ((data[j+2] & 0xff) << 8) | (data[j+3] & 0xff);
                j += 4;
                // Seconds from the frame are stored as whole minutes, so 3599 becomes 59.
                timerBean.setTime(t / 60);
                for (t = 0; t < 7; t++) {
                    timerBean.getLoop()[t] = (byte)((data[j] >> t) & 0x01);
                }
                j++;
                for (t = 0; t < 32; t++) {
                    // Four actions fit in each byte, two bits each from the low end: action 5 is
                    // bits 2–3 of the second action byte.
                    timerBean.getAction()[t] = (byte)((data[t/4+j] >> ((t%4)*2)) & 0x03);
                }
                j += 8;
                timers.add(timerBean);
            }
            WebBean l_data_bean = l_data.get_data(c);
            l_data_bean.getData().get(pos).setTimer(timers);
            l_data.save_data(l_data_bean, c);
            // The answer is num + 1 zero bytes.
            return new byte[num+1];
        } else if ((data[3] & 0xFF) == 0x82) {
            return new byte[num+1];
        }
        return super.handle_data(data, num, c, pos);
    }
}
