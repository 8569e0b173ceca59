/*
 * RelativeLayout that watches touch gestures on their way to its children without taking them
 * over, because onInterceptTouchEvent returns the superclass result. Each down, up or cancel is
 * reported to the touching listener. The first move of a gesture is reported to the dragging
 * listener as onDrag(true), and the end of that gesture as onDrag(false). Both listeners are
 * optional, and a null listener is simply skipped.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptingRelativeLayout extends RelativeLayout {
    private static final String TAG = "Intercepting";

    /**
     * Public drag flag, true from the first move of a gesture until its up or cancel; callers can
     * read it for the current state.
     */
    public boolean isDragging;

    private IsDraggingListener listener = null;
    private IsTouchingListener touchingListener;

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public InterceptingRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Only resets the dragging listener; the attributes and style are not read.
        listener = null;
    }

    public void setDraggingListener(IsDraggingListener lis) {
        listener = lis;
    }

    public void setTouchingListener(IsTouchingListener lis) {
        touchingListener = lis;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index, so only the first finger's down and the last
        // finger's up are reported.
        if  (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (touchingListener != null) {
                touchingListener.onDown();
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (touchingListener != null) {
                touchingListener.onUp();
            }
        }

        // These checks use the raw action, so pointer-indexed actions are not matched. isDragging
        // makes each transition notify only once per gesture. A gesture ended by ACTION_CANCEL
        // ends the drag as ACTION_UP does.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && !isDragging) {
            isDragging = true;
            if (listener != null) {
                listener.onDrag(isDragging);
            }
        }

        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && isDragging) {
            isDragging = false;
            if (listener != null) {
                listener.onDrag(isDragging);
            }
        }

        // Returning the superclass result keeps this layout an observer, so events still reach the
        // children as RelativeLayout would route them.
        return super.onInterceptTouchEvent(ev);
    }

    public interface IsDraggingListener {
        void onDrag(boolean ischanged);
    }

    public interface IsTouchingListener {
        void onDown();
        void onUp();
    }
}
