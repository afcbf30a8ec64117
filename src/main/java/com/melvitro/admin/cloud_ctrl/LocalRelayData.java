/*
 * Builds and parses byte frames for relay status. get_relay_data fills an eight-byte status block,
 * get_check computes a one-byte sum over a frame, and handle_data turns a received frame into one
 * status byte per output plus a trailing flag, or, for a 51-byte frame with no matched code,
 * stores device details into the LocalData entry at pos and returns null.
 */
package com.melvitro.admin.cloud_ctrl;

import android.content.Context;

import java.util.List;

public class LocalRelayData {
    private LocalData l_data = new LocalData();

    public byte[] get_relay_data(int num, int status) {
        byte[] tmp;
        int j;

        tmp = new byte[8];

        for (j=0;j<tmp.length;j++){
            tmp[j] = (byte)0x00;
        }
        // If num exceeds 8, all eight bytes stay 0; e.g. num 3 with status 1 gives
        // 1,1,1,0,0,0,0,0.
        if (num <= 8) {
            for (j=0;j<num;j++){
                tmp[j] = (byte)status;
            }
        }

        return tmp;
    }

    public int get_check(byte[] data) {
        int i,check=0;

        // Sums the signed bytes except the last three, then keeps the low 8 bits; e.g. 0x10 and
        // 0xF0 (which counts as -16) followed by three bytes give 0x00.
        for (i=0;i<data.length-3;i++) {
            check += data[i];
        }

        return check & 0xFF;
    }

    public byte[] handle_data(byte[] data, int num, Context c, int pos) {
        if (data == null || data.length < 4 || num < 0) {
            return null;
        }

        // Entries 0 to num-1 hold statuses and entry num holds a trailing flag: 0x00 for the 0x71
        // and 0x54 frames, 0x01 for 0x41.
        byte[] tmp = new byte[num+1];

        if ((data[3] & 0xFF) == 0x71) {
            if (data.length < 6) {
                return null;
            }
            // Every entry is 0x02 except the one at data[4]-1, which takes data[5]; e.g. num 4,
            // data[4] 2, data[5] 1 gives 2,1,2,2,0.
            for (int i =0;i<num ;i++ ) {
                tmp[i] = (byte) 0x02;
                if ((i+1) == data[4]) {
                    tmp[i] = data[5];
                }
            }
            tmp[num] = 0x00;
        } else if ((data[3] & 0xFF) == 0x54) {
            // For num above 8 the status entries stay 0 and only the flag is set.
            if (num <= 8) {
                if (data.length < num + 4) {
                    return null;
                }
                for (int i =0;i<num ;i++ ) {
                    tmp[i] = data[i+4];
                }
            }
            tmp[num] = 0x00;
        } else if ((data[3] & 0xFF) == 0x41) {
            if (num <= 8) {
                if (data.length < num + 4) {
                    return null;
                }
                for (int i=0;i<num;i++) {
                    tmp[i] = data[i+4];
                }
            }
            tmp[num] = 0x01;
        } else if (data.length == 51){
            List<LocalWebBean> l_data_bean = l_data.get_local_data(c);
            l_data_bean.get(pos).setType(data[2]);
            String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x"
                    ,data[3], data[4], data[5], data[6], data[7], data[8]);
            l_data_bean.get(pos).setMac(mac);
            byte[] model_byte = new byte[8];
            System.arraycopy(data, 23, model_byte, 0, 8);
            String model = new String(model_byte);
            l_data_bean.get(pos).setModel(model);
            l_data_bean.get(pos).setInput(data[31]);
            l_data_bean.get(pos).setOutput(data[32]);
            l_data.save_local_data(l_data_bean,c);
            return null;
        } else {
            return null;
        }

        return tmp;
    }
}
