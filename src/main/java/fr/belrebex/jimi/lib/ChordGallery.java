/*
 * Gallery that scrolls only on single-finger gestures above its bottom edge. onTouchEvent records
 * the pointer count and forwards one pointer as a new single-pointer event. onFling refuses flings
 * with several pointers or out of bounds, and slows the rest.
 */
package fr.belrebex.jimi.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import fr.belrebex.lib.AndroidUtils;

public class ChordGallery extends Gallery
{
	/**
	 * Screen position less the action bar height. onLayout refreshes it and onTouchEvent subtracts
	 * it from pointer coordinates.
	 */
	private int[] screenOrigin = new int[2];

	public ChordGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Pointer count of the latest touch event; onFling reads it to refuse a fling while several
	 * fingers are down.
	 */
	private int pointerCount;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (pointerCount > 1)
			return false;
		if (e1 != null && e1.getPointerCount() > 1)
			return false;
		if (e2 != null && e2.getPointerCount() > 1)
			return false;

		int bottomEdge = getBottom();
		if (e1 != null && e1.getY() > bottomEdge)
			return false;
		if (e2 != null && e2.getY() > bottomEdge)
			return false;
		// Horizontal speed is quartered and vertical speed is dropped.
		return super.onFling(e1, e2, velocityX / 4, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		getLocationOnScreen(screenOrigin);
		screenOrigin[1] -= AndroidUtils.getActionBarHeight(getContext());
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		pointerCount = motionEvent.getPointerCount();

		// Only pointers above the control's bottom edge are processed,
		// forwarded as a single-pointer event

		final int bottomEdge = getBottom();
		for (int i = 0; i < pointerCount; i++)
		{
			float x = motionEvent.getX(i) - screenOrigin[0];
			float y = motionEvent.getY(i) - screenOrigin[1];
			if (y < bottomEdge)
			{
				// Masks off the pointer-index bits, as ACTION_MASK does. A second finger going
				// down becomes a plain down with a new down time, and one going up becomes a plain
				// up, so the gallery sees a single-finger gesture.
				int action = motionEvent.getAction() & 255;
				long downTime = motionEvent.getDownTime();
				if (action == MotionEvent.ACTION_POINTER_DOWN)
				{
					downTime = motionEvent.getEventTime();
					action = MotionEvent.ACTION_DOWN;
				}
				else if (action == MotionEvent.ACTION_POINTER_UP)
				{
					action = MotionEvent.ACTION_UP;
				}
				// Only the first pointer above the bottom edge is forwarded; if none is above it,
				// the event is not consumed.
				return super.onTouchEvent(MotionEvent.obtain(
					downTime,
					motionEvent.getEventTime(),
					action,
					x,
					y,
					motionEvent.getMetaState()));
			}
		}
		return false;
	}
}
