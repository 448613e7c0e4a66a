/*
 * Builds and drives a tool-settings panel. The constructor inflates the panel and wires a
 * drag-to-resize gesture on its preview area. rebuildToolSettings fills the panel with one slider,
 * checkbox or type picker for each property id returned by callback.getToolProperties, and primes
 * each from the value read back through getFloatValue. User edits flow back the other way: slider
 * changes pass through seekBarListener, onSettingChanged and applySliderValue, and clicks pass
 * through optionClickListener, each removing the active preset and then writing a float with
 * setFloatValue. Picking a glitter, knife or pastel type rebuilds the panel so the pickers show
 * the stored choice, and the static maps and two lookup methods translate between tool ids, button
 * ids, icons and positions.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SettingsManager {
	/**
	 * Supplies the context, resources, tool-size calls and preset manager; its mActivityCallback
	 * is where most property values are read and written.
	 */
	MainView mainView;
	/**
	 * Used for the tool property list and for the size value under id 2L; the rest of the class
	 * reads and writes through mainView.mActivityCallback instead.
	 */
	ActivityCallback callback;
	/**
	 * Inflated once in the constructor and never reassigned, so rebuildToolSettings repopulates
	 * its element container rather than inflating a new panel.
	 */
	LinearLayout settingsView;
	
	/**
	 * Holds two kinds of keys. Tool ids map to one icon, and that icon's drawable id maps to a
	 * second icon, so two lookups chain from a tool to both icons. For example, 4905 gives
	 * ic_tool_knife2, which in turn gives ic_tool_knife.
	 */
	public static HashMap <Integer, Integer> toolIconMap = new HashMap <Integer, Integer>();
	/**
	 * Maps each of the 15 tool ids to a distinct position from 0 to 14, in an order unlike the
	 * numeric order of the ids: 4916 is at 1 and 4901 at 5. A lookup for an id not listed, such as
	 * 4903, returns null.
	 */
	public static HashMap<Integer, Integer> toolIndexMap = new HashMap<Integer, Integer>();
	static {
		toolIconMap.put(4900, R.drawable.ic_tool_oil2);
		toolIconMap.put(4901, R.drawable.ic_tool_pencil2);
		toolIconMap.put(4902, R.drawable.ic_tool_crayon2);
		toolIconMap.put(4904, R.drawable.ic_tool_felt2);
		toolIconMap.put(4905, R.drawable.ic_tool_knife2);
		toolIconMap.put(4906, R.drawable.ic_tool_eraser2);
		toolIconMap.put(4908, R.drawable.ic_tool_tube2);
		toolIconMap.put(4909, R.drawable.ic_tool_sampler2);
		toolIconMap.put(4913, R.drawable.ic_tool_glitter2);
		toolIconMap.put(4914, R.drawable.ic_tool_airbrush2);
		toolIconMap.put(4915, R.drawable.ic_tool_roller2);
		toolIconMap.put(4916, R.drawable.ic_tool_watercolour2);
		toolIconMap.put(4917, R.drawable.ic_tool_ink2);
		toolIconMap.put(4918, R.drawable.ic_tool_gloop2);
		toolIconMap.put(4921, R.drawable.ic_tool_fill2);
		
		toolIconMap.put(R.drawable.ic_tool_oil2, R.drawable.ic_tool_oil);
		toolIconMap.put(R.drawable.ic_tool_pencil2, R.drawable.ic_tool_pencil);
		toolIconMap.put(R.drawable.ic_tool_crayon2, R.drawable.ic_tool_crayon);
		toolIconMap.put(R.drawable.ic_tool_felt2, R.drawable.ic_tool_felt);
		toolIconMap.put(R.drawable.ic_tool_knife2, R.drawable.ic_tool_knife);
		toolIconMap.put(R.drawable.ic_tool_eraser2, R.drawable.ic_tool_eraser);
		toolIconMap.put(R.drawable.ic_tool_tube2, R.drawable.ic_tool_tube);
		toolIconMap.put(R.drawable.ic_tool_sampler2, R.drawable.ic_tool_sampler);
		toolIconMap.put(R.drawable.ic_tool_glitter2, R.drawable.ic_tool_glitter);
		toolIconMap.put(R.drawable.ic_tool_airbrush2, R.drawable.ic_tool_airbrush);
		toolIconMap.put(R.drawable.ic_tool_roller2, R.drawable.ic_tool_roller);
		toolIconMap.put(R.drawable.ic_tool_watercolour2, R.drawable.ic_tool_watercolour);
		toolIconMap.put(R.drawable.ic_tool_ink2, R.drawable.ic_tool_ink);
		toolIconMap.put(R.drawable.ic_tool_gloop2, R.drawable.ic_tool_gloop);
		toolIconMap.put(R.drawable.ic_tool_fill2, R.drawable.ic_tool_fill);
		
		toolIndexMap.put(4900, 0);
		toolIndexMap.put(4916, 1);
		toolIndexMap.put(4914, 2);
		toolIndexMap.put(4915, 3);
		toolIndexMap.put(4908, 4);
		toolIndexMap.put(4901, 5);
		toolIndexMap.put(4917, 6);
		toolIndexMap.put(4904, 7);
		toolIndexMap.put(4902, 8);
		toolIndexMap.put(4906, 9);
		toolIndexMap.put(4913, 10);
		toolIndexMap.put(4905, 11);
		toolIndexMap.put(4918, 12);
		toolIndexMap.put(4921, 13);
		toolIndexMap.put(4909, 14);
	}
	
	public SettingsManager(MainView main, ActivityCallback call) {
		mainView = main;
		callback = call;
		LayoutInflater layoutInflator = LayoutInflater.from(mainView.mContext);
		// Passing a throwaway LinearLayout as parent with attachToRoot false lets the layout's
		// params resolve without attaching the panel to any view here.
		settingsView = (LinearLayout) layoutInflator.inflate(R.layout.settings_popup, new LinearLayout(mainView.mContext), false);
		initViews();
		// Dragging horizontally across the preview area resizes the tool. Each 5 pixels of
		// movement changes the size by one percent, and the result is clamped to 1..100.
		settingsView.findViewById(R.id.tool_settings_preview_layout).setOnTouchListener(new View.OnTouchListener() {
			// Gesture state kept between events. sizePercent is reloaded from the stored size on
			// every touch-down, so the initial 50 only matters before the first down.
			private float sizePercent = 50.0f;
			private float lastX = 0.0f;			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
    			switch(event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Starts from the stored size, a 0..1 fraction scaled to percent, so 0.4
					// becomes 40.
					sizePercent = callback.getFloatValue(2L) * 100.0f;
					lastX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					// Worked example: starting at 40 with lastX at 100, a move to x 130 adds 30 /
					// 5 = 6, giving 46. A long drag left stops at 1, and a long drag right stops
					// at 100.
					sizePercent += ((event.getX() - lastX ) / 5.0f);
				    sizePercent = Math.min(100.0f, Math.max(1.0f, sizePercent));
				    mainView.setToolSize((int)sizePercent, true, true);
				    // Moving lastX forward makes each step relative to the previous event rather
				    // than to the touch-down point, so movement is not counted twice.
				    lastX = event.getX();
					mainView.setToolSize((int)sizePercent, true, true);
					// The size is sent again as a 0..1 fraction, so 46 becomes 0.46. The preview
					// is updated with false while moving and with true on lift or cancel.
					mainView.changeToolSize(sizePercent / 100.0f);
					mainView.updateToolPreviewImage(false);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mainView.updateToolPreviewImage(true);
					break;
    			}
				// Returning true from the down event keeps the rest of the gesture, including move
				// and up, coming to this listener.
				return true;
			}
		});
	}
	
	/**
	 * Handles every checkbox and type-picker click, whether from views built in
	 * rebuildToolSettings or from views passed to onBoxSettingsChanged. The active preset is
	 * removed before any property is written, and the preview is refreshed at the end for every
	 * id, including one that matches no case.
	 */
	View.OnClickListener  optionClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			mainView.removeActivePreset();
			switch(v.getId()) {
			// Each checkbox case toggles the panel's checkbox with this id, then writes 1.0 or 0.0
			// from the clicked view's selected state as read after the toggle.
			case R.id.single_layer_box:
				((CustomCheckbox)settingsView.findViewById(R.id.single_layer_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000068L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.autoclean_box:
				((CustomCheckbox)settingsView.findViewById(R.id.autoclean_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000063L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.instadry_box:
				((CustomCheckbox)settingsView.findViewById(R.id.instadry_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000064L, (float) (v.isSelected() ? 1.0 : 0.0));
				// the watercolour settings are rebuilt when this option changes
				if (AppGlobals.firstToolId == 4916) {
					rebuildToolSettings();
				}
				break;
			case R.id.autoflow_box:
				((CustomCheckbox)settingsView.findViewById(R.id.autoflow_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000059L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.artpen_box:
				((CustomCheckbox)settingsView.findViewById(R.id.artpen_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000067L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.sample_light_box:
				((CustomCheckbox)settingsView.findViewById(R.id.sample_light_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000069L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.square_box:
				((CustomCheckbox)settingsView.findViewById(R.id.square_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000074L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.paperwet_box:
				((CustomCheckbox)settingsView.findViewById(R.id.paperwet_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000089L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.antialias_box:
				((CustomCheckbox)settingsView.findViewById(R.id.antialias_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000088L, (float) (v.isSelected() ? 1.0 : 0.0));
				break;
			case R.id.preceise_box:
				((CustomCheckbox)settingsView.findViewById(R.id.preceise_box)).toggle();
				mainView.mActivityCallback.setFloatValue(3000000095L, (float) (v.isSelected() ? 1.0 : 0.0));
				// the pencil settings are rebuilt when this option changes
				if (AppGlobals.firstToolId == 4901) {
					rebuildToolSettings();
				}
				break;
			// Each glitter button stores its type index, 0 for square through 4 for random, and
			// then rebuilds the panel. The rebuild inflates a fresh picker that selects only the
			// button matching the stored index.
			case R.id.glitter_square:
				mainView.mActivityCallback.setFloatValue(3000000061L, 0.0f);
				v.setSelected(true);
				rebuildToolSettings();
				break;
			case R.id.glitter_circle:
				mainView.mActivityCallback.setFloatValue(3000000061L, 1.0f);
				v.setSelected(true);
				rebuildToolSettings();
				break;
			case R.id.glitter_sphere:
				mainView.mActivityCallback.setFloatValue(3000000061L, 2.0f);
				v.setSelected(true);
				rebuildToolSettings();
				break;
			case R.id.glitter_grit:
				mainView.mActivityCallback.setFloatValue(3000000061L, 3.0f);
				v.setSelected(true);
				rebuildToolSettings();
				break;
			case R.id.glitter_random:
				mainView.mActivityCallback.setFloatValue(3000000061L, 4.0f);
				v.setSelected(true);
				rebuildToolSettings();
				break;
			// Knife buttons store 0 for flat through 4 for wet. The following rebuild reselects
			// the matching button from that stored value.
			case R.id.knife_flat:
				v.setSelected(true);
				mainView.mActivityCallback.setFloatValue(3000000096L, 0.0f);
				rebuildToolSettings();
				break;
			case R.id.knife_edge:
				v.setSelected(true);
				mainView.mActivityCallback.setFloatValue(3000000096L, 1.0f);
				rebuildToolSettings();
				break;
			case R.id.knife_soft:
				v.setSelected(true);
				mainView.mActivityCallback.setFloatValue(3000000096L, 2.0f);
				rebuildToolSettings();
				break;
			case R.id.knife_blur:
				v.setSelected(true);
				mainView.mActivityCallback.setFloatValue(3000000096L, 3.0f);
				rebuildToolSettings();
				break;
			case R.id.knife_wet:
				v.setSelected(true);
				mainView.mActivityCallback.setFloatValue(3000000096L, 4.0f);
				rebuildToolSettings();
				break;
			// Pastel type is stored under 4903, as 0 for wax and 1 for chalk.
			case R.id.pastel_wax:
				mainView.mActivityCallback.setFloatValue(4903L, 0.0f);
				rebuildToolSettings();
				break;
			case R.id.pastel_chalk:
				mainView.mActivityCallback.setFloatValue(4903L, 1.0f);
				rebuildToolSettings();
				break;
			default:
				break;	
			}
			mainView.updateToolPreviewImage(true);
		}
	};
	
	private void initViews() {
		
	}
	
	/**
	 * Logs every change by the view's resource name and progress. The value is applied only when
	 * fromUser is true, because rebuildToolSettings sets slider positions from stored values, and
	 * applying those would write them back and clear the active preset. The preview is updated in
	 * both cases.
	 */
	private void onSettingChanged( View v, int progress, boolean fromUser) {
		if (v != null)
		{
			String res = mainView.getResources().getResourceName(v.getId());
			FirebaseCrashlytics.getInstance().log("SettingManager changeSetting: " + res + " [progress: " + progress + "]" );
		}
		if (fromUser && v != null) {
			applySliderValue(v.getId(), progress);
		}
		mainView.updateToolPreviewImage(false);
	}
	
	/**
	 * Shared by every slider that rebuildToolSettings builds. Only progress changes are acted on;
	 * the start and stop of a drag are ignored.
	 */
	CustomSeekBarListener seekBarListener = new CustomSeekBarListener() {
				
		@Override
		public void onStopTrackingTouch(CustomSeekBar v) {
		}
				
		@Override
		public void onStartTrackingTouch(CustomSeekBar v) {
		}
				
		@Override
		public void onProgressChanged(CustomSeekBar v,
                int progress, boolean fromUser) {
            onSettingChanged(v, progress, fromUser);
                }
	};
	
	/**
	 * Maps a toolbar button id to its tool id, and any id not listed, including the oil button,
	 * falls to 4900. It inverts buttonIdForTool for all 15 tools, so each one round-trips:
	 * buttonKnife gives 4905, and 4905 gives buttonKnife.
	 */
	static int toolIdForButton(int buttonId) {
		switch(buttonId) {
		case R.id.buttonAirbrush:
			return 4914;
		case R.id.buttonCrayon:
			return 4902;
		case R.id.buttonEraser:
			return 4906;
		case R.id.buttonFill:
			return 4921;
		case R.id.buttonGlitter:
			return 4913;
		case R.id.buttonGloop:
			return 4918;
		case R.id.buttonInk:
			return 4917;
		case R.id.buttonKnife:
			return 4905;
		case R.id.buttonPen:
			return 4904;
		case R.id.buttonPencil:
			return 4901;
		case R.id.buttonRoller:
			return 4915;
		case R.id.buttonSampler:
			return 4909;
		case R.id.buttonTube:
			return 4908;
		case R.id.buttonWatercolour:
			return 4916;
		default:
			return 4900;
		}
	}
	
	/**
	 * Turns a slider's 0..100 progress into a 0..1 float and writes it under the property that
	 * matches the slider's view id, so progress 73 on the loading bar stores 0.73. The active
	 * preset is removed first even when the id matches no case, and then nothing is written.
	 */
	public void applySliderValue(int id, int progress) {
		mainView.removeActivePreset();
		switch(id) {
			case R.id.opacity_bar_np:
				mainView.mActivityCallback.setFloatValue(3000000101L, (float)progress / 100.0f);
				break;
			case R.id.size_bar:
				// Size also goes through setToolSize with the raw percent before the fraction is
				// stored.
				mainView.setToolSize(progress, true, false);
				mainView.mActivityCallback.setFloatValue(3000000100L, (float)progress / 100.0f);
				break;
			case R.id.loading_bar:
				mainView.mActivityCallback.setFloatValue(3000000054L, (float)progress /100.0f);
				break;
			case R.id.thinners_bar:
				mainView.mActivityCallback.setFloatValue(3000000053L, (float)progress /100.0f);
				break;
			case R.id.softness_bar:
				mainView.mActivityCallback.setFloatValue(3000000055L, (float)progress /100.0f);
				break;
			case R.id.wetness_bar:
				mainView.mActivityCallback.setFloatValue(3000000056L, (float)progress /100.0f);
				break;
			case R.id.tiltangle_bar:
				mainView.mActivityCallback.setFloatValue(3000000057L, (float)progress /100.0f);
				break;
			case R.id.taperlength_bar:
				mainView.mActivityCallback.setFloatValue(3000000058L, (float)progress /100.0f);
				break;
			case R.id.glittersize_bar:
				mainView.mActivityCallback.setFloatValue(3000000060L, (float)progress /100.0f);
				break;
			case R.id.multicolour_bar:
				mainView.mActivityCallback.setFloatValue(3000000062L, (float)progress /100.0f);
				break;
			case R.id.colourbleed_bar:
				mainView.mActivityCallback.setFloatValue(3000000070L, (float)progress /100.0f);
				break;
			case R.id.aspect_bar:
				mainView.mActivityCallback.setFloatValue(3000000072L, (float)progress /100.0f);
				break;
			case R.id.rotation_bar:
				mainView.mActivityCallback.setFloatValue(3000000073L, (float)progress /100.0f);
				break;
			case R.id.smoothing_bar:
				mainView.mActivityCallback.setFloatValue(3000000075L, (float)progress /100.0f);
				break;
			case R.id.colordrag_bar:
				mainView.mActivityCallback.setFloatValue(3000000094L, (float)progress /100.0f);
				break;
			case R.id.outerblur_bar:
				mainView.mActivityCallback.setFloatValue(3000000077L, (float)progress /100.0f);
				break;
			case R.id.edgewidth_bar:
				mainView.mActivityCallback.setFloatValue(3000000078L, (float)progress /100.0f);
				break;
			case R.id.innerblur_bar:
				mainView.mActivityCallback.setFloatValue(3000000079L, (float)progress /100.0f);
				break;
			case R.id.fillopacity_bar:
				mainView.mActivityCallback.setFloatValue(3000000080L, (float)progress /100.0f);
				break;
			case R.id.pressure_bar:
				mainView.mActivityCallback.setFloatValue(3000000052L, (float)progress /100.0f);
				break;
			case R.id.spread_bar:
				mainView.mActivityCallback.setFloatValue(3000000087L, (float)progress /100.0f);
				break;
			case R.id.falloff_bar:
				mainView.mActivityCallback.setFloatValue(3000000090L, (float)progress /100.0f);
				break;
			case R.id.dripsize_bar:
				mainView.mActivityCallback.setFloatValue(3000000091L, (float)progress /100.0f);
				break;
			case R.id.dripspike_bar:
				mainView.mActivityCallback.setFloatValue(3000000092L, (float)progress /100.0f);
				break;
			case R.id.dripspread_bar:
				mainView.mActivityCallback.setFloatValue(3000000093L, (float)progress /100.0f);
				break;
			case R.id.smudge_bar:
				mainView.mActivityCallback.setFloatValue(3000000097L, (float)progress /100.0f);
				break;
		}
	}
	
	public int buttonIdForTool(int tool) {
		// Any tool id not listed below, including 4900 and unknown values, leaves the oil button
		// as the result.
		int id = R.id.buttonOil;
		switch(tool) {
		case 4902:
			id = R.id.buttonCrayon;
			break;
		case 4901:
			id = R.id.buttonPencil;
			break;
		case 4904:
			id = R.id.buttonPen;
			break;
		case 4908:
			id = R.id.buttonTube;
			break;
		case 4913:
			id = R.id.buttonGlitter;
			break;
		case 4921:
			id = R.id.buttonFill;
			break;
		case 4914:
			id = R.id.buttonAirbrush;
			break;
		case 4915:
			id = R.id.buttonRoller;
			break;
		case 4916:
			id = R.id.buttonWatercolour;
			break;
		case 4917:
			id = R.id.buttonInk;
			break;
		case 4909:
			id = R.id.buttonSampler;
			break;
		case 4918:
			id = R.id.buttonGloop;
			break;
		case 4905:
			id = R.id.buttonKnife;
			break;
		case 4906:
			id = R.id.buttonEraser;
			break;
		}
		return id;
	}
	
	/**
	 * Lets other code push a checkbox or picker view through the same handling as a click,
	 * including preset removal and the preview refresh.
	 */
	public void onBoxSettingsChanged(View v) {
		optionClickListener.onClick(v);
	}
	
	void updatePresetPreview() {
		// Runs on the UI thread through View.post, after whatever that thread is already doing. It
		// first resets to the no-preset title with the image hidden. Then, if the current tool has
		// a non-empty preset name in PresetManager.presetNames, it loads presets when none are
		// held and shows that preset's description and preview.
		mainView.post(new Runnable() {

			@Override
			public void run() {
				int i = AppGlobals.firstToolId;
				settingsView.findViewById(R.id.tool_settings_presets_preview).setVisibility(View.GONE);
				((TextView)settingsView.findViewById(R.id.tool_settings_presets_title)).setText(R.string.no_preset_loaded);
				// Keyed by tool id; a missing entry gives null, which leaves the reset state
				// showing.
				String presetFile = PresetManager.presetNames.get(i);
				if (presetFile != null && presetFile.compareToIgnoreCase("") != 0)
				{
					if (!mainView.presetManager.hasPresets()) {
						mainView.presetManager.loadPresets();
					}
					AppGlobals.logDebug("Selected Preset: " + mainView.presetManager.getPresetDescription(presetFile));
					String desc = mainView.presetManager.getPresetDescription(presetFile);
					((TextView)settingsView.findViewById(R.id.tool_settings_presets_title)).setText(desc);
					Bitmap preview = mainView.presetManager.getPresetPreview(presetFile);
					// A null preview keeps the image hidden while the description is still shown.
					if (preview != null)
					{
						settingsView.findViewById(R.id.tool_settings_presets_preview).setVisibility(View.VISIBLE);
						((ImageView)settingsView.findViewById(R.id.tool_settings_presets_preview)).setImageBitmap(preview);
					}
					// An empty description undoes both the title and any image just shown,
					// returning the panel to the reset state.
					if (desc.compareTo("") == 0)
					{
						((TextView)settingsView.findViewById(R.id.tool_settings_presets_title)).setText(R.string.no_preset_loaded);
						settingsView.findViewById(R.id.tool_settings_presets_preview).setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * Recreates the panel contents for the current tool. It clears the container, puts the size
	 * property first among the ids from callback.getToolProperties, and builds one view per
	 * recognised id, primed from the stored value. Afterwards it refreshes the preset area and the
	 * preview, hides the drag-to-resize preview for tools 4909 and 4921, and sends the stored size
	 * back through setToolSize.
	 */
	void rebuildToolSettings() {
		// Does nothing when the panel or its element container is absent.
		if (settingsView == null || settingsView.findViewById(R.id.tool_settings_elements_container) == null) return;
		LinearLayout settingsContainer = (LinearLayout) settingsView.findViewById(R.id.tool_settings_elements_container);
		if (settingsContainer == null) return;
		
		// Every call starts from an empty container, so repeated rebuilds do not stack views.
		settingsContainer.removeAllViews();
		long[] props = callback.getToolProperties();
		ArrayList<Long> propList = new ArrayList<Long>();
		for (long i : props) {
			propList.add(i);
		}
		// show the size setting first
		if (propList.contains(-1294967196L)) {
			// -1294967196 is 3000000100L narrowed to int, the value the size case below matches.
			// Passing Long.valueOf makes this remove the element rather than the entry at that
			// index, and reinserting it at 0 puts the size slider at the top.
			propList.remove(Long.valueOf(-1294967196L));
			propList.add(0, Long.valueOf(-1294967196L));
		}
		Iterator<Long> it = propList.iterator();
		while (it.hasNext()) {
			long prop = it.next();
			View v;
			// A slider and a checkbox, each with its listener, are created for every id, but only
			// the one placed in v is added. v defaults to the slider, so slider-only cases need
			// not assign it.
			CustomSeekBar seekbar = new CustomSeekBar(mainView.mContext);
			seekbar.setOnSeekBarChangeListener(seekBarListener);
			CustomCheckbox cb = new CustomCheckbox(mainView.mContext);
			cb.setOnClickListener(optionClickListener);
			v = seekbar;
			float progress;
			// property ids are matched by their int value
			int pr = (int)prop;
			// Narrowing keeps the low 32 bits on both sides of each case, so 3000000052L becomes
			// -1294967244 in the case label and in pr alike.
			switch (pr) {
			case (int) 3000000052L:
				seekbar.setTitle(R.string.pressure);
				seekbar.setId(R.id.pressure_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000052L);
				// Stored values are 0..1 fractions, multiplied by 100 and truncated, so 0.557
				// gives 55.
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000053L:
				seekbar.setTitle(R.string.thinners);
				seekbar.setId(R.id.thinners_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000053L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000054L:
				seekbar.setTitle(R.string.loading);
				seekbar.setId(R.id.loading_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000054L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000058L:
				seekbar.setTitle(R.string.taperlength);
				seekbar.setId(R.id.taperlength_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000058L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000056L:
				seekbar.setTitle(R.string.wetness);
				seekbar.setId(R.id.wetness_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000056L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000057L:
				seekbar.setTitle(R.string.tiltangle);
				seekbar.setId(R.id.tiltangle_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000057L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000055L:
				seekbar.setTitle(R.string.softness);
				seekbar.setId(R.id.softness_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000055L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000060L:
				seekbar.setTitle(R.string.glittersize);
				seekbar.setId(R.id.glittersize_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000060L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000062L:
				seekbar.setTitle(R.string.multicolour);
				seekbar.setId(R.id.multicolour_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000062L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000064L:
				v = cb;
				cb.setTitle(R.string.instadry);
				cb.setId(R.id.instadry_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000064L);
				// A checkbox is selected only when the stored value is exactly 1.0; any other
				// value, such as 0.5, shows it cleared.
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000063L:
				v = cb;
				cb.setTitle(R.string.autoclean);
				cb.setId(R.id.autoclean_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000063L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000061L:
				// The glitter picker is a separate layout. All five buttons are cleared, then the
				// one matching the stored type index is selected and the label is set, so a stored
				// 2.0 selects the sphere button. An index outside 0 to 4 leaves no button selected
				// and the label as inflated.
				v = LayoutInflater.from(mainView.mContext).inflate(R.layout.glitter_type_settings, new LinearLayout(mainView.mContext), false);
				if (v.findViewById(R.id.glitter_square) != null)
					v.findViewById(R.id.glitter_square).setSelected(false);
				if (v.findViewById(R.id.glitter_circle) != null)
					v.findViewById(R.id.glitter_circle).setSelected(false);
				if (v.findViewById(R.id.glitter_sphere) != null)
					v.findViewById(R.id.glitter_sphere).setSelected(false);
				if (v.findViewById(R.id.glitter_grit) != null)
					v.findViewById(R.id.glitter_grit).setSelected(false);
				if (v.findViewById(R.id.glitter_random) != null)
					v.findViewById(R.id.glitter_random).setSelected(false);
				// The float is truncated to int before the switch, so 2.9 would also pick the
				// sphere button.
				int gtype = (int) mainView.mActivityCallback.getFloatValue(3000000061L);
				switch(gtype) {
				case 0:
					v.findViewById(R.id.glitter_square).setSelected(true);
					((TextView)v.findViewById(R.id.glitter_type_text)).setText(R.string.square_type);
					break;
				case 1:
					v.findViewById(R.id.glitter_circle).setSelected(true);
					((TextView)v.findViewById(R.id.glitter_type_text)).setText(R.string.circle_type);
					break;
				case 2:
					v.findViewById(R.id.glitter_sphere).setSelected(true);
					((TextView)v.findViewById(R.id.glitter_type_text)).setText(R.string.sphere_type);
					break;
				case 3:
					v.findViewById(R.id.glitter_grit).setSelected(true);
					((TextView)v.findViewById(R.id.glitter_type_text)).setText(R.string.grit_type);
					break;
				case 4:
					v.findViewById(R.id.glitter_random).setSelected(true);
					((TextView)v.findViewById(R.id.glitter_type_text)).setText(R.string.random_type);
					break;
				}
				break;
			case (int) 3000000072L:
				v = seekbar;
				seekbar.setTitle(R.string.aspect);
				seekbar.setId(R.id.aspect_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000072L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000073L:
				seekbar.setTitle(R.string.rotation);
				seekbar.setId(R.id.rotation_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000073L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000075L:
				seekbar.setTitle(R.string.smoothing);
				seekbar.setId(R.id.smoothing_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000075L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000067L:
				cb.setTitle(R.string.artpen);
				cb.setId(R.id.artpen_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000067L);
				cb.setSelected(progress == 1.0f ? true : false);
				// the art pen option is set up but not added to the panel
				continue;
			case (int) 3000000074L:
				v = cb;
				cb.setTitle(R.string.squarehead);
				cb.setId(R.id.square_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000074L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000068L:
				v = cb;
				cb.setTitle(R.string.single_layer);
				cb.setId(R.id.single_layer_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000068L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000069L:
				v = cb;
				cb.setTitle(R.string.sample_light);
				cb.setId(R.id.sample_light_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000069L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000077L:
				seekbar.setTitle(R.string.outerblur);
				seekbar.setId(R.id.outerblur_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000077L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000078L:
				seekbar.setTitle(R.string.edgewidth);
				seekbar.setId(R.id.edgewidth_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000078L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000079L:
				seekbar.setTitle(R.string.innerblur);
				seekbar.setId(R.id.innerblur_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000079L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000080L:
				seekbar.setTitle(R.string.fillopacity);
				seekbar.setId(R.id.fillopacity_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000080L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000070L:
				seekbar.setTitle(R.string.colourbleed);
				seekbar.setId(R.id.colourbleed_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000070L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000059L:
				v = cb;
				cb.setTitle(R.string.autoflow);
				cb.setId(R.id.autoflow_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000059L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000071L:
				// The blend mode layout is added as inflated, with no stored value read and no
				// listener set here.
				v = LayoutInflater.from(mainView.mContext).inflate(R.layout.blendmode_settings, new LinearLayout(mainView.mContext), false);
				break;
			case (int) 3000000087L:
				seekbar.setTitle(R.string.spread);
				seekbar.setId(R.id.spread_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000087L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000088L:
				v = cb;
				cb.setTitle(R.string.antialias);
				cb.setId(R.id.antialias_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000088L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000089L:
				v = cb;
				cb.setTitle(R.string.paperwet);
				cb.setId(R.id.paperwet_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000089L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000090L:
				seekbar.setTitle(R.string.falloff);
				seekbar.setId(R.id.falloff_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000090L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000091L:
				seekbar.setTitle(R.string.dripsize);
				seekbar.setId(R.id.dripsize_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000091L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000092L:
				seekbar.setTitle(R.string.dripspike);
				seekbar.setId(R.id.dripspike_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000092L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000093L:
				seekbar.setTitle(R.string.dripspread);
				seekbar.setId(R.id.dripspread_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000093L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000094L:
				seekbar.setTitle(R.string.colordrag);
				seekbar.setId(R.id.colordrag_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000094L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000095L:
				v = cb;
				cb.setTitle(R.string.preceise);
				cb.setId(R.id.preceise_box);
				progress = mainView.mActivityCallback.getFloatValue(3000000095L);
				cb.setSelected(progress == 1.0f ? true : false);
				break;
			case (int) 3000000096L:
				// Built like the glitter picker, from the type index stored under 3000000096L.
				v = LayoutInflater.from(mainView.mContext).inflate(R.layout.knife_type_settings, new LinearLayout(mainView.mContext), false);
				int ktype = (int) mainView.mActivityCallback.getFloatValue(3000000096L);
				if (v.findViewById(R.id.knife_flat) != null)
					v.findViewById(R.id.knife_flat).setSelected(false);
				if (v.findViewById(R.id.knife_edge) != null)
					v.findViewById(R.id.knife_edge).setSelected(false);
				if (v.findViewById(R.id.knife_soft) != null)
					v.findViewById(R.id.knife_soft).setSelected(false);
				if (v.findViewById(R.id.knife_blur) != null)
					v.findViewById(R.id.knife_blur).setSelected(false);
				if (v.findViewById(R.id.knife_wet) != null)
					v.findViewById(R.id.knife_wet).setSelected(false);
				switch(ktype) {
				case 0:
					v.findViewById(R.id.knife_flat).setSelected(true);
					((TextView)v.findViewById(R.id.knife_type_text)).setText(R.string.flat_type);
					break;
				case 1:
					v.findViewById(R.id.knife_edge).setSelected(true);
					((TextView)v.findViewById(R.id.knife_type_text)).setText(R.string.edge_type);
					break;
				case 2:
					v.findViewById(R.id.knife_soft).setSelected(true);
					((TextView)v.findViewById(R.id.knife_type_text)).setText(R.string.soft_type);
					break;
				case 3:
					v.findViewById(R.id.knife_blur).setSelected(true);
					((TextView)v.findViewById(R.id.knife_type_text)).setText(R.string.blur_type);
					break;
				case 4:
					v.findViewById(R.id.knife_wet).setSelected(true);
					((TextView)v.findViewById(R.id.knife_type_text)).setText(R.string.wet_type);
					break;
				}
				break;
			// Matched as plain 4903, which fits in an int. Wax is selected only for a stored value
			// of exactly 0, and chalk for any other value.
			case 4903:
				v = LayoutInflater.from(mainView.mContext).inflate(R.layout.pastel_type_settings, new LinearLayout(mainView.mContext), false);
				v.findViewById(R.id.pastel_wax).setSelected(mainView.mActivityCallback.getFloatValue(4903L) == 0.0f);
				v.findViewById(R.id.pastel_chalk).setSelected(mainView.mActivityCallback.getFloatValue(4903L) == 0.0f ? false : true);
				break;
			case (int) 3000000097L:
				seekbar.setTitle(R.string.smudge);
				seekbar.setId(R.id.smudge_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000097L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000100L:
				seekbar.setTitle(R.string.size);
				seekbar.setId(R.id.size_bar);
				progress = mainView.mActivityCallback.getFloatValue(3000000100L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			case (int) 3000000101L:
				seekbar.setTitle(R.string.opacity);
				seekbar.setId(R.id.opacity_bar_np);
				progress = mainView.mActivityCallback.getFloatValue(3000000101L);
				seekbar.setProgress( (int)(progress * 100.0f) );
				break;
			default:
				// An unrecognised id is logged and skipped with continue, so no view is added for
				// it.
				AppGlobals.logDebug("=========== Unsupported Tool Prop: " + prop);
				continue;
			}
			// Reached only by cases that break; any case that continues never adds its view.
			settingsContainer.addView(v);
		}
		updatePresetPreview();
		mainView.updateToolPreviewImage(true);
        // Tools 4909 and 4921 get no resize preview. Every other tool shows it, which also
        // restores it after switching away from those two.
        switch(AppGlobals.firstToolId) {
		case 4909:
		case 4921:
			settingsView.findViewById(R.id.tool_settings_preview_layout).setVisibility(View.GONE);
			break;
		default:
			settingsView.findViewById(R.id.tool_settings_preview_layout).setVisibility(View.VISIBLE);
			break;
		}
		// Re-reads the stored size fraction under 2L and passes it as a percent, so 0.35 becomes
		// 35 after the rebuild.
		float toolSize = callback.getFloatValue(2L);
		mainView.setToolSize( (int)(toolSize * 100.0f), true, false );
	}
	
	public void setSizeProgress(int progress) {
		// Sets the size slider's position only when the panel currently holds a CustomSeekBar with
		// that id. If the current tool has no size property, nothing is found and the call does
		// nothing.
		if (settingsView.findViewById(R.id.size_bar) != null && settingsView.findViewById(R.id.size_bar) instanceof CustomSeekBar) {
			((CustomSeekBar)settingsView.findViewById(R.id.size_bar)).setProgress(progress);
		}
	}
	
}
