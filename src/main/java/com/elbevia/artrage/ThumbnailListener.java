package com.elbevia.artrage;

/**
 * Used by GalleryAdapter. findPainting is called from a background thread and onLoaded on the UI
 * thread.
 */
public interface ThumbnailListener
{
	/**
	 * Receives the load task's result, which is 1 on success or -1.
	 */
	void onLoaded(int result); 
	PreviewFile findPainting(String paintingName);
}
