/*
 * A LinearLayout that takes every touch event away from its children and replays each one on a
 * fixed set of target views. onInterceptTouchEvent claims all events so they reach onTouchEvent,
 * which dispatches them to each target in order and reports them as handled.
 */
package app.main;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TouchInterceptLayout extends LinearLayout {
    private View[] touchTargets;

    public TouchInterceptLayout(Context context, View... touchTargets) {
        super(context);
        this.touchTargets = touchTargets;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    // forwards every touch event to all targets
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (View target : this.touchTargets) {
            target.dispatchTouchEvent(e);
        }
        return true;
    }
}
