package com.elbevia.artrage;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * OK button of the new tool preset dialog (MainView.showNewPresetPopUp): creates the preset
 * under the typed name with the icon shown in the dialog.
 */
class NewPresetConfirmListener implements DialogInterface.OnClickListener
{
	private final MainView mainView;
	private final EditText input;
	private final ImageView icon;

	NewPresetConfirmListener(MainView mainView, EditText input, ImageView icon)
	{
		this.mainView = mainView;
		this.input = input;
		this.icon = icon;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mainView.createNewPreset(icon, input.getText().toString());
	}
}
