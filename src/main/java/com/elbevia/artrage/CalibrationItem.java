package com.elbevia.artrage;

public class CalibrationItem 
{
	private float zoom = 1f;
	private float time = 0;
	private long offset = 0;
	private String title = "";

	public float getZoom() 
	{
		return zoom;
	}

	public float getOffset() 
	{
		return time;
	}
	
	/**
	 * Returns the value given to setTime. List rows use it as a tag and as a date in milliseconds.
	 */
	public long getTime() 
	{
		return offset;
	}
	
	public String getTitle()
	{
	    return title;
	}

	public void setZoom(float zoom) 
	{
		this.zoom = zoom;
	}
	
	public void setOffset(float time) 
	{
		this.time = time;
	}
	
	public void setTime(long offset) 
	{
		this.offset = offset;
	}
	
	public void setTitle(String _title)
	{
	    this.title = _title;
	}
}
