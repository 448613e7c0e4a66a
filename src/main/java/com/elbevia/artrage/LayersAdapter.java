/*
 * Builds the rows of a layer list from SwatchData items, showing each layer's preview bitmap and
 * visibility icon, a highlight for the saved slot, and drag feedback taken from the static
 * selectedLayerId and dragPosition fields. Every getView call reads those statics, so rows change
 * only when the list is redrawn. A touch listener for a SeekBarPieChart turns a vertical drag into
 * an opacity of 0 to 100. On release it sends that value to the activity callback as a 0..1
 * fraction for the layer index stored in the view's tag. A tap opens a dialog where the percentage
 * can be typed instead.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

import java.util.Date;
import java.util.List;

public class LayersAdapter extends ArrayAdapter<SwatchData> {

	// layers currently being dragged
	static public int selectedLayerId = -1;
	/**
	 * Sentinel meaning no drop target; getView only touches the drop indicators when this is above
	 * -900.
	 */
	static public int dragPosition = -1000;
	private final Context context;
	private MainView mView;
	private float touchStartY;
	private float touchStartProgress;
	/**
	 * Fallback layer index, used when the touched view's tag cannot be read as an int.
	 */
	private static int tempOpacity = 0;
	// dragging vertically changes the layer opacity, a tap opens a dialog to type it in
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		float opacity = 100.0f;
		boolean dragging = false;
		long lastMoveTime = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Keeps the enclosing list from taking over the gesture, so a vertical drag changes
			// opacity instead of scrolling.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
				dragging = false;
				touchStartY = event.getY();
				touchStartProgress = ((SeekBarPieChart) v).getProgress();
				opacity = touchStartProgress;
				lastMoveTime = (new Date()).getTime();
				break;
			case MotionEvent.ACTION_MOVE:
				// lastMoveTime is only set on ACTION_DOWN, so dragging starts once the touch has
				// lasted over 100 ms; a quick tap stays a click.
				if ((new Date()).getTime() - lastMoveTime > 100) {
					dragging = true;
					// Two pixels of travel give one percent, upward raising it: starting at 50 and
					// moving up 40 px gives 50 + 40 / 2 = 70.
					opacity = touchStartProgress + (touchStartY - event.getY()) / 2;
					int x = Math.max(0, Math.min(100, (int) opacity));
					((SeekBarPieChart) v).setProgress(x);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A cancelled touch is handled like a release, so an undragged touch opens the
				// typing dialog.
				if (!dragging || mView == null) {
					onClick(v);
				} else {
					opacity = touchStartProgress + (touchStartY - event.getY()) / 2;
					// Converts percent to a clamped fraction: 70 becomes 0.7, and 130 is clamped
					// to 1.0.
					opacity = Math.max(0.f, Math.min(1.f, opacity / 100.f));

					mView.layersManager.opacityChanged = true;
					int idx = tempOpacity;
					try {
						// The tag is expected to hold the layer index as an Integer, as getView
						// stores it.
						idx = (int) v.getTag();
					} catch (Error e) {
					}
					mView.mActivityCallback.setLayerProperty(3001000289L, opacity, idx);

					// Redraws the chart from the clamped fraction so it never shows a value
					// outside 0..100.
					int x = (int) (100 * opacity);
					((SeekBarPieChart) v).setProgress(x);
				}
				break;
			}
			return true;
		}
	};

	public LayersAdapter(Context context, List<SwatchData> objects, MainView mView) {
		super(context, R.layout.single_layer, R.id.tmp, objects);
		this.mView = mView;
		this.context = context;
	}

	public static void setTempOpacity(int x) {
		tempOpacity = x;
	}

	/**
	 * Shows a dialog prefilled with the chart's current percentage; OK applies the typed value to
	 * the layer and the chart, and either button hides the keyboard.
	 */
	private void onClick(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.change_opacity);

		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.change_seekbar_text, new LinearLayout(context), false);
		alert.setView(root);

		final EditText input = (EditText) root.findViewById(R.id.percentText);
		input.setText("" + ((SeekBarPieChart) v).getProgress());

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// Text that does not parse falls back to 100, and the clamp below maps "150" to
				// 100 and "-5" to 0.
				int x = 100;
				try {
					x = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
				x = Math.max(0, Math.min(100, x));
				if (x < 0)
					return;
				if (mView != null) {
					mView.layersManager.opacityChanged = true;

					int idx = tempOpacity;
					try {
						idx = (int) v.getTag();
					} catch (Error e) {
						return;
					}
					// The layer property takes a fraction, so 45 is sent as 0.45.
					mView.mActivityCallback.setLayerProperty(3001000289L, x / 100.f, idx);
				}
				((SeekBarPieChart) v).setProgress(Math.max(0, Math.min(100, x)));

				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});
		final AlertDialog dialog = alert.create();

		// Skips showing the dialog over an activity that is already closing.
		if (context != null && context instanceof MainActivity) {
			if (((MainActivity) context).isFinishing())
				return;
		}
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);

		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Pressing Enter acts like tapping OK.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});

		Window alertWindow = dialog.getWindow();
		// Keeps the soft keyboard open so the percentage can be typed straight away.
		alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed in and inflates a new one otherwise.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.single_layer_parity, parent, false);
		}
		if (convertView == null)
			return convertView;

		// Positions outside the data return the row without filling it.
		if (position < 0 || position >= getCount())
			return convertView;

		SwatchData sd = this.getItem(position);
		// The layer whose index equals the saved slot gets a green background; all others are
		// cleared, which also resets recycled rows.
		if (sd.getIndex() == SwatchData.getSavedSlot()) {
			((LinearLayout) convertView.findViewById(R.id.single_layer_base))
			.setBackgroundColor(context.getResources().getColor(R.color.lime_green));
		} else {
			((LinearLayout) convertView.findViewById(R.id.single_layer_base))
			.setBackgroundColor(context.getResources().getColor(R.color.transparent));

		}

		((ImageView) (convertView.findViewById(R.id.layer_preview))).setImageBitmap(sd.getBitmap());

		convertView.findViewById(R.id.layer_drag).setAlpha(1.0f);

		// With a single layer there is nothing to reorder, so the drag handle is hidden.
		int visibility = getCount() == 1 ? View.GONE : View.VISIBLE;

		convertView.findViewById(R.id.layer_drag).setVisibility(visibility);

		// Tags carry the layer index, so click handlers on these buttons know which layer they act
		// on.
		convertView.findViewById(R.id.single_layer_settings).setTag(sd.getIndex());

		convertView.findViewById(R.id.layer_visible).setTag(sd.getIndex());
		((ImageButton) convertView.findViewById(R.id.layer_visible))
		.setImageResource(sd.getScale() == 1 ? R.drawable.ic_visible_on
				: R.drawable.ic_visible_off);

		// The layer being dragged is dimmed to 30% opacity.
		convertView.setAlpha(sd.getIndex() == selectedLayerId ? .3f : 1.0f);
		if (dragPosition > -900) {
			// Zero or negative drop positions use the top indicator; positive ones use the other
			// indicator.
			if (dragPosition <= 0)
				convertView.findViewById(R.id.drag_indicator_top).setVisibility(
						sd.getIndex() == dragPosition ? View.VISIBLE : View.GONE);
			else
				convertView.findViewById(R.id.drag_indicator).setVisibility(
						sd.getIndex() == dragPosition ? View.VISIBLE : View.GONE);
		}

		convertView.setTag(sd.getIndex());
		return convertView;
	}

}
