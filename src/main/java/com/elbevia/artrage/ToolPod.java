/*
 * Builds and drives the tool picker: a selected-tool icon that opens a grid of tool buttons and a
 * tool size slider. The constructor inflates the layout, wires the click and touch listeners and
 * builds the grid through populatePopup. togglePod then fades either the tools list (large
 * screens) or the whole pod (small screens) in or out, and hideListener hides the view once a
 * closing fade ends. The inputEnabled, popupOpen, animating and fading flags are shared by the
 * handlers and gate one another. The parent field is dereferenced by the slider callbacks,
 * small-screen toggling, fadeOutAt and pivotListener, so setParent must run before any of these
 * fire.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elbevia.artrage.playstore.R;

public class ToolPod extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Tools are laid out bottom-up, and the grid is rebuilt whenever the screen size class calls
	 * for it.
	 */
	ImageView selectedToolIcon;
	boolean popupOpen;
	MainView parent;
	/**
	 * Stays -1 until it is measured; the constructor sets it only if the view already has a width,
	 * otherwise onInterceptTouchEvent computes it on first use.
	 */
	int touchThreshold = -1;	// the X value beyond which touches on the tools list are intercepted
	/**
	 * Holds 5 only until populatePopup recomputes it from how many columns fit on the display.
	 */
	int rowCount = 5;

	/**
	 * The order of this array is the grid order: the tool at index i goes to row i / colCount and
	 * column i % colCount. Every drawable here needs a matching case in populatePopup's switch so
	 * its button gets an id and a content description.
	 */
	private Integer[] toolIcons = {R.drawable.ic_tool_oil, R.drawable.ic_tool_watercolour, R.drawable.ic_tool_airbrush,
								   R.drawable.ic_tool_knife,	R.drawable.ic_tool_ink, R.drawable.ic_tool_pencil,
								   R.drawable.ic_tool_felt, R.drawable.ic_tool_crayon, R.drawable.ic_tool_gloop,
								   R.drawable.ic_tool_tube, R.drawable.ic_tool_fill, R.drawable.ic_tool_glitter,
								   R.drawable.ic_tool_roller, R.drawable.ic_tool_eraser, R.drawable.ic_tool_sampler};

	/**
	 * When false, clicks and toggles return early, and the touch handlers return true so that
	 * events are consumed without any effect.
	 */
	private boolean inputEnabled = true;
	
	// default width of a pod
	static int defaultPodWidth = 742;

	/**
	 * Delegates with a defStyle of 0.
	 */
	public ToolPod(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ToolPod(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must be assigned before populatePopup, which reads the context for the window and
		// inflater services.
		this.context = context;
		
		inflate(context, R.layout.tools_pod, this);
		selectedToolIcon = (ImageView) findViewById(R.id.ic_selectedTool);
		findViewById(R.id.ic_selectedTool).setOnClickListener(this);
		// Passing true forces the grid to be built on large screens too; later refreshes pass
		// false and rebuild only on small screens.
		populatePopup(true);

		findViewById(R.id.tools_layout).setOnTouchListener(this);

		
		// A view has no width before its first layout, so during construction this branch is
		// usually skipped and the threshold is left at -1.
		if (getWidth() != 0) {
			touchThreshold = (int) (getWidth() + getResources().getDimension(R.dimen.tools_container_margin) + getResources().getDimension(R.dimen.normal_padding));
			touchThreshold *= MainActivity.uiScale;
		}
		
		setFocusable(false);
		
		// Small screens show and hide the whole tool_pod instead, so the list starts hidden there.
		findViewById(R.id.tools_list).setVisibility(MainActivity.smallScreen ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Rebuilds the grid when forced or on small screens, sizing columns and rows to the current
	 * display. It returns without changes if no display is available.
	 */
	private void populatePopup(boolean force) {
		if (force || MainActivity.smallScreen) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point displaySize = new Point();
			if (display == null) return;
			display.getSize(displaySize);
				
			// A freshly built grid is treated as closed.
			popupOpen = false;
			CustomSeekBarListener sizeListener = new CustomSeekBarListener() {
				@Override
				public void onStopTrackingTouch(CustomSeekBar seekBar) {
					// A user drag is applied only on release, as a fraction clamped at 0.01:
					// progress 40 gives 0.4 and progress 0 gives 0.01.
					parent.setToolSize(seekBar.getProgress(), false, true);
					parent.changeToolSize((float)Math.max(1, seekBar.getProgress()) / 100f);
				}
				
				@Override
				public void onStartTrackingTouch(CustomSeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(CustomSeekBar seekBar,
						int progress, boolean fromUser) {
					// Progress below 1 is pushed back to 1, so the size never reaches zero.
					if (progress < 1) seekBar.setProgress(1);
					
					// Only programmatic changes are forwarded immediately; user drags wait for
					// onStopTrackingTouch.
					if (!fromUser) {
						parent.setToolSize(seekBar.getProgress(), false, true);
						parent.changeToolSize((float)Math.max(1, progress) / 100f);
					}
				}
			};
			((CustomSeekBar)findViewById(R.id.tool_size_slider)).setOnSeekBarChangeListener(sizeListener);
				
			LinearLayout superLayout;
			LinearLayout newTool;
			ImageButton toolButton;
			float padding = (int)getResources().getDimension(R.dimen.normal_padding);
			int boxSize = 64;
			
			// Fits as many 64-unit boxes as the width allows, capped at 5. For example, width
			// 1080, padding 16 and uiScale 2 give (1080 - 32 - 4) / 128 = 8, which is capped to 5.
			int colCount = Math.min(5, (int)((displaySize.x - 2 * padding - 2 * MainActivity.uiScale) / (boxSize * MainActivity.uiScale)));
			
			// 15 tools give 3 rows at 5 columns, or ceil(3.75) = 4 rows at 4 columns.
			rowCount = (int)Math.ceil((float)toolIcons.length / (float)colCount);
			
			superLayout = new LinearLayout(context);
			superLayout.setOrientation(LinearLayout.VERTICAL);
			superLayout.setFocusable(false);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout currRow;
			
			// rows are added from the last one down to the first, so the first tools end up in the bottom row
			for (int y = rowCount - 1; y >= 0; y--) {
				currRow = new LinearLayout(context);
				currRow.setFocusable(false);
				for (int x = 0; x < colCount; x++) {
					// Skips slots past the last tool. With 4 columns, row 3 holds indices 12 to 14
					// and slot 15 is skipped. Because that row is added first, the short row ends
					// up on top.
					if (y * colCount + x >= toolIcons.length) continue;
					// The throwaway parent supplies layout params without attaching the item, and
					// currRow.addView attaches it afterwards.
					newTool = (LinearLayout)inflater.inflate(R.layout.single_tool, new LinearLayout(context), false);
					
					newTool.setFocusable(false);
					toolButton = (ImageButton)newTool.findViewById(R.id.tool_item_image);
					toolButton.setImageResource(toolIcons[y * colCount + x]);
					toolButton.setFocusable(false);
					int elementId = 0, elementName = 0;
					// Maps each drawable to its button id and a string used for the accessibility
					// description.
					switch (toolIcons[y * colCount + x]) {
						case R.drawable.ic_tool_airbrush:
							elementId = R.id.buttonAirbrush1;
							elementName = R.string.airbrush_tool;
							break;
						case R.drawable.ic_tool_crayon:
							elementId = R.id.buttonCrayon1;
							elementName = R.string.crayon_tool;
							break;
						case R.drawable.ic_tool_eraser:
							elementId = R.id.buttonEraser1;
							elementName = R.string.eraser_tool;
							break;
						case R.drawable.ic_tool_felt:
							elementId = R.id.buttonPen1;
							elementName = R.string.pen_tool;
							break;
						case R.drawable.ic_tool_fill:
							elementId = R.id.buttonFill1;
							elementName = R.string.fill_tool;
							break;
						case R.drawable.ic_tool_glitter:
							elementId = R.id.buttonGlitter1;
							elementName = R.string.glitter_tool;
							break;
						case R.drawable.ic_tool_gloop:
							elementId = R.id.buttonGloop1;
							elementName = R.string.gloop_tool;
							break;
						case R.drawable.ic_tool_ink:
							elementId = R.id.buttonInk1;
							elementName = R.string.ink_tool;
							break;
						case R.drawable.ic_tool_knife:
							elementId = R.id.buttonKnife1;
							elementName = R.string.knife_tool;
							break;
						case R.drawable.ic_tool_oil:
							elementId = R.id.buttonOil1;
							elementName = R.string.oil_tool;
							break;
						case R.drawable.ic_tool_pencil:
							elementId = R.id.buttonPencil1;
							elementName = R.string.pencil_tool;
							break;
						case R.drawable.ic_tool_roller:
							elementId = R.id.buttonRoller1;
							elementName = R.string.roller_tool;
							break;
						case R.drawable.ic_tool_sampler:
							elementId = R.id.buttonSampler1;
							elementName = R.string.sampler_tool;
							break;
						case R.drawable.ic_tool_tube:
							elementId = R.id.buttonTube1;
							elementName = R.string.tube_tool;
							break;
						case R.drawable.ic_tool_watercolour:
							elementId = R.id.buttonWatercolour1;
							elementName = R.string.watercolour_tool;
							break;
					}
					toolButton.setId(elementId);
					toolButton.setContentDescription(getResources().getString(elementName));
					currRow.addView(newTool);
				}
				superLayout.addView(currRow);
			}
	
			((ScrollView)findViewById(R.id.tools_popup_layout)).removeAllViews();
			((ScrollView)findViewById(R.id.tools_popup_layout)).addView(superLayout);
			((ScrollView)findViewById(R.id.tools_popup_layout)).setFocusable(false);
			
			// resize if necessary to fit on screen (limit the scrollView height if needed)
			final int cutoff = (int)(displaySize.y - MainActivity.uiScale * 93 - getResources().getDimension(R.dimen.pods_button_width));
			// Rows are estimated at 60 units each, so 3 rows at uiScale 2 need 360px. If the space
			// left below the top UI is smaller, the ScrollView is fixed to that height; otherwise
			// it wraps its content.
			if (cutoff < rowCount * 60 * MainActivity.uiScale) {
				((ScrollView)findViewById(R.id.tools_popup_layout)).setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, cutoff));
				// scroll to the bottom once the layout has been applied
				((ScrollView)findViewById(R.id.tools_popup_layout)).post(new Runnable() {
	                @Override
	                public void run() {
						((ScrollView)findViewById(R.id.tools_popup_layout)).scrollTo(0, ((ScrollView)findViewById(R.id.tools_popup_layout)).getBottom());
	                }
	            });
				((ScrollView)findViewById(R.id.tools_popup_layout)).scrollTo(0, ((ScrollView)findViewById(R.id.tools_popup_layout)).getBottom());
			} else
				((ScrollView)findViewById(R.id.tools_popup_layout)).setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			// The slider is hidden when fewer than 4 columns fit; INVISIBLE keeps its space in the
			// layout.
			findViewById(R.id.tool_size_slider).setVisibility(colCount < 4 ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * True while a closing fade runs; togglePod ignores every call until hideListener clears it.
	 */
	boolean animating = false;

	/**
	 * Finishes a close once the fade ends: it hides tools_list on large screens, or clears the
	 * filled-after animation and hides tool_pod on small screens. It then restores the
	 * clickability that togglePod removed.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (!MainActivity.smallScreen) {
				findViewById(R.id.tools_list).setVisibility(View.GONE);
				AppGlobals.logWarning("=========================== tools_list setInvisibile ===================2====================");
			} else {
				findViewById(R.id.tool_pod).setAnimation(null);
				findViewById(R.id.tool_pod).setVisibility(View.GONE);
			}
			animating = false;
			
			findViewById(R.id.tool_pod).setClickable(true);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationStart(Animation animation) { }
	};

	/**
	 * Because forceClose is true, this only ever closes the pod, with a zero-length fade.
	 */
	public void toggleNoAnim() {
		togglePod(true, true);
	}

    public int getSelectedTool() {
        return 0;
    }
	
	/**
	 * togglePod flips popupOpen, so it is only called while the pod is open, which makes the flip
	 * a close.
	 */
	protected void hidePopup() {
		if (popupOpen) {
			togglePod(false, false);
		}
	}

	/**
	 * Flips the open state and fades the matching view, unless input is disabled or a close is
	 * still animating. With forceClose, it always closes, and it does nothing if the target view
	 * is already GONE.
	 */
	protected void togglePod(boolean forceClose, boolean noAnimation) {
		if (!inputEnabled) {
			return;
		}
		
		// A forced close on an already hidden view returns early, so no stray fade-out starts on
		// it.
		if (forceClose) {
			AppGlobals.logDebug("VIS: " + findViewById(R.id.tool_pod).getVisibility() + "; VISLIST: " + findViewById(R.id.tools_list).getVisibility());
			if (MainActivity.smallScreen && findViewById(R.id.tool_pod).getVisibility() == View.GONE) return;
			else if (!MainActivity.smallScreen && findViewById(R.id.tools_list).getVisibility() == View.GONE) return;
		}
		
		if (!animating) {
			popupOpen = !popupOpen;
			if (forceClose) popupOpen = false;
			if (popupOpen) {
				// On small screens, opening the pod first asks the parent to close its other
				// popup.
				if (MainActivity.smallScreen) parent.closePopUp(true, false);
			}
			AlphaAnimation anim = new AlphaAnimation(popupOpen ? 0.0f : 1.0f, popupOpen ? 1.0f : 0.0f);
			anim.setFillAfter(true);
			anim.setDuration(noAnimation ? 0 : 300);
			if (!popupOpen) {
				// Only a close needs the listener, because the view must become GONE after fading
				// out; an open leaves it visible.
				anim.setAnimationListener(hideListener);
				animating = true;
			}

			// Both views are reset to GONE and only the one used by this screen size is shown
			// again, so the other stays hidden.
			findViewById(R.id.tool_pod).setVisibility(View.GONE);
			findViewById(R.id.tools_list).setVisibility(View.GONE);
			AppGlobals.logWarning("=========================== tools_list setInvisibile ===================1====================");
			if (!MainActivity.smallScreen) {
				findViewById(R.id.tools_list).setVisibility(View.VISIBLE);
				AppGlobals.logDebug("=========================== tools_list setVisibile ===================1====================");
				findViewById(R.id.tools_list).startAnimation(anim);
			} else {
				findViewById(R.id.tool_pod).setVisibility(View.VISIBLE);
				findViewById(R.id.tool_pod).startAnimation(anim);
				// Clicks are blocked during the small-screen fade-out and restored by
				// hideListener.
				if (!popupOpen) findViewById(R.id.tool_pod).setClickable(false);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (!inputEnabled) {
			return;
		}
		
		// Only ic_selectedTool registers this listener here; the layout id case covers clicks
		// routed from that container.
		switch (view.getId()) {
		case R.id.ic_selectedTool:
		case R.id.ic_selectedTool_layout:
			togglePod(false, false);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}

		if (!MainActivity.smallScreen) {
			if (touchThreshold == -1) {
				// Measured once from the list's width, without the uiScale factor that the
				// constructor path applies.
				touchThreshold = (int) (findViewById(R.id.tools_list).getWidth() + getResources().getDimension(R.dimen.tools_container_margin) + getResources().getDimension(R.dimen.normal_padding));
			}
			
			if (event.getX() > touchThreshold) {
				findViewById(R.id.tools_list).getParent().getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}
		AppGlobals.logDebug("onTouch");
		// Keeps the list's ancestors from stealing the gesture while false lets the touched view
		// handle it normally.
		findViewById(R.id.tools_list).getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}

		// Only a down event more than 50 * uiScale px from the left edge (100px at uiScale 2)
		// reaches the normal handling. Returning false for it means the rest of that gesture is
		// not delivered here.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > 50 * MainActivity.uiScale) return super.onTouchEvent(event);
		else return false;
	}

	// if disabled: show pod but don't react to events on it (e.g. toggle it when clicked)
	public void setInputEnabled(boolean inputEnabled) {
		this.inputEnabled = inputEnabled;
	}
	
	/**
	 * Set once fadeOutAt starts a fade, so repeated calls do not restart it; fadeIn clears it.
	 */
	boolean fading = false;
	/**
	 * Sizes are cached lazily, and the <= 0 checks retry if a view measured 0 on an earlier call.
	 */
	int marginPx = -1, podLeftHeight = -1, topPodsHeight = -1;
	
	/**
	 * Fades the pod out when (x, y) falls in the bottom-left area it covers. When the pod is open,
	 * that area is the base layout plus margin; when closed, it is a square the height of the
	 * pod_left bitmap. When defaultEnabled is false, the area is raised by the top pods height,
	 * doubled when open. For example, height 1600 and bitmap height 120 give x < 120 and y > 1480
	 * when closed.
	 */
	public void fadeOutAt(float x, float y) {
		if (!fading) {
			if (marginPx <= 0) marginPx = (int) getResources().getDimension(R.dimen.tools_margin);
			// Decodes the bitmap only to read its height, which is then cached.
			if (podLeftHeight <= 0) podLeftHeight = BitmapFactory.decodeResource(getResources(), R.drawable.pod_left).getHeight();
			if (topPodsHeight <= 0) topPodsHeight = parent.fullLayout.findViewById(R.id.top_pods).getHeight();
			Point displaySize = new Point();
			AppGlobals.display.getSize(displaySize);

			if ((popupOpen && x < findViewById(R.id.base_tools_layout).getWidth() + marginPx && y > displaySize.y - findViewById(R.id.base_tools_layout).getHeight() - marginPx - (AppGlobals.defaultEnabled ? 0 : topPodsHeight * 2)) ||
				!popupOpen && x < podLeftHeight && y > displaySize.y - podLeftHeight - (AppGlobals.defaultEnabled ? 0 : topPodsHeight)) {
			fading = true;
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setFillAfter(true);
			anim.setDuration(300);
			// The list is faded only when open on a large screen, because on small screens it
			// stays GONE.
			if (popupOpen && !MainActivity.smallScreen) {
				findViewById(R.id.tools_list).setVisibility(View.VISIBLE);
				AppGlobals.logDebug("=========================== tools_list setVisibile ===================2====================");
				findViewById(R.id.tools_list).startAnimation(anim);
			}
			findViewById(R.id.ic_selectedTool_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.ic_selectedTool_layout).startAnimation(anim);
			}
		}
	}
	
	/**
	 * Mirrors fadeOutAt with a 0-to-1 fade; fading is cleared even when no fade was active.
	 */
	public void fadeIn() {
		if (fading) {
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(300);
			if (popupOpen && !MainActivity.smallScreen) {
				findViewById(R.id.tools_list).setVisibility(View.VISIBLE);
				AppGlobals.logDebug("=========================== tools_list setVisibile ===================3====================");
				findViewById(R.id.tools_list).startAnimation(anim);
			}
			findViewById(R.id.ic_selectedTool_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.ic_selectedTool_layout).startAnimation(anim);
		}
		fading = false;
	}
	
	public void refreshLayout() {
		// Posting defers the rebuild to a later pass on the UI thread; with force false, only
		// small screens rebuild.
		post(new Runnable() {
			@Override
			public void run() {	
				populatePopup(false); 
			}
		});
	}
	
	public void setPaddingTop(int top) {
		// Sets the left, right and bottom padding to 0 as well.
		findViewById(R.id.base_tools_layout).setPadding(0, top, 0, 0);
	}

	void setParent(MainView windowParent) {
		parent = windowParent;
	}
	
	/**
	 * After an animation ends, pins the scale pivot to the bottom-left corner and shows the
	 * selected tool at half size while the parent's UI is hidden, or at full size otherwise.
	 */
	Animation.AnimationListener pivotListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (findViewById(R.id.ic_selectedTool_layout) != null) {
				findViewById(R.id.ic_selectedTool_layout).setPivotX(0);
				findViewById(R.id.ic_selectedTool_layout).setPivotY(findViewById(R.id.ic_selectedTool_layout).getHeight());
				findViewById(R.id.ic_selectedTool_layout).setScaleX(parent.isUIVisible ? 1f : 0.5f);
				findViewById(R.id.ic_selectedTool_layout).setScaleY(parent.isUIVisible ? 1f : 0.5f);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * Assigned in the constructor before the grid is built.
	 */
	Context context;
}
