/*
 * PreviewFile adapter built with no context or layout, plus two shared static fields.
 */
package com.elbevia.artrage;

import android.widget.ArrayAdapter;

public class PaintingAdapterBase extends ArrayAdapter<PreviewFile>
{
	public static String currentPath = "";
	public static int lastPosition = 0;
	
	protected PaintingAdapterBase()
	{
		super(null, 0);
	}
}
