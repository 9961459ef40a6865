package com.dalderel.PowerMatrix_Android.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * AppBarLayout behavior that stops a fling once the app bar is fully expanded or collapsed.
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
        super();
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // The check runs after super, so the offset already includes this scroll step.
        stopNestedScrollIfNeeded(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopNestedScrollIfNeeded(dy, child, target, type);
    }

    /**
     * check is interrupt needed
     *
     * @param dy     diff y
     * @param child  view
     * @param target view
     * @param type   TYPE_NON_TOUCH means fling, TYPE_TOUCH means drag
     */
    private void stopNestedScrollIfNeeded(int dy, AppBarLayout child, View target, int type) {
        // Only flings (TYPE_NON_TOUCH) are stopped. Drags still pass through, so the user can
        // always move the bar by hand.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            // An offset of 0 means fully expanded. Minus the total scroll range means fully
            // collapsed. A fling pushing past either end is stopped there.
            int currOffset = getTopAndBottomOffset();
            if (dy < 0 && currOffset == 0) {
                //fix scroll up
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            } else if (dy > 0 && currOffset == -child.getTotalScrollRange()) {
                //fix scroll down
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }

}
