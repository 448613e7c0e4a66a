/*
 * Turns a ListView into a drag-to-reorder list whose rows are picked up by a drag handle. On a
 * touch down over a row's handle, onInterceptTouchEvent snapshots the row into a bitmap, and
 * startDrag shows that bitmap in a separate untouchable window. After that, onTouchEvent moves
 * this ghost with the finger, finds the target row through getDropPosition and auto-scrolls near
 * the list edges. On release the DropListener gets the start and target positions, and stopDrag
 * removes the ghost and resets the shared DragState indices. The drag fields are set at touch down
 * and read by every later move, so they only hold meaning while floatingView is non-null.
 */
package com.elbevia.artrage.playstore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class TouchListView extends ListView {

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Member variables for pop-up TouchListView
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private ImageView floatingView;
	private ImageView floatingAltView;
	/**
	 * Window placement of the ghost image, created by startDrag and moved by updateDragPosition;
	 * its y is in screen coordinates.
	 */
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Member variables for dragging and dropping behaviour
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private int itemTouchOffset;
	/**
	 * Distance from the screen top to the list top, taken at touch down as raw y minus local y;
	 * adding it turns list coordinates into the screen coordinates used by the ghost window.
	 */
	private int screenOffset;
	/**
	 * Platform touch slop in pixels, used to widen the initial scroll zones around the touch-down
	 * point.
	 */
	private final int touchSlop;
	/**
	 * List-local y bounds: a move below scrollUpThreshold scrolls up and a move above
	 * scrollDownThreshold scrolls down.
	 */
	private int scrollDownThreshold;
	private int scrollUpThreshold;
	private int listHeight;
	private int itemHeight;
	/**
	 * Adapter positions handed to DropListener.drop as (startPosition, targetPosition) on release.
	 */
	private int targetPosition;
	private int startPosition;
	/**
	 * Lowest screen y allowed for the ghost's top edge; the default is replaced in the constructor
	 * and again in startDrag.
	 */
	private int maxDragY;
	private Rect hitRect;
	private Bitmap dragBitmap;

	private DragListener dragListener;
	private DropListener dropListener;
	private GestureDetector gestureDetector;

	private int removeMode;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Member variables for responding to touch events as they occur
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private int handleViewId;
	int lastTouchY;
	int previousPosition;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Instance initializer
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	{
		// Only modes 1 and 2 make addFooterView throw, so -1 leaves footers silently ignored.
		removeMode = -1;
		hitRect = new Rect();
		// Stays -1 until read from attributes or measured from the drag bitmap.
		itemHeight = -1;
		maxDragY = 1000;

		handleViewId = -1;
		lastTouchY = -1;
		previousPosition = 0;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		this.touchSlop = vc.getScaledTouchSlop();

		if (attrs != null) {
			TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs,
					Styleables.TouchListView, 0, 0);

			// Item height, drag handle view id and remove mode
			itemHeight = typedArray.getDimensionPixelSize(0, 0);
			handleViewId = typedArray.getResourceId(2, -1);
			removeMode = typedArray.getInt(4, -1);

			typedArray.recycle();
		}

		Point size = new Point();
		Display display = MainActivity.mainView.display;
		display.getSize(size);
		// Keeps the ghost above the bottom area, for example a screen of 1920 px, an item of 120
		// px and density 3 give 1920 - 120 - 264 = 1536.
		maxDragY = (int) (size.y - itemHeight - 88.f * MainActivity.density);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Private behaviour methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private int getDropPosition(int y) {
		int dropPosition;

		// With no children laid out the previous target is kept.
		if (getChildAt(0) == null) {
			dropPosition = targetPosition;
		} else {
			// Converts the ghost's top edge into a row index over the whole list, for example y
			// 250, offset 30, first visible 2, height 100 and child top -40 give (220 + 200 + 40)
			// / 100 = 4.
			int itemNumber = (y - itemTouchOffset + getFirstVisiblePosition()
					* itemHeight - getChildAt(0).getTop()) / itemHeight;

			// If the drop position is before the start position, adjust for the sliding items
			if (itemNumber < startPosition) itemNumber++;

			// When the ghost is at or above the top of a list scrolled fully up, the drop goes to
			// row 0.
			if (((y - itemTouchOffset) <= 0) && (getFirstVisiblePosition() == 0)
					&& (getChildAt(0).getTop() == 0)) {
				itemNumber = 0;
			}

			// Clamped to 0..count-1, so an empty list yields 0.
			dropPosition = Math.min(getCount() - 1, itemNumber);
			dropPosition = Math.max(0, dropPosition);
		}

		return dropPosition;
	}

	private void updateDragPosition(int x, int y) {
		// For example y 400, offset 30 and screenOffset 200 place the ghost at 570. It is then
		// limited by the last visible row and by maxDragY, and finally by the list top, which wins
		// if the bounds cross.
		layoutParams.y = y - itemTouchOffset + screenOffset;

		layoutParams.y = Math.min(screenOffset + itemHeight * (getChildCount() - 1),
				layoutParams.y);
		layoutParams.y = Math.min(maxDragY, layoutParams.y);
		layoutParams.y = Math.max(screenOffset, layoutParams.y);

		windowManager.updateViewLayout(floatingView, layoutParams);
	}

	/**
	 * Used to launch the dragging procedure. Includes the ghost object
	 * @param bitmap
	 * @param x
	 * @param y
	 */
	private void startDrag(Bitmap bitmap, int x, int y) {
		// Clears any earlier ghost and bitmap first; this also resets DragState, so callers must
		// set DragState indices after this call.
		stopDrag();

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = x;
		layoutParams.y = y - itemTouchOffset + screenOffset;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The ghost takes neither focus nor touches, so all events still reach this list while it
		// floats above.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;

		ImageView image = new ImageView(getContext());
		image.setImageBitmap(bitmap);
		// Right padding of one pod-button width leaves that strip of the ghost empty.
		image.setPadding(0, 0, (int) (getResources()
				.getDimension(R.dimen.pods_button_width)), 0);

		// The ghost owns this bitmap, and stopDrag recycles it.
		dragBitmap = bitmap;

		Point size = new Point();
		Display display = MainActivity.mainView.display;
		display.getSize(size);
		// Recomputed here because itemHeight has just been replaced by the snapshot height.
		maxDragY = (int) (size.y - itemHeight - 88.f * MainActivity.density);

		windowManager = (WindowManager) getContext().getSystemService(
				"window");
		windowManager.addView(image, layoutParams);
		floatingView = image;
	}

	private void updateScrollZones(int y) {
		// Change if block as per need ie increase or remove threshold
		if (y >= (listHeight / 3)) {
			scrollUpThreshold = itemHeight;
		}

		// change if block as per need ie increase or remove threshold
		if (y <= (listHeight * 2 / 3)) {
			scrollDownThreshold = listHeight - itemHeight;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Public method for stopping drag mid-way
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Method public to allow members of the View to stop any dragging mid-way.
	 */
	public void stopDrag() {
		// Reset before the null checks so the shared indices are cleared even when no ghost
		// exists.
		DragState.draggedIndex = -1;
		DragState.dropIndex = -1000;
		if (floatingView != null) {
			WindowManager wm = (WindowManager) getContext()
					.getSystemService("window");
			wm.removeView(floatingView);
			// The image is detached before the bitmap it shows is recycled below.
			floatingView.setImageDrawable(null);
			floatingView = null;
		}
		if (floatingAltView != null) {
			WindowManager wm = (WindowManager) getContext()
					.getSystemService("window");
			wm.removeView(floatingAltView);
			floatingAltView.setImageDrawable(null);
			floatingAltView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Protected method for checking for an item touch
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean hasDragHandle(View child) {
		// A row counts as draggable when it contains a view with the handle id.
		View dragHandle = child.findViewById(handleViewId);

		return dragHandle != null;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods for adding/removing footers and setting drag/drop listeners
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Footer views are not added.
	 *
	 * @param v footer view
	 * @throws RuntimeException when touchlist is defined with remove mode
	 */
	@Override
	public final void addFooterView(View v) {
		// With remove mode 1 or 2 this throws; otherwise it returns without adding a footer.
		if ((removeMode == 2) || (removeMode == 1)) {
			throw new RuntimeException("Footers are not supported with TouchListView in conjunction with remove_mode");
		}
	}

	/**
	 * Footer views are not added.
	 *
	 * @param v           footer view
	 * @param data        data object
	 * @param isSelectable whether list item should be selectable or not
	 * @throws RuntimeException when touchlist is defined with remove mode
	 */
	@Override
	public final void addFooterView(View v, Object data, boolean isSelectable) {
		if ((removeMode == 2) || (removeMode == 1)) {
			throw new RuntimeException("Footers are not supported with TouchListView in conjunction with remove_mode");
		}
	}

	/**
	 * Add a header view, currently not supported.
	 *
	 * @param v header view
	 * @throws RuntimeException on invocation
	 */
	@Override
	public final void addHeaderView(View v) {
		// Headers are always rejected, whatever the remove mode.
		throw new RuntimeException("Headers are not supported with TouchListView");
	}

	/**
	 * Add a header view, currently not supported.
	 *
	 * @param v           header view
	 * @param data        data object
	 * @param isSelectable whether list item should be selectable or not
	 * @throws RuntimeException on invocation
	 */
	@Override
	public final void addHeaderView(View v, Object data, boolean isSelectable) {
		throw new RuntimeException("Headers are not supported with TouchListView");
	}

	/**
	 * Set the drag listener to receive callbacks when items are dragged.
	 *
	 * @param l DragListener to handle drag events
	 */
	public void setDragListener(DragListener l) {
		this.dragListener = l;
	}

	/**
	 * Set the drop listener to receive callbacks upon completion of dragging.
	 *
	 * @param l DropListener to handle drop events
	 */
	public void setDropListener(DropListener l) {
		this.dropListener = l;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Overriding ListView behaviour for onInterceptTouchEvent etc.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		// Drag handling only starts when at least one listener is set; otherwise the list behaves
		// as a plain ListView.
		if (dragListener != null || dropListener != null) {
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					int itemNumber = pointToPosition(x, y);

					if (itemNumber == AdapterView.INVALID_POSITION)
						break;

					// Converts the adapter position into an index among the visible children.
					View item = getChildAt(itemNumber - getFirstVisiblePosition());

					if (hasDragHandle(item)) {
						// Distance from the row's top to the finger, kept so the ghost keeps the
						// same grip point while moving.
						itemTouchOffset = y - (item.getTop());
						screenOffset = (int) ev.getRawY() - y;

						int relativeToWindowX = x;
						View dragHandle = item.findViewById(handleViewId);
						hitRect.left = dragHandle.getLeft();
						hitRect.right = dragHandle.getRight();
						hitRect.top = dragHandle.getTop();
						hitRect.bottom = dragHandle.getBottom();

						/** Check if on the drag handle */
						if (hitRect.left < relativeToWindowX && relativeToWindowX < hitRect.right) {
							item.setDrawingCacheEnabled(true);
							int backgroundColorId;

							Drawable previousBackground = item.getBackground();
							Drawable drawable = item.findViewById(R.id.single_layer_base).getBackground();

							// Backgrounds are made transparent and the layer buttons hidden so the
							// snapshot holds only the row content.
							item.setBackgroundColor(Color.TRANSPARENT);
							item.findViewById(R.id.layer_buttons).setVisibility(View.INVISIBLE);
							item.findViewById(R.id.single_layer_base).setBackgroundColor(Color.TRANSPARENT);
							// The cache is copied before caching is turned off below, so the
							// bitmap outlives it.
							Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

							int sdk = android.os.Build.VERSION.SDK_INT;

							item.setDrawingCacheEnabled(false);
							// setBackground exists only from Jelly Bean, so older versions use
							// setBackgroundDrawable.
							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								item.setBackgroundDrawable(previousBackground);
							} else {
								item.setBackground(previousBackground);
							}

							item.findViewById(R.id.layer_buttons).setVisibility(View.VISIBLE);
							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								item.findViewById(R.id.single_layer_base).setBackgroundDrawable(drawable);
							} else {
								item.findViewById(R.id.single_layer_base).setBackground(drawable);
							}

							try {
								// Re-highlights the row from its numeric tag: lime green when it
								// is the selected layer, transparent otherwise. A tag that is not
								// a number keeps the restored drawable.
								int layerTag = Integer.parseInt(item.getTag().toString());

								if (layerTag == (LayerState.getSelectedLayerIndex())) {
									backgroundColorId = R.color.lime_green;
									item.findViewById(R.id.single_layer_base).setBackgroundColor(getContext().getResources().getColor(backgroundColorId));
								} else {
									backgroundColorId = R.color.transparent;
									item.findViewById(R.id.single_layer_base).setBackgroundColor(getContext().getResources().getColor(backgroundColorId));
								}
							} catch (NumberFormatException nfe) {
								// Do nothing
							}

							getGlobalVisibleRect(new Rect(), null);

							// Row height is taken from the snapshot, and getDropPosition and the
							// scroll zones then use it.
							itemHeight = bitmap.getHeight();
							Logger.log("listItem normalHeight = " + itemHeight + " ("
									+ "total: " + (getCount() * itemHeight) + ")");

							// Raw x minus local x is the list's left edge on screen, so the ghost
							// lines up with the row.
							int bitmapX = (int) (ev.getRawX() - ev.getX());
							startDrag(bitmap, bitmapX, y);

							// Stores the index counted from the end of the list, for example 5
							// items with row 1 give 3. It must come after startDrag, whose
							// stopDrag resets it.
							DragState.draggedIndex = getCount() - itemNumber - 1;

							// The original row is dimmed to 30% while its ghost is dragged.
							item.setAlpha(0.3f);
							targetPosition = itemNumber;
							startPosition = targetPosition;

							listHeight = getHeight();
							int touchSlop = this.touchSlop;
							// Initial zones reach no farther than one touch slop past the touch
							// point, for example a touch at y 50 with slop 24 and item 100 gives
							// an up threshold of 26. This stops a drag that starts near an edge
							// from scrolling at once.
							scrollUpThreshold = Math.min(y - touchSlop, itemHeight);
							scrollDownThreshold = Math.max(y + touchSlop, listHeight - itemHeight);
							// Intercepting sends the rest of the gesture to onTouchEvent.
							return true;
						}

						// A touch outside the handle leaves no ghost, so onTouchEvent passes
						// events to ListView.
						floatingView = null;
					}
					break;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}

		int scrollSpeed;
		boolean dropSuccessful = false;

		// Runs on every release even without a drag, whenever a dropListener is set.
		if (ev.getAction() == MotionEvent.ACTION_CANCEL
				|| ev.getAction() == MotionEvent.ACTION_UP) {
			if (this.dropListener != null) {
				(this.dropListener).onTouchReleased();
			}
		}

		// Without a listener or an active ghost, normal ListView touch handling applies.
		if ((dragListener == null && dropListener == null) || (floatingView == null)) {
			return super.onTouchEvent(ev);
		}

		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				Rect hitRect = this.hitRect;
				floatingView.getDrawingRect(hitRect);

				// When a drop listener exists, the ghost is not removed here, and drop receives
				// the positions.
				if (this.dropListener != null) {
					this.dropListener.drop(startPosition, targetPosition);
					dropSuccessful = true;
				}

				// Without a drop listener, the drag is torn down here and the layers adapter is
				// refreshed.
				if (!dropSuccessful) {
					stopDrag();
					MainActivity.mainView.layersManager.adapter.notifyDataSetChanged();
				}

				break;
			}
			// No break: a down event falls through to the move handling, so the ghost is
			// positioned at once.
			case MotionEvent.ACTION_DOWN: {
				int downTouchY = (int) ev.getY();
				lastTouchY = downTouchY;
			}
			case MotionEvent.ACTION_MOVE: {
				int x = (int) ev.getX();
				int y = (int) ev.getY();

				updateDragPosition(x, y);

				// This local hides the field, which is then updated from it.
				int targetPosition = getDropPosition(y);
				previousPosition = targetPosition;
				this.targetPosition = targetPosition;

				if (targetPosition >= 0) {
					this.targetPosition = targetPosition;

					updateScrollZones(y);

					if (y > scrollDownThreshold) {
						// Scrolls 16 dp per move event, for example 32 px at density 2.
						scrollSpeed = (int) (16 * MainActivity.density);
					} else if (y < scrollUpThreshold) {
						scrollSpeed = -(int) (16 * MainActivity.density);
					} else {
						scrollSpeed = 0;
					}

					if (scrollSpeed != 0) {
						// Scrolls by moving the row at the list's vertical middle: its top shifts
						// by minus the speed through setSelectionFromTop.
						int centerPosition = pointToPosition(0, listHeight / 2);

						if (centerPosition == AdapterView.INVALID_POSITION) {
							// If the middle falls on a divider, a point one divider height plus 64
							// px lower is tried.
							centerPosition = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
						}
						View requiredView = getChildAt(centerPosition - getFirstVisiblePosition());

						if (requiredView != null) {
							int newTop = requiredView.getTop() - scrollSpeed;
							setSelectionFromTop(centerPosition, newTop);
						}
					}
				}

				lastTouchY = y;
				break;
			}
		}
		// Every event is consumed while a ghost exists.
		return true;
	}
}
