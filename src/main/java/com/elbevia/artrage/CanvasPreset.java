package com.elbevia.artrage;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model of a Canvas Preset - a file.
 *
 */

public class CanvasPreset {

    /** Preset name - no file extension */
	private String name = "";

    /** Display name, mainly for built in Presets */
	private String displayName = "";				// Localized name for built in presets

    /** Full path including the full name and the extension */
	private String filePath = "";

    /** Flag if this preset represents a canvas preset (rather than a tool preset) */
	private boolean canvas = false;

    /** Preset category for display filtering */
	private String category = "";					// Preset category to allow filtering by category.

    /** Preset canvas width in px */
	private int width = 0;

    /** Preset canvas height in px */
	private int height = 0;

    /** Flag if this is a built in preset */
	private boolean builtIn = false;

    /** Preset thumbnail */
	private Bitmap thumbnail;

    /** Resources used to localize the names of built in presets */
	private Resources resources;

	/**
	 * Main constructor for file based presets.
	 * @param thumbnail preview image
	 * @param filePath full file path including name and extension
	 * @param canvas TRUE = canvas preset; FALSE = tool preset
	 * @param resources resources used for localized names
     * @param category preset category for display filtering
     */
	public CanvasPreset(Bitmap thumbnail, String filePath, boolean canvas, Resources resources, String category) {
        // Canvas or tool preset file?
        this.canvas = canvas;

		this.thumbnail = thumbnail;

		// Strip .mp3
		if (filePath.substring(filePath.length() - 4,
				filePath.length()).equalsIgnoreCase(
				".mp3")) {
			this.filePath = filePath.substring(0, filePath.length() - 4);
		} else {
			this.filePath = filePath;
		}

        // Store the name without extension.
		File file = new File(this.filePath);
		this.name = file.getName();
		// Drops the last 4 characters whatever they are, on the assumption of a 4-character
		// extension such as .cpr or .prs. For example, "Paper - Basic.cpr.mp3" becomes the path
		// "Paper - Basic.cpr" and the name "Paper - Basic". A file name shorter than 4 characters
		// throws.
		this.name = this.name.substring(0, this.name.length() - 4);

		this.resources = resources;

        // Display name
		this.displayName = localizeName(filePath);

		this.category = category;
	}

	/**
	 * Constructor for manually specified presets (built in and renamed).
	 * @param name name of the preset
	 * @param width width in px
	 * @param height height in px
	 * @param category category for filtering
	 */
	public CanvasPreset(String name, int width, int height, String category) {
		// Leaves the path empty, the thumbnail null, and both flags false.
		this.name = name;
		this.width = width;
		this.height = height;
		this.category = category;
	}

	/**
	 * Constructor for Canvas Presets or if you don't care about the built in flag
	 * @param filePath full file path including name and extension
	 * @param canvas TRUE = canvas preset; FALSE = tool preset
	 * @param resources resources used for localized names
	 * @param category preset category for display filtering
	 */
	public CanvasPreset(String filePath, boolean canvas, Resources resources, String category) {
		// Canvas or Tool preset file?
		this.canvas = canvas;

		// Strip .mp3
		if (filePath.substring(filePath.length() - 4,
				filePath.length()).equalsIgnoreCase(".mp3")) {
			this.filePath = filePath.substring(0, filePath.length() - 4);
		} else {
			this.filePath = filePath;
		}

		// Store the name without extension.
		File file = new File(this.filePath);
		this.name = file.getName();
		this.name = this.name.substring(0, this.name.length() - 4);

		this.resources = resources;

		// Display name
		this.displayName = localizeName(filePath);

		this.category = category;
	}

	/**
	 * Constructor for manually specified presets that can be built in.
	 * @param name name of the preset
	 * @param width width in px
	 * @param height height in px
	 * @param category category for filtering
	 * @param builtIn TRUE = built in preset, FALSE = user preset
	 */
	public CanvasPreset(String name, int width, int height, String category, boolean builtIn) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.category = category;

