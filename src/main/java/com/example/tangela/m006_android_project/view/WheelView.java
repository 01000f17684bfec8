package com.example.tangela.m006_android_project.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of strings showing three rows; the middle row is the selected item and the
 * wheel snaps to a row when the finger is lifted.
 */
public class WheelView extends ScrollView {

    /**
     * Blank rows above and below the items, so the first and last item can reach the middle.
     */
    private static final int OFFSET = 1;

    private LinearLayout views;
    private List<String> items = new ArrayList<String>();
    private int itemHeight;
    private int selectedIndex = 0;
    private int lastScrollY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    public void setItems(List<String> list) {
        items = list;
        views.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            views.addView(createItem(""));
        }
        for (String item : list) {
            views.addView(createItem(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            views.addView(createItem(""));
        }
        refreshItems();
    }

    /**
     * May be called before setItems; the index is kept and scrolled to once the rows are laid out.
     */
    public void setSeletion(int position) {
        selectedIndex = position;
        scrollTo(0, position * itemHeight);
        refreshItems();
    }

    public String getSeletedItem() {
        return items.get(selectedIndex);
    }

    private TextView createItem(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setText(text);
        return tv;
    }

    private void refreshItems() {
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex + OFFSET ? 0xff333333 : 0xffbbbbbb);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (OFFSET * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            scrollTo(0, selectedIndex * itemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        selectedIndex = Math.round((float) t / itemHeight);
        refreshItems();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = getScrollY();
            postDelayed(snap, 50);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Waits until a fling has stopped, then centres the nearest row.
     */
    private Runnable snap = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
            } else {
                smoothScrollTo(0, selectedIndex * itemHeight);
            }
        }
    };
}
