/*
 * Mutable holder for one saved calibration. CalibrationListAdapter uses its time value as the
 * row's tag and as the key for matching the selected calibration.
 */
package com.elbevia.artrage;

public class CalibrationItem 
{
	/**
	 * Starts at amplitude 1 and offset 0 until the setters run.
	 */
	private float amplitude = 1f;
	private float offset = 0;
	private long time = 0;
	private String title = "";

	public float getAmplitude() 
	{
		return amplitude;
	}

	public float getOffset() 
	{
		return offset;
	}
	
	public long getTime() 
	{
		return time;
	}
	
	public String getTitle()
	{
	    return title;
	}

	public void setAmplitude(float amplitude) 
	{
		this.amplitude = amplitude;
	}
	
	public void setOffset(float offset) 
	{
		this.offset = offset;
	}
	
	public void setTime(long time) 
	{
		this.time = time;
	}
	
	public void setTitle(String title)
	{
	    this.title = title;
	}
}
