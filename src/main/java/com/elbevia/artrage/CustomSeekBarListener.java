package com.elbevia.artrage;

/**
 *  Callback for CustomSeekBar events
 */
public interface CustomSeekBarListener {

	/**
	 * Notification that the progress level has changed. Clients can use the 
	 * fromUser parameter to distinguish user-initiated changes from those 
	 * that occurred programmatically
	 * 
	 * @param seekBar - The SeekBar whose progress has changed
	 * @param progress - The current progress level
	 * @param fromUser - True if the progress change was initiated by the user
	 */
	void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);

	/**
	 * Notification that the user has started a touch gesture. Clients may want
	 * to use this to disable advancing the seekbar.
	 * 
	 * @param seekBar - The SeekBar in which the touch gesture began
	 */
	void onStartTrackingTouch(CustomSeekBar seekBar);

	/**
	 * Notification that the user has finished a touch gesture. Clients may
	 * want to use this to re-enable adavancing the seekbar
	 * 
	 * @param seekBar - The SeekBar in which the touch gesture began
	 */
	void onStopTrackingTouch(CustomSeekBar seekBar);

}
