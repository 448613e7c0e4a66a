package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbevia.artrage.playstore.R;

/**
 * ListView with drag-to-reorder. A bitmap copy of the grabbed row floats in its own window above
 * the list and follows the finger. The drop positions go to the DropListener.
 */
public class TouchListView extends ListView {
	private DragListener dragListener;
	private DropListener dropListener;
	private int dragPos;         // which item is being dragged
	private int dropPos;         // where to drop it
	private int touchOffsetY;	 // where on the item the user grabbed it
	private int listHeight;
	private int touchOffsetRawY; // offset between raw and view-relative y
	/**
	 * Replaced by the grabbed row's bitmap height when a drag starts.
	 */
	private int itemHeight = -1;
	private int maxDragY = 1000; // limit drag within screen size
	private int handleId = -1;
	private int removeMode = -1;
	private int upperBound;
	private int lowerBound;
	private final int touchSlop;   

	private ImageView dragViewBase;
	private ImageView dragView;
	private GestureDetector gestureDetector;
	
	private Bitmap dragBitmap;
	private Rect hitRect = new Rect();

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	public interface DragListener {
	}

	public interface DropListener {
		/**
		 * called when the dragged item is dropped.
		 * note that it might have been dropped on the original place, check if fromPosition != toPosition before acting.
		 * @param fromPosition
		 * @param toPosition
		 */
		public void drop(int fromPosition, int toPosition);
		public void cancelDrag();
	}

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if(attrs != null) {
			TypedArray a =  getContext().obtainStyledAttributes(attrs, Styleable.touchListViewAttrs, 0, 0);
			// Attributes are read by index into Styleable.touchListViewAttrs.
			itemHeight = a.getDimensionPixelSize(3, 0);
			handleId = a.getResourceId(2, -1);
			removeMode = a.getInt(4, -1);
			a.recycle();
		}

