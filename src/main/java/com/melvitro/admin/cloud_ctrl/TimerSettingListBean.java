package com.melvitro.admin.cloud_ctrl;

/**
 * One output row of a timer: its name and the action the timer takes on it (one slot of
 * TimerBean's action array).
 */
public class TimerSettingListBean {
    private String name;
    private byte action;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }
}
