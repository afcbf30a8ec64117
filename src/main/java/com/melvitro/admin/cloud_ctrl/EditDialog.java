package com.melvitro.admin.cloud_ctrl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * CommonDialog with one text field (a label left of it, a hint and a start text). Same use:
 * create(), the chained setters, show(); getEdit1() reads what was typed. The field takes digits
 * only (its one caller asks for seconds).
 */
public class EditDialog extends Dialog {
    private TextView view_title;
    private TextView view_message;
    private TextView view_label1;
    private EditText view_edit1;
    private TextView view_negtive;
    private TextView view_positive;
    private View view_column_line;

    private String title = "";
    private String message = "";
    private int gravity = android.view.Gravity.CENTER;
    private String label1 = "";
    private String hint1 = "";
    private String text1 = "";
    private String negtive = "取消";
    private String positive = "确定";
    private boolean single = false;      // 只显示确定按钮

    private OnClickBottomListener onClickBottomListener;

    public EditDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit);
        view_title = (TextView) findViewById(R.id.dialog_edit_title);
        view_message = (TextView) findViewById(R.id.dialog_edit_message);
        view_label1 = (TextView) findViewById(R.id.dialog_edit_label1);
        view_edit1 = (EditText) findViewById(R.id.dialog_edit_edit1);
        view_negtive = (TextView) findViewById(R.id.dialog_edit_negtive);
        view_positive = (TextView) findViewById(R.id.dialog_edit_positive);
        view_column_line = findViewById(R.id.dialog_edit_column_line);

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
        super.show();
        refresh_view();
    }

    private void refresh_view() {
        view_title.setText(title);
        view_message.setText(message);
        view_message.setGravity(gravity);
        view_label1.setText(label1);
        view_edit1.setHint(hint1);
        view_edit1.setText(text1);
        view_negtive.setText(negtive);
        view_positive.setText(positive);
        if (single) {
            view_negtive.setVisibility(View.GONE);
            view_column_line.setVisibility(View.GONE);
        } else {
            view_negtive.setVisibility(View.VISIBLE);
            view_column_line.setVisibility(View.VISIBLE);
        }
    }

    public EditDialog setMessage(String message, int gravity) {
        this.message = message;
        this.gravity = gravity;
        return this;
    }

    public EditDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditDialog setSingle(boolean single) {
        this.single = single;
        return this;
    }

    /**
     * label: text left of the field, hint: shown while it is empty, text: its start value.
     */
    public EditDialog setEdit1(String label, String hint, String text) {
        this.label1 = label;
        this.hint1 = hint;
        this.text1 = text;
        return this;
    }

    public String getEdit1() {
        return view_edit1.getText().toString();
    }

    public EditDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();
        void onNegtiveClick();
    }
}