		// Unlike the file constructors, the canvas flag stays false here.
		this.builtIn = builtIn;
	}

	/**
	 * Constructor that parses a String.
	 * @param presetString saved string
	 */
	public CanvasPreset(String presetString) {
		// Fields are read by position and each one is optional. A missing or unparsable field
		// keeps its default (empty string, 0 or false), so this constructor never fails on short
		// or malformed input. String.split drops trailing empty fields, so "A;;100;200;" yields
		// four entries and the category stays empty.
		String[] data = presetString.split(";");

		if (data.length >= 1) {
			this.name = data[0];
		}
		if (data.length >= 2) {
			this.filePath = data[1];
		}
		if (data.length >= 3) {
			try {
				this.width = Integer.parseInt(data[2]);
			} catch (NumberFormatException e) {
				AppGlobals.logDebug("Can not create Preset. Height value is not Integer.");
				e.printStackTrace();
			}
		}
		if (data.length >= 4) {
			try {
				this.height = Integer.parseInt(data[3]);
			} catch (NumberFormatException e) {
				AppGlobals.logDebug("Can not create Preset. Height value is not Integer.");
				e.printStackTrace();
			}
		}
		if (data.length >= 5) {
			this.category = data[4];
		}
		if (data.length >= 6) {
			try {
				// Any non-zero number counts as true, and a non-numeric value leaves the flag
				// false.
				this.builtIn = (Integer.parseInt(data[5]) != 0);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (data.length >= 7) {
			try {
				this.canvas = (Integer.parseInt(data[6]) != 0);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts the Presets list to a Set String.
	 * @return set of the presets' saved strings
	 */
	public static Set<String> toStringSet(List<CanvasPreset> presets) {
		// A set, so presets with identical saved strings collapse into one entry.
		Set<String> stringSet = new HashSet<>();

		if(presets != null) {
			for(CanvasPreset preset: presets) {
				stringSet.add(preset.toString());
			}
		}

		return stringSet;
	}

	/**
	 * Creates the built in default presets.
	 * Scales the size to fit the current display.
	 * @param presetArticles names of the built in presets
	 * @return list of default presets
	 */
	public static List<CanvasPreset> createDefaultPresets(String[] presetArticles) {
		// Presets past the sixth keep the last computed size
		int page_w = 0;
		int page_h = 0;

		List<CanvasPreset> presets = new ArrayList<>();

		// Get screen size
		Point size = new Point();
		// Without a display the size stays 0x0, so ratio is 0 and baseSize is 0/0, which is NaN.
		// The int cast turns NaN into 0, so every screen-derived side becomes 0.
		if(AppGlobals.display != null) {
			AppGlobals.display.getSize(size);

			// The real size replaces the one from getSize, so the presets follow the full physical
			// screen rather than the app area.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppGlobals.useRealSize) {
				AppGlobals.display.getRealSize(size);
			}
		}

		// Scales the screen so its long side becomes 2048 and keeps the aspect ratio for the short
		// side. For example, 1920x1080 gives ratio 0.9375 and baseSize 1152. Presets 0 to 5 then
		// become 1024x576, 2048x1152, 576x1024, 1152x2048, 576x576 and 1152x1152.
		float ratio = Math.max(size.x,size.y) / 2048f;
		float baseSize = Math.min(size.x,size.y)/ratio;

		for (int i = 0; i < presetArticles.length; i++) {
			String editedName = presetArticles[i];

			switch (i) {
				case 0: {
					page_w = 1024;
					page_h = (int) (baseSize / 2f);
					break;
				}
				case 1: {
					page_w = 2048;
					page_h = (int) baseSize;
					break;
				}
				case 2: {
					page_w = (int) (baseSize / 2f);
					page_h = 1024;
					break;
				}
				case 3: {
					page_w = (int) baseSize;
					page_h = 2048;
					break;
				}
				case 4: {
					page_w = (int) (baseSize / 2f);
					page_h = page_w;
					break;
				}
				case 5: {
					page_w = (int) baseSize;
					page_h = page_w;
					break;
				}
				default: {
					break;
				}
			}

			// Default presets get an empty category, so filterByCategory finds them only with "".
			presets.add(new CanvasPreset(editedName, page_w, page_h, "", true));
		}

		return presets;
	}

	/**
	 * Compare utility class for Sorting.
	 */
	public static class NameComparator implements Comparator<CanvasPreset> {

		@Override
		public int compare(CanvasPreset arg0, CanvasPreset arg1) {
			// Sorts by the stored name, ignoring case, not by the localized display name. A null
			// name throws.
			return arg0.getName().compareToIgnoreCase(arg1.getName());
		}
	}

	/**
	 * Filter presets by category (case-insensitive match).
	 * Returns an empty sub-list if list is null.
	 * @param presetList Presets list to filter.
	 * @param category category to filter by
	 * @return sub-list of Presets
	 */
	public static ArrayList<CanvasPreset> filterByCategory(List<CanvasPreset> presetList, String category) {
		ArrayList<CanvasPreset> filtered = new ArrayList<>();

		if (presetList != null) {
			for (CanvasPreset preset : presetList) {
				// Case-insensitive exact match. A preset with a null category, or a null category
				// argument while the list has entries, throws.
				if (preset.getCategory().compareToIgnoreCase(category) == 0) {
					filtered.add(preset);
				}
			}
		}

		return filtered;
	}

	/**
	 * Localise the name of built in presets.
	 * @param name file path of the preset
	 * @return Localised preset name.
	 */
	private String localizeName(String name) {
		if (resources == null) return "";

		// Strip path and extension
		name = new File(name).getName();
		if (name.endsWith(".mp3")) {
			name = name.substring(0, name.length() - 4);
		}

		// Canvas presets
        if(name.endsWith(".prs")) {
            name = name.substring(0, name.length() - 4);
        }
        if(name.endsWith(".cpr")) {
            name = name.substring(0, name.length() - 4);
        }

		// Canvas presets are matched only against canvas names and never reach the tool tables.
		if (canvas) {
			if(name.compareToIgnoreCase("Canvas - Fine") == 0) {
				return resources.getString(R.string.preset_canvas_canvas_fine);
			}
			if(name.compareToIgnoreCase("Canvas - Smooth") == 0) {
				return resources.getString(R.string.preset_canvas_canvas_smooth);
			}
			if(name.compareToIgnoreCase("Paper - Basic") == 0) {
				return resources.getString(R.string.preset_canvas_paper_basic);
			}
			if(name.compareToIgnoreCase("Paper - Cockled") == 0) {
				return resources.getString(R.string.preset_canvas_paper_cockled);
			}
			if(name.compareToIgnoreCase("Paper - Crumpled") == 0) {
				return resources.getString(R.string.preset_canvas_paper_crumpled);
			}
			if(name.compareToIgnoreCase("Paper - Fine") == 0) {
				return resources.getString(R.string.preset_canvas_paper_fine);
			}
			if(name.compareToIgnoreCase("Paper - Lumpy") == 0) {
				return resources.getString(R.string.preset_canvas_paper_lumpy);
			}
			if(name.compareToIgnoreCase("Paper - Rough") == 0) {
				return resources.getString(R.string.preset_canvas_paper_rough);
			}
			if(name.compareToIgnoreCase("Paper - Watercolor") == 0) {
				return resources.getString(R.string.preset_canvas_paper_watercolour);
			}
			if(name.compareToIgnoreCase("Special - Blackboard") == 0) {
				return resources.getString(R.string.preset_canvas_special_blackboard);
			}
			if(name.compareToIgnoreCase("Special - Coarse") == 0) {
				return resources.getString(R.string.preset_canvas_special_coarse);
			}
			if(name.compareToIgnoreCase("Special - Pillowed") == 0) {
				return resources.getString(R.string.preset_canvas_special_pillowed);
			}
			if(name.compareToIgnoreCase("Special - Plastic") == 0) {
				return resources.getString(R.string.preset_canvas_special_plastic);
			}
			if(name.compareToIgnoreCase("Special - Ridged") == 0) {
				return resources.getString(R.string.preset_canvas_special_ridged);
			}
			if(name.compareToIgnoreCase("Special - Tin Foil") == 0) {
				return resources.getString(R.string.preset_canvas_special_tinfoil);
			}

			return this.name;
		}

		// Default presets (Tool presets)
		switch(AppGlobals.firstToolId) {
			case 4900: // oil brush
				if(name.compareToIgnoreCase("Driest Brush") == 0) {
					return resources.getString(R.string.preset_oil_driest_brush);
				}
				if(name.compareToIgnoreCase("Dry Clumps") == 0) {
					return resources.getString(R.string.preset_oil_dry_clumps);
				}
				if(name.compareToIgnoreCase("Dry Varnished") == 0) {
					return resources.getString(R.string.preset_oil_dry_varnished);
				}
				if(name.compareToIgnoreCase("Everlasting Oil") == 0) {
					return resources.getString(R.string.preset_oil_everlasting_oil);
				}
				if(name.compareToIgnoreCase("Normal Round") == 0) {
					return resources.getString(R.string.preset_oil_normal_round);
				}
				if(name.compareToIgnoreCase("Normal Square") == 0) {
					return resources.getString(R.string.preset_oil_normal_square);
				}
				if(name.compareToIgnoreCase("Thick Gloss") == 0) {
					return resources.getString(R.string.preset_oil_thick_gloss);
				}
				if(name.compareToIgnoreCase("Thick Gloss Square") == 0) {
					return resources.getString(R.string.preset_oil_thick_gloss_square);
				}
				if(name.compareToIgnoreCase("Thin and Dry") == 0) {
					return resources.getString(R.string.preset_oil_thin_and_dry);
				}
				if(name.compareToIgnoreCase("Tiny Daubs") == 0) {
					return resources.getString(R.string.preset_oil_tiny_daubs);
				}
				if(name.compareToIgnoreCase("Unclean Brush") == 0) {
					return resources.getString(R.string.preset_oil_unclean_brush);
				}

				return this.name;
			case 4901: // pencil
				if(name.compareToIgnoreCase("Auto Smooth Me") == 0) {
					return resources.getString(R.string.preset_pencil_auto_smooth_me);
				}
				if(name.compareToIgnoreCase("Hard Shader") == 0) {
					return resources.getString(R.string.preset_pencil_hard_shader);
				}
				if(name.compareToIgnoreCase("Hard Tip") == 0) {
					return resources.getString(R.string.preset_pencil_hard_tip);
				}
				if(name.compareToIgnoreCase("Hard and Dark") == 0) {
					return resources.getString(R.string.preset_pencil_hard_and_dark);
				}
				if(name.compareToIgnoreCase("Heavy and Smooth") == 0) {
					return resources.getString(R.string.preset_pencil_heavy_and_smooth);
				}
				if(name.compareToIgnoreCase("Soft Tip") == 0) {
					return resources.getString(R.string.preset_pencil_soft_tip);
				}
				if(name.compareToIgnoreCase("Thin Precise Liner") == 0) {
					return resources.getString(R.string.preset_pencil_thin_precise_liner);
				}

				return this.name;
			case 4902: // crayon
				if(name.compareToIgnoreCase("Hard Wax") == 0) {
					return resources.getString(R.string.preset_crayon_hard_wax);
				}
				if(name.compareToIgnoreCase("Soft Wax") == 0) {
					return resources.getString(R.string.preset_crayon_soft_wax);
				}

				return this.name;
			case 4917: // ink pen
				if(name.compareToIgnoreCase("Billboard") == 0) {
					return resources.getString(R.string.preset_ink_billboard);
				}
				if(name.compareToIgnoreCase("Harsh Multiply") == 0) {
					return resources.getString(R.string.preset_ink_harsh_multiply);
				}
				if(name.compareToIgnoreCase("No Antialiasing") == 0) {
					return resources.getString(R.string.preset_ink_no_antialiasing);
				}
				if(name.compareToIgnoreCase("Round and Smooth") == 0) {
					return resources.getString(R.string.preset_ink_round_and_smooth);
				}
				if(name.compareToIgnoreCase("Smooth Transparent Ink") == 0) {
					return resources.getString(R.string.preset_ink_smooth_transparent_ink);
				}
				if(name.compareToIgnoreCase("Smoothed Inking") == 0) {
					return resources.getString(R.string.preset_ink_smooth_inking);
				}
				if(name.compareToIgnoreCase("Technical Pen") == 0) {
					return resources.getString(R.string.preset_ink_technical_pen);
				}
				if(name.compareToIgnoreCase("Thick Liner") == 0) {
					return resources.getString(R.string.preset_ink_thick_liner);
				}
				if(name.compareToIgnoreCase("Thick and Thin") == 0) {
					return resources.getString(R.string.preset_ink_thick_and_thin);
				}
				if(name.compareToIgnoreCase("Writing Chisel") == 0) {
					return resources.getString(R.string.preset_ink_writing_chisel);
				}

				return this.name;
			case 4906: // eraser
				if(name.compareToIgnoreCase("Hard Edged") == 0) {
					return resources.getString(R.string.preset_eraser_hard_edge);
				}
				if(name.compareToIgnoreCase("Instant Erase") == 0) {
					return resources.getString(R.string.preset_eraser_instant_erase);
				}
				if(name.compareToIgnoreCase("Soft Eraser") == 0) {
					return resources.getString(R.string.preset_eraser_soft_eraser);
				}

				return this.name;
			case 4905: // palette knife
				if(name.compareToIgnoreCase("Blurred Frosting") == 0) {
					return resources.getString(R.string.preset_knife_blurred_frosting);
				}
				if(name.compareToIgnoreCase("Frost") == 0) {
					return resources.getString(R.string.preset_knife_frost);
				}
				if(name.compareToIgnoreCase("Frosted Spots") == 0) {
					return resources.getString(R.string.preset_knife_frosted_spots);
				}
				if(name.compareToIgnoreCase("Hard Out Smear") == 0) {
					return resources.getString(R.string.preset_knife_hard_out_smear);
				}
				if(name.compareToIgnoreCase("Hard Out Smudge") == 0) {
					return resources.getString(R.string.preset_knife_hard_out_smudge);
				}
				if(name.compareToIgnoreCase("Hard Wet Blender") == 0) {
					return resources.getString(R.string.preset_knife_hard_wet_blender);
				}
				if(name.compareToIgnoreCase("Harsh Chaos") == 0) {
					return resources.getString(R.string.preset_knife_harsh_chaos);
				}
				if(name.compareToIgnoreCase("Heavy Blurred Frosting") == 0) {
					return resources.getString(R.string.preset_knife_heavy_blurred_frosting);
				}
				if(name.compareToIgnoreCase("Instant Blur") == 0) {
					return resources.getString(R.string.preset_knife_instant_blur);
				}
				if(name.compareToIgnoreCase("Just Blend Color") == 0) {
					return resources.getString(R.string.preset_knife_just_blend_color);
				}
				if(name.compareToIgnoreCase("Knife Edge Trail") == 0) {
					return resources.getString(R.string.preset_knife_knife_edge_trail);
				}
				if(name.compareToIgnoreCase("Small Frost") == 0) {
					return resources.getString(R.string.preset_knife_small_frost);
				}
				if(name.compareToIgnoreCase("Tiny Frost") == 0) {
					return resources.getString(R.string.preset_knife_tiny_frost);
				}

				return this.name;
			case 4904: // felt pen
				if(name.compareToIgnoreCase("Blending Markers") == 0) {
					return resources.getString(R.string.preset_pen_blending_markers);
				}
				if(name.compareToIgnoreCase("Hard Tip") == 0) {
					return resources.getString(R.string.preset_pen_hard_tip);
				}
				if(name.compareToIgnoreCase("Left The Cap Off") == 0) {
					return resources.getString(R.string.preset_pen_left_the_cap_off);
				}
				if(name.compareToIgnoreCase("Soft Marker") == 0) {
					return resources.getString(R.string.preset_pen_soft_marker);
				}

				return this.name;
			case 4914: // airbrush
				if(name.compareToIgnoreCase("Big and Subtle") == 0) {
					return resources.getString(R.string.preset_airbrush_big_and_subtle);
				}
				if(name.compareToIgnoreCase("Slow Flow") == 0) {
					return resources.getString(R.string.preset_airbrush_slow_flow);
				}
				if(name.compareToIgnoreCase("Slow FLow Tinter") == 0) {
					return resources.getString(R.string.preset_airbrush_slow_flow_tinter);
				}
				if(name.compareToIgnoreCase("Tendrils") == 0) {
					return resources.getString(R.string.preset_airbrush_tendrils);
				}

				return this.name;
			case 4915: // paint roller
				if(name.compareToIgnoreCase("Dry Roller") == 0) {
					return resources.getString(R.string.preset_roller_dry_roller);
				}
				if(name.compareToIgnoreCase("Speckled Line") == 0) {
					return resources.getString(R.string.preset_roller_speckled_line);
				}
				if(name.compareToIgnoreCase("Thick and Smooth") == 0) {
					return resources.getString(R.string.preset_roller_thick_and_smooth);
				}
				if(name.compareToIgnoreCase("Unclean Roller") == 0) {
					return resources.getString(R.string.preset_roller_unclean_roller);
				}

				return this.name;
			case 4916: // watercolour
				if(name.compareToIgnoreCase("Delicate on Dry") == 0) {
					return resources.getString(R.string.preset_watercolour_delicate_on_dry);
				}
				if(name.compareToIgnoreCase("Dried Strokes") == 0) {
					return resources.getString(R.string.preset_watercolour_dried_strokes);
				}
				if(name.compareToIgnoreCase("Dry on Wet") == 0) {
					return resources.getString(R.string.preset_watercolour_dry_on_wet);
				}
				if(name.compareToIgnoreCase("Harsh Lines") == 0) {
					return resources.getString(R.string.preset_watercolour_harsh_lines);
				}
				if(name.compareToIgnoreCase("Heavy Bleed") == 0) {
					return resources.getString(R.string.preset_watercolour_heavy_bleed);
				}
				if(name.compareToIgnoreCase("Just A Spot") == 0) {
					return resources.getString(R.string.preset_watercolour_just_a_spot);
				}
				if(name.compareToIgnoreCase("Just Water") == 0) {
					return resources.getString(R.string.preset_watercolour_just_water);
				}
				if(name.compareToIgnoreCase("Low Blending") == 0) {
					return resources.getString(R.string.preset_watercolour_low_blending);
				}
				if(name.compareToIgnoreCase("Small Strokes on Wet") == 0) {
					return resources.getString(R.string.preset_watercolour_small_strokes_on_wet);
				}
				if(name.compareToIgnoreCase("Thin Strokes on Wet") == 0) {
					return resources.getString(R.string.preset_watercolour_thin_strokes_on_wet);
				}
				if(name.compareToIgnoreCase("Unclean Brush") == 0) {
					return resources.getString(R.string.preset_watercolour_unclean_brush);
				}
				if(name.compareToIgnoreCase("Wet on Wet") == 0) {
					return resources.getString(R.string.preset_watercolour_wet_on_wet);
				}

				return this.name;
			default:
				return this.name;
		}
	}

	/**
	 * Drops the built in presets from the passed presets, adds freshly created built in presets,
	 * sorts them and stores them.
	 * @param userAndManualPresets Presets to merge.
	 * @param presetArticles names of the built in presets
	 * @return merged presets; empty if the passed list is null
	 */
	public static List<CanvasPreset> mergeAndSave(List<CanvasPreset> userAndManualPresets, String[] presetArticles) {
		List<CanvasPreset> presets = new ArrayList<>();

		// Built in presets are added only when a list is passed, so a null list returns empty
		// rather than just the defaults.
		if (userAndManualPresets != null) {
			// Built in presets are removed and rebuilt, so their sizes always follow the current
			// display instead of stale stored values.
			for (CanvasPreset preset : userAndManualPresets) {
				// Built in presets are recreated below
				if (!preset.isBuiltIn()) {
					presets.add(preset);
				}
			}

			// Add virtual presets
			List<CanvasPreset> defaultPresets = createDefaultPresets(presetArticles);
			presets.addAll(defaultPresets);

			// Sorting only affects the returned list. The stored set is a HashSet and keeps no
			// order, so readers must sort again.
			Collections.sort(presets, new NameComparator());

			// Save merged presets
			SharedPreferences.Editor editor = AppGlobals.prefs.edit();
			// Replaces the whole stored set under this key, and commit writes it synchronously.
			// Presets whose strings are identical are stored once. When the passed list is null
			// nothing is saved and no defaults are created.
			editor.putStringSet("CANVAS_SIZE_PRESETS", CanvasPreset.toStringSet(presets));
			editor.commit();
		}

		return presets;
	}


    // Getters

    public String getCategory() {
        return category;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

	public String getDisplayName() {
		// An empty display name, as in presets built from a name, from a saved string or without
		// resources, falls back to the stored name.
		if (displayName.compareToIgnoreCase("") == 0) {
			return this.name;
		} else {
			return this.displayName;
		}
	}

    public int getWidth() {
        return width;
    }
	

	// Flags and setters

    public boolean isBuiltIn() {
        return builtIn;
    }

	public void setCategory(String category) {
		this.category = category;
	}


	// Standard methods

	public String toString() {
       // Saved format is name;filePath;width;height;category;builtIn;canvas, with both flags as 1
       // or 0, and it is parsed back by the String constructor. A semicolon inside the name, path
       // or category shifts every later field. Thumbnail, display name and resources are not
       // stored, so a restored preset shows its plain name.
       return  			name + ";" + filePath +
				";" + width +
				";" + height +
				";" + category +
				";" + (builtIn ? "1" : "0") +
                ";" + (canvas ? "1" : "0");
	}
}
