package com.obmetra.DriverCommonUi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that takes a drag only when it is more vertical than horizontal, so horizontal
 * swipes reach the MatrixView inside it. It also lets the matrix view ask how far it would scroll
 * to bring a cell on screen.
 */
public class VerticalOnlyScrollView extends ScrollView
{
	float _fDownX;
	float _fDownY;

	public VerticalOnlyScrollView(Context context)
	{
		super(context);
	}

	public VerticalOnlyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VerticalOnlyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_fDownX = ev.getX();
			_fDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - _fDownX) > Math.abs(ev.getY() - _fDownY)) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** How far to scroll vertically to bring rect (in the child's coordinates) on screen. */
	public int computeScrollDeltaToGetRectOnScreen(Rect rect)
	{
		return computeScrollDeltaToGetChildRectOnScreen(rect);
	}
}
