package com.elbevia.artrage;

/**
 * Used by GalleryAdapter. findPainting is called from a background thread and onLoaded on the UI
 * thread.
 */
public interface ThumbnailListener
{
	/**
	 * Receives the load task's result, which is 1 on success or -1. It is not a list position.
	 */
	void onLoaded(int index); 
	PreviewFile findPainting(String paintingName);
}
