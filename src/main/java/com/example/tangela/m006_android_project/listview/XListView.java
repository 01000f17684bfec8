/*
 * Extends ListView with touch handling that sorts each gesture into one mode once it passes the
 * touch slop. A horizontal swipe on a data row reveals its delete action, and a vertical pull at
 * the top or bottom drives the header or footer. Otherwise ListView handles the touch itself.
 * Releasing a pull far enough calls onRefresh or onLoadMore, and that state holds until the owner
 * calls stopRefresh or stopLoadMore.
 */
package com.example.tangela.m006_android_project.listview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;

/**
 * ListView with a pull-down refresh header and a pull-up load-more footer. Sliding a row to the
 * left hides its tv_coating and so shows its tv_delete; the next tap on tv_delete removes the row
 * through RemoveListener, any other tap covers it again. Positions count the header as 0.
 */
public class XListView extends ListView {

    /**
     * MODE_NONE means the gesture is still undecided. The other modes are set at most once per
     * gesture and are cleared on release.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_PULL = 1;
    private static final int MODE_SLIDE = 2;
    private static final int MODE_DELETE = 3;

    /**
     * True while a row shows its delete action.
     */
    public boolean isSlide = false;
    /**
     * The row that was slid last.
     */
    public View itemView;

    private IXListViewListener listViewListener;
    private RemoveListener removeListener;

    private View headerView;
    private TextView headerHint;
    private TextView headerTime;
    /**
     * The header's measured full height in pixels. It is both the fully shown height and the
     * damped pull needed to trigger a refresh.
     */
    private int headerHeight;
    private TextView footerHint;
    private boolean enablePullLoad;
    private boolean refreshing;
    private boolean loading;

    private int touchMode = MODE_NONE;
    private boolean pullDown;
    private float downX;
    private float downY;
    /**
     * The list position under the down point, counting the header. It stays unchanged while a
     * delete action is shown, so removeItem gets the slid row.
     */
    private int slidePosition;
    private int touchSlop;
    /**
     * 50 dp in pixels, e.g. 100 at density 2. It is the swipe needed to reveal a delete action and
     * the damped pull needed to load more.
     */
    private int pullDistance;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = (int) (50 * getResources().getDisplayMetrics().density);

        headerView = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        // measure(0, 0) asks for the unconstrained size, which gives the header's natural height
        // before any layout pass.
        headerView.measure(0, 0);
        headerHeight = headerView.getMeasuredHeight();
        // The header starts hidden behind a top padding of minus its height.
        setHeaderHeight(0);
        // Added as not selectable, so it cannot be clicked, but it still counts as position 0.
        addHeaderView(headerView, null, false);

