/*
 * Pairs a painting file with its PNG preview. The preview lives under the previews folder, in the
 * painting's subfolder below AppGlobals.paintingsDir, and has the painting's base name. The
 * constructors record the file's modification time and fill in unknown dimensions by reading the
 * preview's header. isUsable then rejects files flagged unusable or with either side above
 * MAX_DIMENSION.
 */
package com.elbevia.artrage;

import android.graphics.BitmapFactory;

import java.io.File;

/** Helper class to define a preview file. */
public class PreviewFile 
{
	public static int MAX_DIMENSION = 2048;
	
	/** The painting file */
	private File file = null;
	
	/** Last modified date of the file */
	private long lastModified = -1;
	
	private String name = "";
	
	/** Array of dimensions [0] = width, [1] = height */
	private int[] dimensions = new int[] {-1, -1};
	
	private boolean usable = true;
	
	public PreviewFile()
	{
	}
	
	public PreviewFile(File _file)
	{
		file = _file;
		loadDimensions(_file);
		lastModified = file.lastModified();
	}
	
	public PreviewFile(File _file, int[] _dimensions, boolean _usable)
	{
		file = _file;
		dimensions = _dimensions;
		usable = _usable;
		loadDimensions(_file);
		lastModified = file.lastModified();
	}
	
	static String subfolderOf(File file) {
		String subfolder = "";
		if(file != null && file.getParent() != null && file.getParent().contains(AppGlobals.paintingsDir))
		{
		    // Keeps the part of the parent path after paintingsDir. For example, parent
		    // "/x/Paintings/Sketches" with paintingsDir "/x/Paintings" gives "/Sketches", which is
		    // wrapped below as "/Sketches/".
		    subfolder = file.getParent().substring(AppGlobals.paintingsDir.length());
		}
		subfolder = File.separator + subfolder + File.separator;
		return subfolder;
	}
	
	private void loadDimensions(File _file)
	{
		// Drops the last four characters of the file name and appends .png, so names are expected
		// to end in a four-character extension.
		String previewPath = MainActivity.getPreviewsFolder(false) + getSubfolder() + File.separator + _file.getName().substring(0, _file.getName().length() - 4) + ".png";
		
		// Reads only when a side is still unknown and the preview exists. inJustDecodeBounds reads
		// the image header for its size without decoding the pixels.
		if ((dimensions[0] <= 0 || dimensions[1] <= 0) && (new File(previewPath)).exists())
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(previewPath, options);
			dimensions[0] = options.outWidth;
			dimensions[1] = options.outHeight;
		}
	}

	public String getPreviewPath()
	{
		String separator = File.separator;
		return MainActivity.getPreviewsFolder(false) + getSubfolder() + separator + file.getName().substring(0, file.getName().length() - 4) + ".png";
	}
	
	public int[] getDimensions() 
	{
		return dimensions;
	}

	public File getFile() 
	{
		return file;
	}

	public int getHeight() 
	{
		return dimensions[1];
	}

	public long getLastModified() 
	{
		return lastModified;
	}
	
	public String getBaseName()
	{
	    return file.getName().substring(0, file.getName().length() - 4);
	}

	public String getDisplayPath()
	{
		return MainActivity.getPreviewPath(file, true);
	}
	
	protected String getSubfolder()
	{
		String subfolder = "";
		// Unlike subfolderOf, this adds no separators, so callers append their own.
		if(file.getParent().contains(AppGlobals.paintingsDir))
		{
			subfolder = file.getParent().substring(AppGlobals.paintingsDir.length());
		}
		return subfolder;
	}

	public int getWidth() 
	{
		return dimensions[0];
	}
	
	public boolean isUsable()
	{
		return !isOversized() && usable;
	}

	public void setDimensions(int[] dimensions) 
	{
		this.dimensions = dimensions;
	}

	public void setFile(File file) 
	{
		this.file = file;
	}

	public void setLastModified(long lastModified) 
	{
		this.lastModified = lastModified;
	}
	
	public void setUsable(boolean _usable)
	{
	    usable = _usable;
	}
	
	public boolean isOversized()
	{
		return (dimensions[0] > MAX_DIMENSION || dimensions[1] > MAX_DIMENSION);
	}
}
