/*
 * WebBean is a plain data holder shaped like the server's replies. It has top-level account and
 * server fields, plus a list of Data entries, one per device. Every accessor just reads or writes
 * its field, with no checks or conversion. Each Data entry also carries local device state:
 * timers, a LocalWebBean and two delay arrays. Getters return the stored lists and arrays
 * themselves, so callers that change them change this bean.
 */
package com.melvitro.admin.cloud_ctrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Every value field is a String, even those that hold counts or flags, so callers parse them where
 * needed.
 */
public class WebBean {

    private String dev_id;
    private String dev_num;
    private String dev_max;
    private String vip;
    private String ser_ip;
    private String t_vip;
    private String t_reg;
    private String status;
    private String cmd;
    /**
     * This stays null until setData is called or a parser fills it; UserHomeActivity indexes into
     * it by device position.
     */
    private List<Data> data;
    private String username;
    private String dev_pw;

    public void setDev_pw(String dev_pw) {
        this.dev_pw = dev_pw;
    }

    public String getDev_pw() {
        return dev_pw;
    }

    public void setUsername(String username) { this.username = username; }

    public String getUsername() { return username; }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_num(String dev_num) {
        this.dev_num = dev_num;
    }

    public String getDev_num() {
        return dev_num;
    }

    public void setDev_max(String dev_max) {
        this.dev_max = dev_max;
    }

    public String getDev_max() {
        return dev_max;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getVip() {
        return vip;
    }

    public void setSer_ip(String ser_ip) {
        this.ser_ip = ser_ip;
    }

    public String getSer_ip() {
        return ser_ip;
    }

    public void setT_vip(String t_vip) {
        this.t_vip = t_vip;
    }

    public String getT_vip() {
        return t_vip;
    }

    public void setT_reg(String t_reg) {
        this.t_reg = t_reg;
    }

    public String getT_reg() {
        return t_reg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * The list itself is returned, so adding or removing entries changes this bean.
     */
    public List<Data> getData() {
        return data;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * One device entry. UserHomeActivity reads its name, id, pw and pdata to open the control
     * screen.
     */
    public static class Data {

        private boolean band;
        private String name;
        private String id;
        private String pw;
        private String qos;
        private String w_on;
        private String w_off;
        private String retain;
        private String t_create;
        private String status;
        private String pdata;
        /**
         * Both delay arrays start with 32 slots. Their setters store whatever array they are
         * given, so the length is 32 only until one is replaced.
         */
        private int[] delay_time = new int[32];
        private long[] delay_count_time = new long[32];
        private List<TimerBean> timer;
        private LocalWebBean device_data;

        /**
         * A new entry always starts with a non-null timer list and device_data; the setters can
         * still replace these with null.
         */
        public Data(){
            this.timer = new ArrayList<>();
            this.device_data = new LocalWebBean();

        }
        public boolean isBand() {
            return band;
        }

        public void setBand(boolean band) {
            this.band = band;
        }

        /**
         * The list is returned by reference, so edits to it show up in this entry.
         */
        public List<TimerBean> getTimer() {
            return timer;
        }

        public void setTimer(List<TimerBean> timer) {
            this.timer = timer;
        }

        public LocalWebBean getDevice_data() {
            return device_data;
        }

        public void setDevice_data(LocalWebBean device_data) {
            this.device_data = device_data;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setPw(String pw) {
            this.pw = pw;
        }

        public String getPw() {
            return pw;
        }

        public void setQos(String qos) {
            this.qos = qos;
        }

        public String getQos() {
            return qos;
        }

        public void setW_on(String w_on) {
            this.w_on = w_on;
        }

        public String getW_on() {
            return w_on;
        }

        public void setW_off(String w_off) {
            this.w_off = w_off;
        }

        public String getW_off() {
            return w_off;
        }

        public void setRetain(String retain) {
            this.retain = retain;
        }

        public String getRetain() {
            return retain;
        }

        public void setT_create(String t_create) {
            this.t_create = t_create;
        }

        public String getT_create() {
            return t_create;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public void setPdata(String pdata) {
            this.pdata = pdata;
        }

        public String getPdata() {
            return pdata;
        }

        public void setDelay_time(int[] delay_time) {
            this.delay_time = delay_time;
        }

        /**
         * The array is returned by reference, so writing a slot changes this entry's stored delay.
         */
        public int[] getDelay_time() {
            return delay_time;
        }

        public long[] getDelay_count_time() {
            return delay_count_time;
        }

        public void setDelay_count_time(long[] delay_count_time) {
            this.delay_count_time = delay_count_time;
        }


    }
}
