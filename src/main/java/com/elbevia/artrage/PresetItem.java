/*
 * Holds one preset's name, path, subtitle and description, plus a preview bitmap that stays null
 * until setPreview is called.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;

public class PresetItem{
	
	private String name = "";
	private String description = "";
	private String path = "";
	private Bitmap preview = null;
	private String subtitle = "";
	
	/**
	 * The subtitle comes before the description here, unlike the field order, so callers must pass
	 * them in this order.
	 */
	public PresetItem(String name, String path, String subtitle, String description){
		this.name = name;
		this.path = path;
		this.description = description;
		this.subtitle = subtitle;		
	}
	
	public String getPath(){
		return path;
	}

	public String getSubtitle(){
		return subtitle;
	}

	
	public Bitmap getPreview(){
		return preview;
	}
	
	public String getName(){
		return name;
	}	

	public String getDescription(){
		return description;
	}

	public void setPreview(Bitmap bitmap){
		preview = bitmap;
	}

}
