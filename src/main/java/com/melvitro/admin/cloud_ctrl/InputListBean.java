/*
 * Holds one input row's display name and the drawable resource id used as its status icon; the
 * adapter reads both when binding.
 */
package com.melvitro.admin.cloud_ctrl;

public class InputListBean
{
    private String name;// 输入口的名字
    private int status_icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatusIcon()
    {
        return status_icon;
    }

    public void setStatusIcon(int status_icon)
    {
        this.status_icon = status_icon;
    }
}
