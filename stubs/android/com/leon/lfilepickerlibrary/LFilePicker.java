/*
 * Stand-in for the third-party file picker library com.leon.lfilepickerlibrary (LFilePicker),
 * which no package registry serves. Only the members FirmwareUpgrade4G calls are here.
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

/**
 * Builder that opens PickerActivity for result. The pick comes back as RESULT_OK with the
 * chosen file in the string list extra "paths".
 */
public class LFilePicker {
    private Activity m_activity;
    private int request_code;
    private String[] file_filter;
    private boolean is_greater = true;
    private long file_size;

    public LFilePicker withActivity(Activity activity) {
        m_activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int code) {
        request_code = code;
        return this;
    }

    // 只支持单选
    public LFilePicker withMutilyMode(boolean mutily) {
        return this;
    }

    public LFilePicker withFileFilter(String[] filter) {
        file_filter = filter;
        return this;
    }

    public LFilePicker withIsGreater(boolean greater) {
        is_greater = greater;
        return this;
    }

    public LFilePicker withFileSize(long size) {
        file_size = size;
        return this;
    }

    public void start() {
        Intent intent = new Intent(m_activity, PickerActivity.class);
        intent.putExtra("filter", file_filter);
        intent.putExtra("is_greater", is_greater);
        intent.putExtra("file_size", file_size);
        m_activity.startActivityForResult(intent, request_code);
    }
}