		Point screenDimension = new Point();
		AppGlobals.display.getSize(screenDimension);	
		// Keeps the floating row one row plus 88 scaled px above the screen bottom. It is
		// recomputed in createDragView because itemHeight changes by then.
		maxDragY = (int) (screenDimension.y - itemHeight - 88*MainActivity.uiScale);
	}

	/*
	 * Adjusts the bounds beyond which dragging scrolls the list
	 */	
	private void autoScroll(int y) {
		int height = listHeight;
		// Initial bounds include the touch slop around the grab point, so scrolling does not start
		// at once. Once the finger crosses into the middle third, each bound relaxes to one row
		// from its edge.
		if (y >= height / 3) {
			upperBound = itemHeight;
		}
		if (y <= (2 * height / 3)) {
			lowerBound = height - itemHeight;
		}		
	}

	/**
	 * Moves the drag view inside of the ListView bounds
	 * 
	 * @param x
	 * @param y
	 */
	private void updateDragView(int x, int y) {
		// Only y moves. It is clamped between the list's top on screen and the lower of the last
		// visible row and maxDragY.
		layoutParams.y = Math.max(touchOffsetRawY, Math.min(Math.min((getChildCount() - 1) * itemHeight + touchOffsetRawY, maxDragY), y - touchOffsetY + touchOffsetRawY));
		windowManager.updateViewLayout(dragView, layoutParams);
	}

	/**
	 * Finds the list item under the reference y-offset
	 * 
	 * @param y
	 * @return
	 */
	private int getDragTargetPosition(int y) {
		if(null == getChildAt(0)) {
			return  dropPos;
		}
		// Example: itemHeight 100, touchOffsetY 30, y 280, first visible 2, first child top -40.
		// That gives (250 + 200 + 40) / 100 = 4.
		int position = (y - touchOffsetY + getFirstVisiblePosition() * itemHeight - getChildAt(0).getTop()) / itemHeight;
		if(position < dragPos) {
			position++;
		}
		if ((y - touchOffsetY) <= 0 && getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0) { // top of list
			position = 0;
		}
		// Clamped to valid adapter positions. With no children, the previous dropPos is returned.
		return Math.max(0, Math.min(getCount()-1, position));
	}

	/**
	 * Sets up a view that will be used for dragging from the given bitmap
	 * @param bitmap
	 * @param x
	 * @param y
	 */
	private void createDragView(Bitmap bitmap, int x, int y) {
		// Removes any earlier floating view and recycles its bitmap, so only one exists at a time.
		stopDrag();
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = x;
		layoutParams.y = y - touchOffsetY + touchOffsetRawY;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCHABLE lets touches keep reaching the list beneath the floating view.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;

		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bitmap);
		imageView.setPadding(0, 0, (int)getResources().getDimension(R.dimen.pods_button_width), 0);
		// This bitmap is owned here and recycled by stopDrag.
		dragBitmap = bitmap;

		Point screenDimension = new Point();
		AppGlobals.display.getSize(screenDimension);
		maxDragY = (int) (screenDimension.y - itemHeight - 88*MainActivity.uiScale);
		
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(imageView, layoutParams);

		dragView = imageView;
	}

	@Override
	public final void addFooterView(View v) {
		// Footers are rejected for remove modes 1 and 2. Otherwise the call is passed on to
		// super.
		if(removeMode == 2 || removeMode == 1) {
			throw new RuntimeException("Footers are not supported with TouchListView in conjunction with remove_mode");
		}
		super.addFooterView(v);
	}

	@Override
	public final void addFooterView(View v, Object data, boolean isSelectable) {
		if(removeMode == 2 || removeMode == 1) {
			throw new RuntimeException("Footers are not supported with TouchListView in conjunction with remove_mode");
		}
		super.addFooterView(v, data, isSelectable);
	}

	@Override
	public final void addHeaderView(View v) {
		// Headers would shift every position the drag math computes.
		throw new RuntimeException("Headers are not supported with TouchListView");
	}

	@Override
	public final void addHeaderView(View v, Object data, boolean isSelectable) {
		throw new RuntimeException("Headers are not supported with TouchListView");
	}

	protected boolean hasDragHandle(View view) {
		return view.findViewById(handleId) != null;
	}

	public void stopDrag() {
		// Also resets LayersAdapter's static drag state.
		LayersAdapter.selectedLayerId = -1;
		LayersAdapter.dragPosition = -1000;
		if (dragView != null)
		{
			((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragViewBase != null) {
			((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragViewBase);
			dragViewBase.setImageDrawable(null);
			dragViewBase = null;
		}
		
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	@Override @SuppressLint("NewApi")
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((dragListener != null || dropListener != null) && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum != AdapterView.INVALID_POSITION) {
				View item = getChildAt(itemnum - getFirstVisiblePosition());
				// A drag starts only on ACTION_DOWN over a row with a handle, and only the
				// handle's x range is checked.
				if(hasDragHandle(item) ) {		
					touchOffsetY = y - item.getTop();
					touchOffsetRawY = (int) ev.getRawY() - y;
					View dragHandle = item.findViewById(handleId);
					Rect r = hitRect;
					r.left = dragHandle.getLeft();
					r.right = dragHandle.getRight();
					r.top = dragHandle.getTop();
					r.bottom = dragHandle.getBottom();
					if (r.left < x && x < r.right) {
						item.setDrawingCacheEnabled(true);
						// Create a copy of the drawing cache so that it does not get recycled
						// by the framework when the list tries to clean up memory
						Drawable background = item.getBackground();
						Drawable backgroundOfBase = item.findViewById(R.id.single_layer_base).getBackground();
						// Background and buttons are cleared before the snapshot so the floating
						// image shows only the row content; both are restored right after.
						item.setBackgroundColor(Color.TRANSPARENT);
						item.findViewById(R.id.layer_buttons).setVisibility(View.INVISIBLE);
						item.findViewById(R.id.single_layer_base).setBackgroundColor(Color.TRANSPARENT);
						// Copied before the cache is disabled so the bitmap outlives it.
						Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
						// Revert the item to the normal background...
						int sdk = android.os.Build.VERSION.SDK_INT;
						item.setDrawingCacheEnabled(false);
						if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							item.setBackgroundDrawable(background);
						} else {
							item.setBackground(background);
						}
						item.findViewById(R.id.layer_buttons).setVisibility(View.VISIBLE);
						View layerBase = item.findViewById(R.id.single_layer_base);
						if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							layerBase.setBackgroundDrawable(backgroundOfBase);
						} else {
							layerBase.setBackground(backgroundOfBase);
						}
						// highlight the item if it is the saved slot
						try {
							// A non-numeric tag is ignored, leaving the restored background.
							if(Integer.parseInt(item.getTag().toString()) == SwatchData.getSavedSlot()) {
								item.findViewById(R.id.single_layer_base).setBackgroundColor(this.getContext().getResources().getColor(R.color.lime_green)); // select
							} else {
								item.findViewById(R.id.single_layer_base).setBackgroundColor(this.getContext().getResources().getColor(R.color.transparent)); // unselect
							}
						} catch(NumberFormatException nfe) {
						}
						
						Rect listItemRect = new Rect();                    
						getGlobalVisibleRect(listItemRect, null);
						itemHeight = bitmap.getHeight();

						AppGlobals.logDebug("listItem normalHeight = "+itemHeight + " (total: " + getCount() * itemHeight + ")");

						createDragView(bitmap, (int) (ev.getRawX() - ev.getX()), y);
						// Counted from the end of the list: count 5 and itemnum 1 give 3.
						LayersAdapter.selectedLayerId = getCount() - itemnum - 1;
						
						// The original row stays in place, dimmed, while its copy floats.
						item.setAlpha(0.3f);
						
						dropPos = dragPos = itemnum;
						listHeight = getHeight();
						int touchSlop = this.touchSlop;
						upperBound = Math.min(y - touchSlop, itemHeight);
						lowerBound = Math.max(y + touchSlop, listHeight - itemHeight);
						return true;
					}
					dragView = null;
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}
	
	int lastY = -1;			// y of the last handled touch event
	int lastDropPos = 0;  // last computed drop position
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		
		// cancel the drag when the gesture ends
		if ( ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP ) {
			// Runs on every up or cancel, even without a drag, when a drop listener is set.
			if (dropListener != null) {
				dropListener.cancelDrag();
			}
		}

		if ((dragListener != null || dropListener != null) && dragView != null) {
			int action = ev.getAction(); 
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = hitRect;
				dragView.getDrawingRect(r);
				if( dropListener != null) {
					// With a drop listener, the floating view is left in place here; stopDrag runs
					// only without one.
					dropListener.drop(dragPos, dropPos);
				} else {
					stopDrag();
				}
				return true;
			case MotionEvent.ACTION_DOWN:
				// Falls through so a down also moves the floating view.
				lastY = (int) ev.getY();
				// a new touch updates the drag view like a move
			case MotionEvent.ACTION_MOVE:
				int x = (int) ev.getX();
				int y = (int) ev.getY();

				updateDragView(x, y);

				int tmpDropPos = getDragTargetPosition(y);
				dropPos = tmpDropPos;
				lastDropPos = tmpDropPos;
				if (tmpDropPos >= 0) {
					dropPos = tmpDropPos;
					autoScroll(y);
					int deltaY = 0;
					if (y > lowerBound) {
						// scroll the list up a bit
						deltaY = (int)(16*MainActivity.uiScale);
					} else if (y < upperBound) {
						// scroll the list down a bit
						deltaY = -(int)(16*MainActivity.uiScale);
					}
					if (deltaY != 0) {
						// Scrolls by re-anchoring the mid-list row 16 scaled px up or down.
						int position = pointToPosition(0, listHeight / 2);
						if (AdapterView.INVALID_POSITION == position) {
							// Second probe, below the divider, in case mid-list hits a gap between
							// rows.
							position = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
						}
						View selected = getChildAt(position - getFirstVisiblePosition());
						if (selected != null) {
							setSelectionFromTop(position, selected.getTop() - deltaY);
						}
					}
				}
				lastY = y;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}
	
	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}
}
