package com.melvitro.admin.cloud_ctrl;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab of a bottom bar: an icon over a label, both taken from android:src and android:text in
 * the layout. set_icon_alpha(a) tints both from grey (a = 0, not selected) to green (a = 1,
 * selected); values between follow a page swipe.
 */
public class BottomMenu extends LinearLayout {
    // Sorted by attribute id (src 0x01010119, text 0x0101014f), as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};
    private static final int COLOR_GRAY = 0xff999999;

    private ImageView view_icon;
    private TextView view_text;
    private int color_green;

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        color_green = ContextCompat.getColor(context, R.color.color_line_green);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        int icon = a.getResourceId(0, 0);
        CharSequence text = a.getText(1);
        a.recycle();

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
                getResources().getDisplayMetrics());
        view_icon = new ImageView(context);
        view_icon.setImageResource(icon);
        addView(view_icon, new LayoutParams(size, size));

        view_text = new TextView(context);
        view_text.setText(text);
        view_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(view_text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        set_icon_alpha(0f);
    }

    public void set_icon_alpha(float a) {
        int color = (int) new ArgbEvaluator().evaluate(a, COLOR_GRAY, color_green);
        view_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        view_text.setTextColor(color);
    }
}
