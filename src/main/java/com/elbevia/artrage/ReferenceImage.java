/*
 * Holds one reference image's bitmap together with its opacity, layer and source indices, scale,
 * rotation and id. After construction only the id and the opacity can change. The loaded flag
 * starts false, and no member here sets it to true.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;

public class ReferenceImage
{
	/**
	 * Static, so computed once from MainActivity.uiScale when the class is loaded: 450 pixels at
	 * uiScale 1.
	 */
	public static int maxSize = (int)(MainActivity.uiScale * 450.0f);
	
    private Bitmap bitmap;
    private float opacity = 1.0f;
    private int layerIndex = -1;
    private int sourceIndex = -1;
    private float scale = 1.0f;
    private float rotation = 0.0f;
    private int id = -1;
    
    private boolean loaded = false;
    
    public ReferenceImage(Bitmap bitmap, float opacity, int layerIndex, int sourceIndex, float scale, float rotation, int id)
    {
    	this.bitmap = bitmap;
    	this.opacity = opacity;
    	this.layerIndex = layerIndex;
    	this.sourceIndex = sourceIndex;
    	this.scale = scale;
    	this.rotation = rotation;
    	this.id  = id;
    	loaded = false;
    }
    
    public int getId() 
    {
		return id;
	}
    
	public Bitmap getBitmap()
    {
    	return bitmap;
    }
    
    public float getRotation()
    {
    	return rotation;
    }

    public float getScale()
    {
    	return scale;
    }
    
    public float getOpacity()
    {
    	return opacity;
    }
    
    public int getLayerIndex()
    {
    	return layerIndex;
    }
    
    public int getSourceIndex()
    {
    	return sourceIndex;
    }
    
    public boolean isLoaded()
    {
    	return loaded;
    }
    
    public void setId(int id)
    {
    	this.id = id;
    }
  
    public void setOpacity(float newOpacity)
    {
    	opacity =  newOpacity;
    }
}
