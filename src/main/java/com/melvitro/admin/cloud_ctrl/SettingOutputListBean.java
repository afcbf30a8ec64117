package com.melvitro.admin.cloud_ctrl;

/**
 * One row of the name settings list: label is the fixed text, e.g. "输出(y1)", name the editable
 * name.
 */
public class SettingOutputListBean {
    private String name;
    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
