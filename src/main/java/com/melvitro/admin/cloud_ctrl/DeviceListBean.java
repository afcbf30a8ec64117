package com.melvitro.admin.cloud_ctrl;

/**
 * One row of the cloud device list, shown by the local row (DeviceListAdapte): the id takes the
 * ip's place (DeviceListFragment adds "id:" in front) and the status icon tells whether the board
 * is bound (unband when bound, unbanding when not).
 */
public class DeviceListBean extends LocalDeviceListBean {
    private boolean band_status;

    public void setId(String id) {
        setIp(id);
    }

    public boolean isBand_status() {
        return band_status;
    }

    public void setBand_status(boolean band_status) {
        this.band_status = band_status;
        setStatus(band_status ? R.mipmap.unband : R.mipmap.unbanding);
    }
}
