package com.melvitro.admin.cloud_ctrl;

/**
 * One row of the cloud device list. id is the text shown (DeviceListFragment adds "id:" in
 * front). icon is a drawable resource id; band_status tells whether the board is bound.
 */
public class DeviceListBean {
    private String name;
    private String id;
    private int icon;
    private boolean band_status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isBand_status() {
        return band_status;
    }

    public void setBand_status(boolean band_status) {
        this.band_status = band_status;
    }
}
