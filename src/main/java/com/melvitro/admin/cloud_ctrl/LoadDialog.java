package com.melvitro.admin.cloud_ctrl;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * Small dialog with a spinner and a message, shown while a request is running. Outside taps do
 * not close it; the back key does.
 */
public class LoadDialog extends Dialog {
    private TextView view_msg;

    public LoadDialog(Context context, String msg) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_load);
        setCanceledOnTouchOutside(false);
        view_msg = (TextView) findViewById(R.id.dialog_load_message);
        view_msg.setText(msg);
    }

    public void setMessage(String msg) {
        view_msg.setText(msg);
    }
}
