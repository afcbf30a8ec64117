/*
 * Builds a two-button alert or confirm dialog whose text, colours and button mode are held in
 * fields until it is shown. The setters return this so they can be chained, and they only write
 * fields. onCreate inflates layout and wires both buttons to the one listener, and show() copies
 * every field into the views through refresh_view. A subclass can swap layout before onCreate
 * runs, because the field is protected and read only there.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Alert/confirm dialog: title, message and a negative and a positive button. Callers call
 * create(), then the chained setters, then show(). The setters only store their value; the views
 * are filled in show(). Neither button closes the dialog by itself; the listener does.
 */
public class CommonDialog extends Dialog {
    private TextView view_title;
    private TextView view_message;
    private TextView view_negtive;
    private TextView view_positive;
    private View view_column_line;

    /**
     * Defaults used when a setter is not called: empty title and message, a centred message, and
     * both buttons shown.
     */
    private String title = "";
    private String message = "";
    private int gravity = android.view.Gravity.CENTER;
    private int color = 0xff333333;      // 内容文字颜色
    private int n_color = 0xff999999;    // 取消按钮文字颜色
    private String negtive = "取消";
    private String positive = "确定";
    private boolean single = false;      // 只显示确定按钮
    /**
     * Read only in onCreate, so any change must happen in a subclass constructor, before the first
     * show().
     */
    protected int layout = R.layout.dialog_common;

    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        view_title = (TextView) findViewById(R.id.dialog_common_title);
        view_message = (TextView) findViewById(R.id.dialog_common_message);
        view_negtive = (TextView) findViewById(R.id.dialog_common_negtive);
        view_positive = (TextView) findViewById(R.id.dialog_common_positive);
        view_column_line = findViewById(R.id.dialog_common_column_line);

        // A null listener makes both buttons do nothing. The listener is read at click time, so it
        // may be set after the dialog is built.
        view_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        view_negtive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first call, so the views exist only after it;
        // refreshing before it would reach null views. Calling show() again re-applies the current
        // field values.
        super.show();
        refresh_view();
    }

    private void refresh_view() {
        view_title.setText(title);
        view_message.setText(message);
        view_message.setGravity(gravity);
        view_message.setTextColor(color);
        view_negtive.setText(negtive);
        view_negtive.setTextColor(n_color);
        view_positive.setText(positive);
        // single hides the cancel button and the line between the buttons; setting it back to
        // false and showing again makes both visible.
        if (single) {
            view_negtive.setVisibility(View.GONE);
            view_column_line.setVisibility(View.GONE);
        } else {
            view_negtive.setVisibility(View.VISIBLE);
            view_column_line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * gravity is an android.view.Gravity value applied to the message text only.
     */
    public CommonDialog setMessage(String message, int gravity) {
        this.message = message;
        this.gravity = gravity;
        return this;
    }

    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setCOLOR(int color) {
        this.color = color;
        return this;
    }

    public CommonDialog setNColor(int color) {
        this.n_color = color;
        return this;
    }

    public CommonDialog setSingle(boolean single) {
        this.single = single;
        return this;
    }

    public CommonDialog setNegtive(String negtive) {
        this.negtive = negtive;
        return this;
    }

    public CommonDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();
        void onNegtiveClick();
    }
}
