/*
 * A swipe-refresh layout that allows pull-to-refresh only when a touch starts in the top fifth of
 * its height.
 */
package at.belnetia.pwawrapper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class TopOnlySwipeRefreshLayout extends SwipeRefreshLayout {

    public final String tagName = "SwipeRefreshLayout";
    public TopOnlySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // With height 1000, a down event at y 250 gives 0.25, which disables refreshing; every
        // other event, moves included, sets it enabled again.
        float prop = event.getY() / getHeight();
        // only allow pull-to-refresh when the gesture starts near the top
        if (prop > 0.2 && action == MotionEvent.ACTION_DOWN) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
        return super.dispatchTouchEvent(event);
    }
}
