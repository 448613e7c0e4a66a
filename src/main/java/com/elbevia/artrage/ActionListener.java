package com.elbevia.artrage;

/**
 * Callback of PresetList (tool and canvas-size presets). onPresetSelected takes an Object, so
 * receivers must cast it.
 */
public interface ActionListener {

	public void onPresetSelected(Object item);
	public void onNewPreset();
	public void onRenamePreset(String oldName);
	public void onImportPresets();
	public void onExportPresets();
}