        View footerView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerHint.setVisibility(View.GONE);
        addFooterView(footerView, null, false);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void stopRefresh() {
        // Only resets while a refresh runs, so a late call changes nothing.
        if (refreshing) {
            refreshing = false;
            headerHint.setText(R.string.xlistview_header_hint_normal);
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        loading = false;
        footerHint.setText(R.string.xlistview_footer_hint_normal);
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /**
     * Shows the given height of the header by pulling its content up with a negative top padding.
     */
    private void setHeaderHeight(int height) {
        headerView.setPadding(0, height - headerHeight, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Distances from the last down point. On ACTION_DOWN they are stale and not used.
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                if (isSlide) {
                    // While a delete action is shown, the whole next gesture only decides
                    // between deleting and covering it again.
                    touchMode = MODE_DELETE;
                    return true;
                }
                touchMode = MODE_NONE;
                slidePosition = pointToPosition((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_NONE) {
                    // The mode is chosen at the first move past the slop. A mostly horizontal move
                    // on a data row (not the header or footer) means slide. Otherwise, a downward
                    // pull with the first row visible, or an upward pull while the footer is
                    // visible and loading is enabled and idle, means pull.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                            && slidePosition >= getHeaderViewsCount() && slidePosition < getCount() - getFooterViewsCount()) {
                        touchMode = MODE_SLIDE;
                        cancelList(ev);
                    } else if ((dy > touchSlop && !refreshing && getFirstVisiblePosition() == 0)
                            || (dy < -touchSlop && enablePullLoad && !loading && getLastVisiblePosition() == getCount() - 1)) {
                        touchMode = MODE_PULL;
                        pullDown = dy > 0;
                        cancelList(ev);
                    }
                }
                if (touchMode == MODE_SLIDE) {
                    // The row is uncovered once dx goes past -pullDistance, and only once per
                    // gesture because isSlide is then true.
                    if (!isSlide && dx < -pullDistance) {
                        isSlide = true;
                        // getChildAt counts on-screen children, so the first visible position is
                        // subtracted from the list position.
                        itemView = getChildAt(slidePosition - getFirstVisiblePosition());
                        itemView.findViewById(R.id.tv_coating).setVisibility(View.GONE);
                    }
                    return true;
                }
                if (touchMode == MODE_PULL) {
                    if (pullDown) {
                        // The pull is damped by 1.8: dy=180 gives a header 100 px tall, which is
                        // ready to refresh once it is taller than headerHeight.
                        setHeaderHeight((int) Math.max(0, dy / 1.8f));
                        headerHint.setText(dy / 1.8f > headerHeight ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
                    } else {
                        footerHint.setText(-dy / 1.8f > pullDistance ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
                    }
                    // Returning true keeps ListView from scrolling while the pull is handled.
                    return true;
                }
                if (touchMode == MODE_DELETE) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Saved before the reset so that every exit path below leaves touchMode at
                // MODE_NONE for the next gesture.
                int mode = touchMode;
                touchMode = MODE_NONE;
                if (mode == MODE_DELETE) {
                    isSlide = false;
                    itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
                    View delete = itemView.findViewById(R.id.tv_delete);
                    // A cancel, or a tap off the button, only covers the row again. Deletion needs
                    // both the down point and the up point to lie on tv_delete.
                    if (ev.getAction() == MotionEvent.ACTION_UP && onRow(delete, downX, downY) && onRow(delete, ev.getX(), ev.getY())) {
                        removeListener.removeItem(slidePosition);
                    }
                    return true;
                }
                if (mode == MODE_PULL) {
                    if (pullDown) {
                        // The same damped test as during the move. Past it, the header stays at
                        // full height until stopRefresh.
                        if (dy / 1.8f > headerHeight) {
                            refreshing = true;
                            headerHint.setText(R.string.xlistview_header_hint_loading);
                            setHeaderHeight(headerHeight);
                            listViewListener.onRefresh();
                        } else {
                            headerHint.setText(R.string.xlistview_header_hint_normal);
                            setHeaderHeight(0);
                        }
                    } else if (-dy / 1.8f > pullDistance) {
                        // loading blocks another upward pull until stopLoadMore.
                        loading = true;
                        footerHint.setText(R.string.xlistview_footer_hint_loading);
                        listViewListener.onLoadMore();
                    } else {
                        footerHint.setText(R.string.xlistview_footer_hint_normal);
                    }
                    return true;
                }
                if (mode == MODE_SLIDE) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Tells the list the gesture is taken over, so the touched row gets no click or long click.
     */
    private void cancelList(MotionEvent ev) {
        // A copy is sent so the caller's event keeps its own action; the obtained copy is recycled
        // after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Whether a point of this list lies on the given child of the slid row.
     */
    private boolean onRow(View child, float x, float y) {
        Rect rect = new Rect();
        // getHitRect gives the child's bounds within its parent, so offsetting by the row's
        // position maps them into list coordinates. This holds when tv_delete sits directly in the
        // row.
        child.getHitRect(rect);
        rect.offset(itemView.getLeft(), itemView.getTop());
        return rect.contains((int) x, (int) y);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface RemoveListener {
        void removeItem(int position);
    }
}
