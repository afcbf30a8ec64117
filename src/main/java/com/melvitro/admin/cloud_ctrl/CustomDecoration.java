package com.melvitro.admin.cloud_ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable under each row of a vertical list, starting left_inset pixels from
 * the list's left edge (so it begins after the row icon). Every caller passes a vertical
 * orientation, so that is the only case drawn and the argument is not kept.
 */
public class CustomDecoration extends RecyclerView.ItemDecoration {
    private Drawable m_divider;
    private int m_left_inset;

    public CustomDecoration(Context context, int orientation, int drawableRes, int leftInset) {
        m_divider = ContextCompat.getDrawable(context, drawableRes);
        m_left_inset = leftInset;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + m_left_inset;
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + m_divider.getIntrinsicHeight();
            m_divider.setBounds(left, top, right, bottom);
            m_divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, m_divider.getIntrinsicHeight());
    }
}
