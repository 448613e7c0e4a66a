package com.elbevia.artrage;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Tap on the icon of the new tool preset dialog (MainView.showNewPresetPopUp): keeps the typed
 * name, closes the dialog and shows the icon picker over the canvas; the picker reopens the
 * dialog with the chosen icon (MainView.onClick, use_sample / cancel_sampling).
 */
class PreviewClickListener implements View.OnClickListener
{
	private final MainView mainView;
	private final AlertDialog dialog;
	private final EditText input;

	PreviewClickListener(MainView mainView, ImageView preview, AlertDialog dialog, EditText input)
	{
		this.mainView = mainView;
		this.dialog = dialog;
		this.input = input;
	}

	@Override
	public void onClick(View v)
	{
		mainView.newPresetTmpName = input.getText().toString();
		dialog.dismiss();
		mainView.showPresetIconPicker();
	}
}
