/*
 * Vertical LinearLayout that shows five child views for the items around currentItem, the middle
 * one opaque and the others dimmed. Items come from a WheelViewAdapter. updateItems rebinds the
 * children whenever the current item, the adapter, its data or cyclic changes, and it passes each
 * old child to the adapter as the view to reuse. onTouchEvent turns drags into item steps through
 * setCurrentItem, moving all children by one shared translation offset that is cleared on release,
 * and it turns taps into selections. Changing, scrolling and clicking listeners are called in the
 * order they were added.
 */
package com.renrato.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.renrato.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the current item between its neighbours. A vertical drag of one item
 * height moves to the next or previous item; a tap on a neighbour selects it.
 */
public class WheelView extends LinearLayout {
	/**
	 * Kept odd so one child sits in the centre: half = 5 / 2 = 2 puts the current item at child
	 * index 2.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final float DIMMED_ALPHA = 0.4f;

	private WheelViewAdapter viewAdapter = null;
	private int currentItem = 0;
	private boolean cyclic = false;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private int touchSlop;
	private float downY;
	private float lastY;
	/**
	 * Translation in pixels shared by every child while dragging; positive moves them down. It is
	 * 0 between gestures.
	 */
	private float offset;
	private boolean scrolling = false;

	/**
	 * A data change re-clamps currentItem to the new count without telling listeners, then
	 * rebinds; an invalidation first drops every child so no old view is reused.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			setCurrentItemInternal(currentItem, false);
			updateItems();
		}

		@Override
		public void onInvalidated() {
			removeAllViews();
			onChanged();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The observer moves from the old adapter to the new one, and all children are removed so no
	 * view built by the old adapter is handed to the new one for reuse.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		removeAllViews();
		setCurrentItemInternal(currentItem, false);
		updateItems();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		updateItems();
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItemInternal(index, true);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	/**
	 * Maps index into the adapter's range (wrapping when cyclic), or returns -1 if it is outside.
	 */
	private int resolveIndex(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return -1;
		}
		if (cyclic) {
			// The double modulo keeps negative indexes in range: with 10 items, -1 gives ((-1 %
			// 10) + 10) % 10 = 9, and 12 gives 2.
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	/**
	 * Cyclic wheels wrap the index and others clamp it: with 10 items, 15 becomes 9 and -3 becomes
	 * 0. An empty adapter leaves currentItem untouched. Listeners hear only real changes, and only
	 * when notify is true, which setCurrentItem passes; an unchanged item still rebinds.
	 */
	private void setCurrentItemInternal(int index, boolean notify) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int newItem = cyclic ? resolveIndex(index) : Math.max(0, Math.min(count - 1, index));
		if (newItem == currentItem) {
			updateItems();
			return;
		}
		int oldItem = currentItem;
		currentItem = newItem;
		updateItems();
		if (notify) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, oldItem, currentItem);
			}
		}
	}

	/**
	 * Rebinds the VISIBLE_ITEMS child views to the items around the current one.
	 */
	private void updateItems() {
		if (viewAdapter == null) {
			removeAllViews();
			return;
		}
		// Child i shows item currentItem - 2 + i. With current 0 on a non-cyclic wheel, children 0
		// and 1 resolve to -1 and get the adapter's empty item, or a bare View if it returns none,
		// so there are always five children.
		int half = VISIBLE_ITEMS / 2;
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			int index = resolveIndex(currentItem - half + i);
			View view = index >= 0 ? viewAdapter.getItem(index, old, this) : null;
			if (view == null) {
				view = viewAdapter.getEmptyItem(old, this);
			}
			if (view == null) {
				view = new View(getContext());
			}
			// A different view replaces the old one in the same slot, which keeps the children in
			// item order.
			if (view != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(view, i);
			}
			view.setAlpha(i == half ? 1f : DIMMED_ALPHA);
			// Children rebuilt in the middle of a drag take the current offset, so all rows keep
			// moving together.
			view.setTranslationY(offset);
		}
	}

	/**
	 * Assumes rows share the height evenly. It is 0 before layout or with no children, and the
	 * touch code then makes no drag steps and no tap selection.
	 */
	private int getItemHeight() {
		int count = getChildCount();
		return count > 0 ? getHeight() / count : 0;
	}

	private void setOffset(float value) {
		offset = value;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationY(offset);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || getItemsCount() == 0) {
			return false;
		}
		int itemHeight = getItemHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts with no offset and not scrolling; returning true claims the
			// rest of the gesture.
			downY = lastY = event.getY();
			scrolling = false;
			setOffset(0);
			return true;

		case MotionEvent.ACTION_MOVE:
			// A drag begins only once the finger is more than the touch slop from where it went
			// down; the parent, such as a scrolling list, is then asked not to take over the
			// gesture.
			if (!scrolling && Math.abs(event.getY() - downY) > touchSlop) {
				scrolling = true;
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			if (scrolling && itemHeight > 0) {
				// Each whole row of accumulated offset is traded for one item step and the
				// remainder is kept: with 60 px rows, an offset of 130 px down steps back two
				// items and leaves 10 px.
				float value = offset + event.getY() - lastY;
				// Dragging down brings the previous item to the centre, dragging up the next one.
				while (value >= itemHeight && (cyclic || currentItem > 0)) {
					value -= itemHeight;
					setCurrentItem(currentItem - 1);
				}
				while (value <= -itemHeight && (cyclic || currentItem < getItemsCount() - 1)) {
					value += itemHeight;
					setCurrentItem(currentItem + 1);
				}
				// Without wrapping, the first and last items can be pulled only half an item away.
				if (!cyclic && currentItem == 0) {
					value = Math.min(itemHeight / 2f, value);
				}
				if (!cyclic && currentItem == getItemsCount() - 1) {
					value = Math.max(-itemHeight / 2f, value);
				}
				setOffset(value);
			}
			// lastY follows every move, so the offset grows only by the motion since the previous
			// event.
			lastY = event.getY();
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				// Snap to the nearest item when released past half an item height.
				if (itemHeight > 0 && Math.abs(offset) > itemHeight / 2f) {
					// A positive offset means a downward drag, so the previous item is chosen;
					// listeners hear one more change before the offset is cleared.
					setCurrentItem(currentItem + (offset > 0 ? -1 : 1));
				}
				setOffset(0);
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP && itemHeight > 0) {
				int row = Math.min(getChildCount() - 1, (int) (event.getY() / itemHeight));
				int index = resolveIndex(currentItem + row - VISIBLE_ITEMS / 2);
				if (index >= 0) {
					setCurrentItem(index);
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(this, index);
					}
				}
				performClick();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
