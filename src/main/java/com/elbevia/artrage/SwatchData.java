/*
 * Holds image state for one swatch: a bitmap with scale, alpha and angle, an index that defaults
 * to -1, and a label. The constructor ignores its Context. savedSlot is static, so a single value
 * is shared by every instance.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;

public class SwatchData {
	
	public SwatchData(Context context) {
		
	}
	
	private Bitmap bitmap;
	private float scale = 1.0f, alpha = 1.0f, angle = 0.0f;
	private int index = -1;
	private String label = "";
	private static int savedSlot;
	
	public static int getSavedSlot() {
		return savedSlot;
	}
	public static void setSavedSlot(int savedSlot) {
		SwatchData.savedSlot = savedSlot;
	}
	public int getIndex() {
		return index;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public float getScale() {
		return scale;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
}
