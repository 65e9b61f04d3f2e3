// Stand-in for the support library's v4 SwipeRefreshLayout: a FrameLayout that calls its listener when
// pulled down while its content is scrolled to the top.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        // This only sets a flag and draws nothing, unlike the support library, which shows or
        // hides its spinner.
        mRefreshing = refreshing;
    }

    public boolean canChildScrollUp() {
        View child = getChildAt(0);
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && !canChildScrollUp() && ev.getY() - mDownY > getHeight() / 4f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canChildScrollUp())
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mRefreshing && ev.getY() - mDownY > getHeight() / 4f) {
            mRefreshing = true;
            if (mListener != null)
                mListener.onRefresh();
        }
        return true;
    }
}
