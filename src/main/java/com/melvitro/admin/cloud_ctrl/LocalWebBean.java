package com.melvitro.admin.cloud_ctrl;

/**
 * One relay board reached over the LAN. ip is "host:port". type, input and output are the board
 * type and its input and output counts; mac, model and version come from its info frame.
 * y and x hold the output and input names; both always have 32 slots, filled in place, and a new
 * bean names them "y0".."y31" and "x0".."x31" (the defaults LocalData.get_local_data reads back).
 */
public class LocalWebBean {
    private String name = "";
    private String ip = "";
    private String mac = "";
    private int type;
    private int input;
    private int output;
    private String model = "";
    private String version = "";
    private String[] y = new String[32];
    private String[] x = new String[32];

    public LocalWebBean() {
        for (int i = 0; i < y.length; i++) {
            y[i] = "y" + i;
        }
        for (int i = 0; i < x.length; i++) {
            x[i] = "x" + i;
        }
    }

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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getInput() {
        return input;
    }

    public void setInput(int input) {
        this.input = input;
    }

    public int getOutput() {
        return output;
    }

    public void setOutput(int output) {
        this.output = output;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String[] getY() {
        return y;
    }

    public String[] getX() {
        return x;
    }
}
