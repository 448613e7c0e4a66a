/*
 * Callbacks for painting clicks, long clicks, refreshes and group headers, plus a painting lookup.
 */
package com.elbevia.artrage;

interface PaintingActionListener
{
	void onPaintingClicked(int position);
	void onRefresh();
	void onPaintingLongClicked(int position);
	void onGroupHeaderClicked(String groupName);
	PreviewFile findPainting(String selectedFile);
}
