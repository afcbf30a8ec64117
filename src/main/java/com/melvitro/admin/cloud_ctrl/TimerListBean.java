/*
 * Holds the display-ready values of one timer row: one action code per output, loop and time as
 * text, and the enable flag that the checkbox reads and writes.
 */
package com.melvitro.admin.cloud_ctrl;

public class TimerListBean {
    private byte[] action;
    private String loop;
    private byte enable;
    private String time;

    public void setEnable(byte enable) {
        this.enable = enable;
    }

    public byte getEnable() {
        return enable;
    }

    public byte[] getAction() {
        return action;
    }

    public void setAction(byte[] action) {
        this.action = action;
    }

    public void setLoop(String loop) {
        this.loop = loop;
    }

    public String getLoop() {
        return loop;
    }
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
