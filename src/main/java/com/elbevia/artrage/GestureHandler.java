/*
 * Keeps one PointerState copy of the current event and routes each onTouchEvent call by its masked
 * action. The first finger records the down point, time and the item under it. A second finger
 * snapshots that item's layout into start along with the finger span, angle and midpoint. Later
 * moves either scale and rotate from that snapshot, drag by the shift since the last move, or
 * sample colour. selected, downTime and tapCount last from a down to the up or cancel that ends
 * it, while lastTapTime carries across touches for double taps.
 */
package com.elbevia.artrage;

import android.view.MotionEvent;

/**
 * Turns the touches on the reference overlay into calls on its RefListener: one finger samples the
 * colour under it (or drags, where the listener allows it), two fingers move, scale and rotate the
 * item under them, and a short touch that did not move is a tap (two within 300 ms a double tap).
 */
public class GestureHandler<T> {

	/** What the overlay does for the gestures. */
	public interface RefListener<T> {
		T findRefAt(PointerState ptr);
		boolean onRefDrag(T selected, MenuInfo menu, PointerState ptr);
		void sampleColorAt(PointerState ptr, int tapCount, float x, float y);
		void setSamplingBitmap(PointerState ptr);
		void setSampleDownTime(long time);
		void setMoved(boolean moved);
		boolean isMoved();
		boolean isLocked();
		void onSelectionCleared();
		void clearSelection();
		void layoutRefMenu(T movingItem, MenuInfo outInfo);
		void onRefReleased(T selected, PointerState ptr);
		void onRefTapped(PointerState ptr, boolean doubleTap);
		void setPinching(boolean pinching);
		boolean isPinching();
		boolean isDragAllowed(PointerState ptr, T ref);
		boolean isSelectMode();
		void setSelectMode(boolean on);
	}

	/** The pointers of the current touch event. */
	public static class PointerState {
		/**
		 * At most ten pointers are recorded; further pointers of an event are dropped by set.
		 */
		private static final int MAX = 10;
		private float[] xs = new float[MAX], ys = new float[MAX], sizes = new float[MAX];
		private int count, action;
		private boolean down;

		void set(MotionEvent event) {
			// Clamped so the fixed ten-slot arrays are not overrun when more fingers touch.
			count = Math.min(event.getPointerCount(), MAX);
			for (int i = 0; i < count; i++) {
				xs[i] = event.getX(i);
				ys[i] = event.getY(i);
				sizes[i] = event.getSize(i);
			}
			action = event.getActionMasked();
			// Only the final up or a cancel makes down false; a pointer-up while other fingers
			// stay still counts as down.
			down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		/**
		 * Copies every slot regardless of count, so this state ends up equal to other.
		 */
		public void set(PointerState other) {
			System.arraycopy(other.xs, 0, xs, 0, MAX);
			System.arraycopy(other.ys, 0, ys, 0, MAX);
			System.arraycopy(other.sizes, 0, sizes, 0, MAX);
			count = other.count;
			action = other.action;
			down = other.down;
		}

		public boolean isDown() { return down; }
		public float[] getXs() { return xs; }
		public float[] getYs() { return ys; }
		public float[] getSizes() { return sizes; }
		public int getPointerCount() { return count; }
		/** The first pointer, or the middle of the first two. */
		public float getX() { return count > 1 ? (xs[0] + xs[1]) / 2 : xs[0]; }
		public float getY() { return count > 1 ? (ys[0] + ys[1]) / 2 : ys[0]; }
		public int getAction() { return action; }

		/**
		 * Distance between the first two pointers, 0 with one pointer; the pinch code then keeps
		 * ratio 1. Example: pointers at (0,0) and (30,40) give 50.
		 */
		float getSpan() {
			return count > 1 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0;
		}

		/**
		 * Angle in radians of the line from the first pointer to the second, from atan2 so in
		 * -π..π; 0 with one pointer.
		 */
		float getAngle() {
			return count > 1 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0;
		}
	}

	/** Position, scale and angle of the item being moved. */
	public static class MenuInfo {
		/**
		 * scale is the uniform factor, used when updateScaleXY is false; scaleX and scaleY are
		 * used when it is true, as TransformableItem.updatePosition reads them.
		 */
		private float x, y, scale = 1, scaleX = 1, scaleY = 1, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void setPositionAndScale(float x, float y, boolean updateScale, float scale,
				boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.x = x;
			this.y = y;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getX() { return x; }
		public float getY() { return y; }
		public float getScale() { return scale; }
		public float getScaleX() { return scaleX; }
		public float getScaleY() { return scaleY; }
		public float getAngle() { return angle; }
		public boolean isScaleXY() { return updateScaleXY; }
		public boolean isRotating() { return updateAngle; }
	}

	/**
	 * A tap must end within 300 ms of its down, and a down within 300 ms of the last tap's end
	 * raises tapCount.
	 */
	private static final long TAP_TIME = 300;
	/**
	 * Movement from downX/downY past this many pixels marks the touch as moved, so it can no
	 * longer be a tap.
	 */
	private static final float TAP_SLOP = 20;

