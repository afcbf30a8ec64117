/*
 * Holds one output row as private fields with getters and setters, with no validation or other
 * logic.
 */
package com.melvitro.admin.cloud_ctrl;

public class OutputListBean {
    private String name;
    private int status_icon;
    private String btn1_name;
    /**
     * Label for the row's second button: 点触 puts the row in dot mode, and the fragment otherwise
     * sets 关.
     */
    private String btn2_name;
    private int on_icon;
    private int off_icon;
    private int delay_time;//延时时间
    private int delay_count_down;//延时倒计时秒
    /**
     * true when the output is reported closed; the adapter picks the row's status icon from it.
     */
    private boolean status;
    public boolean isStatus() {
        return status;
    }
    public void setStatus(boolean status){
        this.status=status;
    }
    public void setBtn2_name(String btn2_name) {
        this.btn2_name = btn2_name;
    }

    public String getBtn2_name() {
        return btn2_name;
    }

    public void setBtn1_name(String btn1_name) {
        this.btn1_name = btn1_name;
    }

    public String getBtn1_name() {
        return btn1_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatusIcon() {
        return status_icon;
    }

    public void setStatusIcon(int status_icon) {
        this.status_icon = status_icon;
    }

    public int getOnIcon() {
        return on_icon;
    }

    public void setOnIcon(int on_icon) {
        this.on_icon = on_icon;
    }

    public int getOffIcon() {
        return off_icon;
    }

    public void setOffIcon(int off_icon) {
        this.off_icon = off_icon;
    }

    public int getDelay_time() {
        return delay_time;
    }

    public void setDelay_time(int delay_time) {
        this.delay_time = delay_time;
    }

    /**
     * A value of 0 clears the countdown shown for the row.
     */
    public void setDelay_count_down(int delay_count_down){
        this.delay_count_down=delay_count_down;
    }
    public int getDelay_count_down(){
        return this.delay_count_down;
    }
}
