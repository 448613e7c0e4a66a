package com.elbevia.artrage;

/**
 * Callbacks for actions taken on the painting list.
 */
interface PaintingActionListener
{
	void onRemoved(int position);
	void onRefresh();
	void onSelected(int position);
	void onPathChanged(String newPath);
	PreviewFile findPainting(String selectedFile);
}
