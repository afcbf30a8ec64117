package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

/**
 * CommonDialog with one text field (a label left of it, a hint and a start text). Same use:
 * create(), the chained setters, show(); getEdit1() reads what was typed. The field takes digits
 * only (its one caller asks for seconds).
 */
public class EditDialog extends CommonDialog {
    private TextView view_label1;
    private EditText view_edit1;
    private String label1 = "";
    private String hint1 = "";
    private String text1 = "";

    public EditDialog(Context context) {
        super(context);
        layout = R.layout.dialog_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view_label1 = (TextView) findViewById(R.id.dialog_edit_label1);
        view_edit1 = (EditText) findViewById(R.id.dialog_edit_edit1);
    }

    @Override
    public void show() {
        super.show();
        view_label1.setText(label1);
        view_edit1.setHint(hint1);
        view_edit1.setText(text1);
    }

    @Override
    public EditDialog setMessage(String message, int gravity) {
        super.setMessage(message, gravity);
        return this;
    }

    @Override
    public EditDialog setTitle(String title) {
        super.setTitle(title);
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
}