	private final RefListener<T> listener;
	private MainView mainView;
	private final PointerState ptr = new PointerState();
	/**
	 * Item layout captured when a pinch begins; every pinch move is computed from it, so per-move
	 * rounding does not pile up.
	 */
	private final MenuInfo start = new MenuInfo();
	/**
	 * Scratch layout refilled on each move and handed to onRefDrag.
	 */
	private final MenuInfo current = new MenuInfo();
	private T selected;
	/**
	 * downX/downY start at the down point but advance on each one-finger drag step, so the slop
	 * test after a drag measures from the last drag point.
	 */
	private float downX, downY, startSpan, startAngle, startX, startY;
	private long downTime, lastTapTime;
	private int tapCount;

	public GestureHandler(RefListener<T> listener) {
		this.listener = listener;
	}

	public void setMainView(MainView mainView) {
		this.mainView = mainView;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Copied first so every branch and listener call sees this event's pointers.
		ptr.set(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ptr.getX();
				downY = ptr.getY();
				downTime = event.getEventTime();
				listener.setMoved(false);
				listener.setSampleDownTime(downTime);
				listener.setSamplingBitmap(ptr);
				selected = listener.findRefAt(ptr);
				// Example: a down 200 ms after the previous tap's up raises tapCount to 2; a down
				// 400 ms after resets it to 1.
				tapCount = downTime - lastTapTime < TAP_TIME ? tapCount + 1 : 1;
				// Tells the caller whether the down landed on an item.
				return selected != null;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the arrival of exactly the second finger starts a pinch; a third finger
				// just returns true.
				if (ptr.getPointerCount() == 2) {
					// A touch that began on empty space can still pick an item, looked up with the
					// two-finger state.
					if (selected == null)
						selected = listener.findRefAt(ptr);
					// With no item or a locked one, pinching stays off, so moves fall through to
					// dragging or sampling.
					if (selected != null && !listener.isLocked()) {
						listener.setPinching(true);
						// Fills start with the item's current position, scale and angle, the base
						// all pinch moves work from.
						listener.layoutRefMenu(selected, start);
						startSpan = ptr.getSpan();
						startAngle = ptr.getAngle();
						startX = ptr.getX();
						startY = ptr.getY();
					}
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.hypot(ptr.getX() - downX, ptr.getY() - downY) > TAP_SLOP)
					listener.setMoved(true);
				// With no item, moves are reported unhandled and neither drag nor sample.
				if (selected == null)
					return false;
				if (listener.isPinching() && ptr.getPointerCount() > 1) {
					// Example: fingers 100 apart at the start and 150 now give ratio 1.5, turning
					// start scale 2 into 3; a zero start span keeps ratio 1 instead of dividing by
					// zero.
					float ratio = startSpan > 0 ? ptr.getSpan() / startSpan : 1;
					// Rotation is the change in the finger line's angle, added only when the start
					// layout says the item rotates.
					float turn = ptr.getAngle() - startAngle;
					// Position follows the midpoint's shift since the pinch began; start.isScaleXY
					// picks uniform or per-axis scaling.
					current.setPositionAndScale(start.getX() + ptr.getX() - startX, start.getY() + ptr.getY() - startY,
							!start.isScaleXY(), start.getScale() * ratio, start.isScaleXY(),
							start.getScaleX() * ratio, start.getScaleY() * ratio,
							start.isRotating(), start.getAngle() + (start.isRotating() ? turn : 0));
					listener.onRefDrag(selected, current, ptr);
				} else if (!listener.isPinching() && listener.isDragAllowed(ptr, selected)) {
					// The item's present layout is read fresh each step and moved by the shift
					// since the previous step.
					listener.layoutRefMenu(selected, current);
					current.setPositionAndScale(current.getX() + ptr.getX() - downX, current.getY() + ptr.getY() - downY,
							!current.isScaleXY(), current.getScale(), current.isScaleXY(),
							current.getScaleX(), current.getScaleY(), current.isRotating(), current.getAngle());
					// Advanced so the next step adds only new motion.
					downX = ptr.getX();
					downY = ptr.getY();
					listener.onRefDrag(selected, current, ptr);
				} else if (!listener.isPinching()) {
					// Neither pinching nor allowed to drag: the finger samples colour where it is,
					// with this touch's tap count.
					listener.sampleColorAt(ptr, tapCount, ptr.getX(), ptr.getY());
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// The lifting finger is still counted here, so 2 means one finger remains and the
				// pinch ends; lifting one of three keeps it.
				if (ptr.getPointerCount() <= 2)
					listener.setPinching(false);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A tap needs a real up rather than a cancel, no move past the slop, no pinch, and
				// under 300 ms since the down.
				boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && !listener.isMoved()
						&& !listener.isPinching() && event.getEventTime() - downTime < TAP_TIME;
				if (selected != null)
					listener.onRefReleased(selected, ptr);
				// Pinching and selection are reset on each up or cancel, tap or not.
				listener.setPinching(false);
				listener.onSelectionCleared();
				if (tap) {
					listener.onRefTapped(ptr, tapCount > 1);
					// Set only for taps, so a following down counts toward a double tap only after
					// a tap.
					lastTapTime = event.getEventTime();
				}
				boolean had = selected != null;
				selected = null;
				// Consumed when an item was held or the touch was a tap.
				return had || tap;
		}
		// Any other action is reported unhandled.
		return false;
	}
}
