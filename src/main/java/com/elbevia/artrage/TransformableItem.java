package com.elbevia.artrage;

import android.content.res.Resources;

/**
 * An item on the reference overlay (ReferenceView2) that can be moved, scaled and rotated by
 * GestureHandler. The box left/top/right/bottom is the unrotated box around (centerX, centerY);
 * rotation is in radians.
 */
public abstract class TransformableItem {

	/** Bounds of a reference image's scale. */
	public static float minScale = 0.1f;
	public static float maxScale = 10.0f;

	protected float centerX, centerY;
	protected float scaleX = 1.0f, scaleY = 1.0f;
	protected float rotation, rotationBase;
	protected float baseWidth, baseHeight;
	protected float left, top, right, bottom;
	protected float percentX, percentY;
	protected float sourceLeft, sourceTop, sourceScale = 1.0f;
	protected boolean flipX, flipY;
	public boolean locked = false;

	private boolean visible = true;
	private boolean selected = false;

	public TransformableItem(Resources resources) {
	}

	public abstract int getZOrder();

	public abstract void setZOrder(int zOrder);

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public float getX() {
		return centerX;
	}

	public float getY() {
		return centerY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getRotation() {
		return rotation;
	}

	public float getBaseRotation() {
		return rotationBase;
	}

	public float getWidth() {
		return baseWidth;
	}

	public float getHeight() {
		return baseHeight;
	}

	/**
	 * True when (x, y) lies inside the rotated box: the point is turned back by the rotation about
	 * the box's middle and tested against the unrotated box.
	 */
	public boolean contains(float x, float y) {
		float mx = (left + right) / 2, my = (top + bottom) / 2;
		double cos = Math.cos(-rotation), sin = Math.sin(-rotation);
		float dx = x - mx, dy = y - my;
		float rx = (float) (mx + dx * cos - dy * sin);
		float ry = (float) (my + dx * sin + dy * cos);
		return rx >= left && rx <= right && ry >= top && ry <= bottom;
	}

	/**
	 * Takes the position, scale and angle that the gesture worked out. A locked item does not
	 * move. Returns whether the item changed.
	 */
	public boolean updatePosition(GestureHandler.MenuInfo info) {
		if (locked)
			return false;
		float sx = info.isScaleXY() ? info.getScaleX() : info.getScale();
		float sy = info.isScaleXY() ? info.getScaleY() : info.getScale();
		sx = Math.max(minScale, Math.min(maxScale, sx));
		sy = Math.max(minScale, Math.min(maxScale, sy));
		float angle = info.isRotating() ? info.getAngle() : rotation;
		if (info.getX() == centerX && info.getY() == centerY && sx == scaleX && sy == scaleY && angle == rotation)
			return false;
		centerX = info.getX();
		centerY = info.getY();
		scaleX = sx;
		scaleY = sy;
		rotation = angle;
		left = centerX - baseWidth * scaleX / 2.0f;
		top = centerY - baseHeight * scaleY / 2.0f;
		right = centerX + baseWidth * scaleX / 2.0f;
		bottom = centerY + baseHeight * scaleY / 2.0f;
		return true;
	}
}
