package com.elbevia.artrage;

/**
 * onResult takes an Object, so receivers must cast it.
 */
public interface ActionListener {

	public void onStarted();
	public void onFinished();
	public void onPathSelected(String path);
	public void onResult(Object uri);
	public void onCancelled();
}
