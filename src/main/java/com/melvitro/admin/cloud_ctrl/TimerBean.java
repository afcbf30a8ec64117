/*
 * Holds one timer: a 64-byte action array, a time that defaults to -1, a 7-byte loop array and an
 * enable byte. The setters keep the passed arrays by reference.
 */
package com.melvitro.admin.cloud_ctrl;

public class TimerBean {
    private byte[] action = new byte[64];
    private int time=-1;
    private byte[] loop = new byte[7];

    public void setAction(byte[] action) {
        this.action = action;
    }

    public byte[] getAction() {
        return action;
    }

    public void setLoop(byte[] loop) {
        this.loop = loop;
    }

    public byte[] getLoop() {
        return loop;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    //定时器是否有效
    private byte enable;
    public byte getEnable(){
        return enable;
    }

    public void setEnable(byte e){
        this.enable = e;
    }
}
