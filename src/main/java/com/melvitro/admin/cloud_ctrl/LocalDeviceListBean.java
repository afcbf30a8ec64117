package com.melvitro.admin.cloud_ctrl;

/**
 * One row of the local device list. icon and status are drawable resource ids; a status of 0
 * shows no status icon.
 */
public class LocalDeviceListBean {
    private String name;
    private String ip;
    private int icon;
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
