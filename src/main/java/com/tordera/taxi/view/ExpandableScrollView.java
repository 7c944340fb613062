/*
 * A ScrollView that shows either every row of its single child ViewGroup or, when collapsed, only
 * one row. That row is the current child, or the first row if none is set. When collapsed,
 * onMeasure sizes the view to that row and onLayout scrolls so the row sits at the top. expand and
 * collapse flip mExpanded and request a new layout. Touch handling replaces scrolling with its own
 * tap-and-press logic, posting Runnables that set and clear the PRESSED and PREPRESSED bits.
 */
package com.tordera.taxi.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class ExpandableScrollView extends ScrollView {
	/**
	 * These bits live only in this class's mPrivateFlags; setPressed keeps the View's own pressed
	 * state, which is drawn, in step with PRESSED.
	 */
	private static final int PRESSED = 0x00004000;
	private static final int PREPRESSED = 0x02000000;
	
	private static final String TAG = ExpandableScrollView.class.getName();
	
	/**
	 * False means collapsed to one row, which is the starting state.
	 */
	private boolean mExpanded = false;
	private boolean mCollapseExpandOnClick = false;
	private int mPrivateFlags;
    private int mTouchSlop;
    private OnClickListener mOnClickListener;
    private PerformClick mPerformClick;
    private UnsetPressedState mUnsetPressedState;

	/**
	 * Row of the inner ViewGroup to show while collapsed; null means the first row.
	 */
	private View currentChild = null;
	
	public ExpandableScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public ExpandableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ExpandableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		// The click handler is registered with super so that the public setOnClickListener, which
		// only stores a listener, cannot replace it.
		super.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExpandableScrollView.this.OnClick();
			}
		});
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Full measurement is used when expanded, or when no row exists to size to. This code
		// assumes child 0 exists and is a ViewGroup.
		if (mExpanded || (currentChild == null && ((ViewGroup) getChildAt(0)).getChildCount() <= 0)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			View child = (currentChild != null) ? currentChild : ((ViewGroup) getChildAt(0)).getChildAt(0);
		    // The inner ViewGroup is measured first so its rows get sizes. The chosen row's size
		    // then becomes this view's size, so the collapsed view is one row tall.
		    measureChildWithMargins(getChildAt(0), widthMeasureSpec, 0, heightMeasureSpec, 0);
			
		    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
		    setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec), 
					resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
			
		}
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Nothing to scroll when expanded or without a current child, because the first row
        // already sits at the top.
        if (mExpanded || currentChild == null) {
        	
        } else {
        	ViewGroup child = (ViewGroup) getChildAt(0);

        	// pos adds up the heights of the non-GONE rows above currentChild; with rows of 40 and
        	// 60 before it, the view scrolls to 100.
        	int pos = 0;
        	int childCount = child.getChildCount();
        	for (int i = 0; i < childCount; i++) {
        		if (child.getChildAt(i) == currentChild) { break; }
        		if (child.getChildAt(i).getVisibility() != GONE) {
        			pos += child.getChildAt(i).getMeasuredHeight();
        		}
        	}

        	if (pos != 0) {
        		scrollTo(0, pos);
        	}
        }
	}

	/**
	 * Reached through the listener installed in init, so expansion is toggled before the client
	 * listener is told of the click.
	 */
	private void OnClick() {
		if (mCollapseExpandOnClick) {
			if (mExpanded) { collapse(); }
			else { expand(); }
		}

		if (mOnClickListener != null) { mOnClickListener.onClick(this); }
	}
	
	/**
	 * Converts the child's drawing rect into this view's coordinates, so child must be a
	 * descendant. ScrollView then computes the scroll that brings the rect on screen, and the view
	 * animates only when a move is needed.
	 */
	public void scrollToChild(View child)
	{
	    Rect tempRect = new Rect();
	    child.getDrawingRect(tempRect);
	    offsetDescendantRectToMyCoords(child, tempRect);
	    int scrollDelta = computeScrollDeltaToGetChildRectOnScreen(tempRect);
	    if (scrollDelta != 0) {
	    	smoothScrollBy(0, scrollDelta);
	    }
	}
	
	public void setCollapseExpandOnClick(boolean collapseExpandOnClick) {
		mCollapseExpandOnClick = collapseExpandOnClick;
	}
	
	public boolean isCollapseExpandOnClick() {
		return mCollapseExpandOnClick;
	}
	
	public void setCurrentChild(View v) {
		if (currentChild != v)
		{
			currentChild = v;
			// While expanded, every row is visible, so no scroll is needed. Without a current
			// child, onLayout shows the first row.
			if (!mExpanded && v != null) { scrollToChild(v); }
		}
	}
	
	public View getCurrentChild() {
		return currentChild;
	}
	
	public void collapse() {
		// Collapsing is refused when there is no row to show: no current child and an empty inner
		// ViewGroup.
		if (mExpanded && (currentChild != null || ((ViewGroup) getChildAt(0)).getChildCount() > 0)) {
			mExpanded = false;
			requestLayout();
		}
	}
	
	public void expand() {
		if (!mExpanded) {
			mExpanded = true;
			requestLayout();
		}
	}
	
	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Returning false means key events never scroll this view.
	 */
	public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Touch events are never intercepted; this view handles them itself
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
    
    /**
     * Every event goes straight to onTouchEvent, so children never receive touches.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev);
    }
	
    public boolean onTouchEvent(MotionEvent event) {

        if (getTouchDelegate() != null) {
            if (getTouchDelegate().onTouchEvent(event)) {
                return true;
            }
        }
        
    	switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                // The pressed state is shown only after the tap timeout, so a quick release or a
                // move away is handled before it appears.
                if (mPendingCheckForTap == null) {
                    mPendingCheckForTap = new CheckForTap();
                }
                mPrivateFlags |= PREPRESSED;
        		postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
        		
            	break;
            }
            
            case MotionEvent.ACTION_UP:
            {
                boolean focusTaken = false;
                // A click fires if the touch is still pressed or prepressed, unless this tap gives
                // the view focus, which uses up the tap instead.
                boolean prepressed = (mPrivateFlags & PREPRESSED) != 0;
                if ((mPrivateFlags & PRESSED) != 0 || prepressed) {
                    
                    if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                        focusTaken = requestFocus();
                    }
                    
                    if (!focusTaken) {                        
                        if (mPerformClick == null) {
                            mPerformClick = new PerformClick();
                        }
                        // post fails when the view is not attached, so the click runs at once.
                        if (!post(mPerformClick)) {
                            performClick();
                        }
                    }
                    
                    if (mUnsetPressedState == null) {
                        mUnsetPressedState = new UnsetPressedState();
                    }
                    
                    // A tap released before CheckForTap ran was never shown as pressed, so it is
                    // shown now and cleared after the pressed-state duration.
                    if (prepressed) {
                        mPrivateFlags |= PRESSED;
                        setPressed(true);
                        postDelayed(mUnsetPressedState,
                                ViewConfiguration.getPressedStateDuration());
                    } else if (!post(mUnsetPressedState)) {
                        mUnsetPressedState.run();
                    }
               
                    removeTapCallback();
                }
            	
            	break;
            }
            
            case MotionEvent.ACTION_CANCEL:
            {
            	mPrivateFlags &= ~PRESSED;
                setPressed(false);
                removeTapCallback();
            	break;
            }
            
            case MotionEvent.ACTION_MOVE:
            {
                final int x = (int) event.getX();
                final int y = (int) event.getY();

                // Be lenient about moving outside of the view
                int slop = mTouchSlop;
                // With a slop of 8 on a view 200 wide, x from -8 to 207 still counts as inside.
                if ((x < 0 - slop) || (x >= getWidth() + slop) ||
                        (y < 0 - slop) || (y >= getHeight() + slop)) {
                    // Outside the view
                    removeTapCallback();
                    if ((mPrivateFlags & PRESSED) != 0) {
                    	mPrivateFlags &= ~PRESSED;
                        setPressed(false);
                    }
                }
                
            	break;
            }
    	}
    	
    	// Every event is reported as handled, including actions the switch ignores.
    	return true;
    }

    private void removeTapCallback() {
        // Before the first ACTION_DOWN no CheckForTap exists, and PREPRESSED is never set at that
        // point.
        if (mPendingCheckForTap != null) {
        	mPrivateFlags &= ~PREPRESSED;
            removeCallbacks(mPendingCheckForTap);
        }
    }
    
    private CheckForTap mPendingCheckForTap = null;

    /**
     * Runs after the tap timeout and moves the touch from PREPRESSED to PRESSED, which draws the
     * pressed state.
     */
    private final class CheckForTap implements Runnable {
        public void run() {
        	mPrivateFlags &= ~PREPRESSED;
        	mPrivateFlags |= PRESSED;
            setPressed(true);
        }
    }
    
    private final class PerformClick implements Runnable {
        public void run() {
            performClick();
        }
    }
    
    private final class UnsetPressedState implements Runnable {
        public void run() {
            mPrivateFlags &= ~PRESSED;
            setPressed(false);
        }
    }
    
    /**
     * Only stores the client listener; the listener given to super in init stays in place and
     * forwards to it.
     */
    public void setOnClickListener(OnClickListener l) {
    	mOnClickListener = l;
    }
}
