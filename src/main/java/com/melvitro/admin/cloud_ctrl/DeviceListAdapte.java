package com.melvitro.admin.cloud_ctrl;

import android.content.Context;

/**
 * Cloud device list adapter: the local device list's adapter and row, holding DeviceListBean rows.
 */
public class DeviceListAdapte extends LocalDeviceListAdapte {

    public DeviceListAdapte(Context context) {
        super(context);
    }

    public boolean get_band_status(int pos) {
        return ((DeviceListBean) data.get(pos)).isBand_status();
    }
}
