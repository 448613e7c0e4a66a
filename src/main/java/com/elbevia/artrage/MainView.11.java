package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Touch handling dispatches on the view id: canvas strokes and gestures, dragging the new-preset
 * icon, and swiping the tool size display.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener,View.OnTouchListener,MainViewListener {

	/**
	 * Static, so these buffers are shared by every MainView instance.
	 */
	private static List<float[]> inputBuffer = new ArrayList<>();
	private static List<float[]> tmpInputBuffer = new ArrayList<>();
	LayersManager layersManager;
	MotionEvent lastMotionEvent;
	private MotionEvent.PointerCoords actionPointer1Start, actionPointer2Start, tmpPointer1Start;
	static boolean waitingForGesture = false;
	protected static boolean popupLocked = false;
	public Context mContext;
	protected boolean initiated;
	protected FrameLayout fullLayout;
	protected LinearLayout canvasImageContainer;
	protected ImageEngine mActivityCallback;
	private ImageView colourSamplePreview;
	private float lastDelta;
	float[] lastDownEvent;
	float startPopUpX;
	private float zoomDeltaStart;

	private String zoomString = getResources().getString(R.string.zoom);
	private boolean isToolSizeTouchEvent;
	private float tmpToolSize;

	private float startToolSizeX;
	private float toolSizeDelta;
	int penModeCount;

	MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
	long firstDownTime = 0L;
	public int currentAction = 0;
	float angleDiff15 = 0.0F;
	int newPresetIconLayoutWidth;
	int newPresetIconLayoutHeight;
	int currentlyOpenPopUpId;
	Timer startWaitForGestureTimer;
	boolean isTmpSampling;
	boolean isTmpErasing;
	boolean dontProcessTouches;
	boolean dontProcessGestures;
	private float zoomAngleStart;
	private float zoomAngleStart15;
	private float zoomPointStartX;
	private float zoomPointStartY;
	private final int MAX_DELTA_FOR_GESTURE_RECOGNITION;
	private final int DELTA_FOR_UNDO_REDO_RECOGNITION;
	private final int MAX_DELTA_FOR_COLOUR_SAMPLING;
	private boolean useThisEvent;
	private int eventCount;
	float offX;
	float offY;
	boolean samplingPossible;
	private int deltaFromStart;
	int moveCount;
	int tmpScreenHeight;

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {

		if(motionEvent.getActionMasked()==MotionEvent.ACTION_OUTSIDE) {
			AppGlobals.logDebug("Movement occurred outside bounds of current screen element");
		}

		// check if init operations are done
		if(!initiated || currentAction==9) {
			// Touches are consumed and ignored until init is done and while currentAction is 9.
			return true;
		}

		//if it's a down event, be sure to hide the colour preview
		if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN  && colourSamplePreview!=null) {
			hideColourPreview();
		}

		if(getParent()!=null) {
			// Stops the parent from intercepting the rest of this gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		switch(v.getId()) {
			case R.id.canvasImageContainer:

				lastMotionEvent = motionEvent;

				if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN) {
					tmpPointer1Start = new MotionEvent.PointerCoords();
					motionEvent.getPointerCoords(0, tmpPointer1Start);
				}

				// an open, unlocked pop-up is closed when the touch ends
				if(!popupLocked && currentlyOpenPopUpId!=0) {
					if(motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL) {
						closePopUp(false, false);
					}
					// While an unlocked pop-up is open, canvas touches only close it and never
					// draw.
					break;
				}

				if(dontProcessTouches) break;

				switch(motionEvent.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:

						getParent().requestDisallowInterceptTouchEvent(true);

						// The stylus eraser end goes straight to drawing with tool 4906 and skips
						// the gesture wait.
						if(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_ERASER) {
							mActivityCallback.selectTool(4906);
							currentAction = 2;
							addEvent(motionEvent, false);
							waitingForGesture = false;
							isTmpErasing = true;
							Toast.makeText(mContext, "ERASER", Toast.LENGTH_LONG).show();
						}
						else {

							moveCount = 0;
							isTmpSampling = false;
							deltaFromStart = 0;

							samplingPossible = true;
							// Colour sampling is allowed only on an opaque active layer.
							if(!layersManager.isActiveLayerOpaque()) {
								samplingPossible = false;
							}

							startWaitingForGesture();

							if (AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
								penModeCount++;
								if (penModeCount == 5) {
									showStylusOnlyWarning();
									penModeCount = 0;
								}
								// In verbose mode a non-stylus down is not drawn. Every fifth one
								// shows the warning and restarts the count. startWaitingForGesture
								// has already run, so a second finger can still begin a gesture.
								return true;
							}
							if (AppGlobals.verbose && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
								penModeCount = 0;
							}

							if (tmpInputBuffer != null) tmpInputBuffer.clear();
							addEvent(motionEvent, true);
							// Layout: action, x, y, pressure, tilt, orientation, and 1 for stylus
							// or 0 otherwise.
							lastDownEvent = new float[] { motionEvent.getActionMasked(), motionEvent.getX(), motionEvent.getY(), getPressure(motionEvent), getTilt(motionEvent), getOrientation(motionEvent), motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS ? 0 : 1};
							useThisEvent = true;
							eventCount = 0;
							currentAction = 1;
							firstDownTime = new Date().getTime();

							motionEvent.getPointerCoords(0, actionPointer1Start = new MotionEvent.PointerCoords());
						}

						break;
					case MotionEvent.ACTION_POINTER_DOWN:

						if(dontProcessGestures) {
							if(tmpInputBuffer!=null) tmpInputBuffer.clear();
							currentAction = 0;
							return true;
						}

						// A second finger rules out sampling for the rest of this touch.
						samplingPossible = false;
						if(waitingForGesture) {

							fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(null);
							fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
							fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.GONE);

							if(motionEvent.getPointerCount()==2) {
								startWaitingForGesture();
								currentAction = 3;

								motionEvent.getPointerCoords(0, actionPointer1Start = new MotionEvent.PointerCoords());
								motionEvent.getPointerCoords(1, actionPointer2Start = new MotionEvent.PointerCoords());

								int xDelta = (int)(actionPointer1Start.x-actionPointer2Start.x);
								int yDelta = (int)(actionPointer1Start.y-actionPointer2Start.y);
								// Start distance between the fingers. Fingers at (100,100) and
								// (400,500) give 500.
								zoomDeltaStart = (int)Math.sqrt(xDelta*xDelta+yDelta*yDelta);
								zoomPointStartX = (actionPointer1Start.x+actionPointer2Start.x)/2;
								zoomPointStartY = (actionPointer1Start.y +actionPointer2Start.y)/2;
								zoomAngleStart = getAngle(actionPointer1Start.x, actionPointer1Start.y, actionPointer2Start.x, actionPointer2Start.y);
								zoomAngleStart15 = zoomAngleStart;
								angleDiff15 = 0;
								AppGlobals.logDebug("zoomAngleStart: "+zoomAngleStart);
							}
							else if(motionEvent.getPointerCount()==3) {
								currentAction = 5;
								motionEvent.getPointerCoords(0, actionPointer1Start = new MotionEvent.PointerCoords());
							}
							else {
								break;
							}

							// Only reached while still waiting, so any queued points from the
							// first finger are dropped and it leaves no mark.
							inputBuffer.clear();
							break;
						}
						break;

					case MotionEvent.ACTION_MOVE:
						// 1: waiting after down, 2: drawing, 3/4: two-finger zoom, 5: three-finger gesture, 6: undo/redo swipe, 7: tool size swipe
						switch(currentAction) {
							case 1: {

								if (tmpInputBuffer == null) {
									tmpInputBuffer = new ArrayList<>();
								}

								if(AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;

								addEvent(motionEvent, true);

								int xDelta=0, yDelta=0;
								// The distance is always taken from the first buffered point, the
								// down position. A move from (100,100) to (103,104) gives 5.
								if(tmpInputBuffer!=null && tmpInputBuffer.size()>0)
								for(int i=0;i<tmpInputBuffer.size();i++) {
									xDelta = (int) (motionEvent.getX() - tmpInputBuffer.get(0)[1]);
									yDelta = (int) (motionEvent.getY() - tmpInputBuffer.get(0)[2]);
								}
								deltaFromStart = (int)Math.sqrt(xDelta*xDelta+yDelta*yDelta);
								if(deltaFromStart>MAX_DELTA_FOR_COLOUR_SAMPLING) {
									samplingPossible = false;
								}

								// The stroke is committed to drawing once the finger moves past
								// the sampling distance or the gesture wait has ended.
								if(deltaFromStart>MAX_DELTA_FOR_COLOUR_SAMPLING || !waitingForGesture) {
									moveTempEventsToBuffer();
									currentAction=2;
									waitingForGesture=false;
									samplingPossible=false;
									closePopUp(false, false);
								}

								return true;
							}
							case 2:

								if(AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;

								hideUIElementsAtThisPoints(motionEvent.getX(), motionEvent.getY());

								// Events carrying more than three historical samples add all of
								// them. Sparser events fall back to alternating single samples.
								if(motionEvent.getHistorySize()>3) {
									addHistoricalEvents(motionEvent);
								}
								else if(useThisEvent) {
									addEvent(motionEvent, false);
									moveCount++;
								}

								// without history, only every other move event is added
								useThisEvent = !useThisEvent;
								break;
							case 3:

								if(motionEvent.getPointerCount()==2) {

									MotionEvent.PointerCoords pointer0Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointer0Coords);

									float xDelta3 = pointer0Coords.x - actionPointer1Start.x;
									float yDelta3 = pointer0Coords.y - actionPointer1Start.y;

									int xDelta = (int) xDelta3;
									int yDelta = (int) yDelta3;

									int deltaFromStart1 = (int) Math.sqrt(xDelta * xDelta + yDelta * yDelta);

									MotionEvent.PointerCoords pointer1Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(1, pointer1Coords);
									int xDelta2 = (int) (pointer1Coords.x - actionPointer2Start.x);
									int yDelta2 = (int) (pointer1Coords.y - actionPointer2Start.y);
									int deltaFromStart2 = (int) Math.sqrt(xDelta2 * xDelta2 + yDelta2 * yDelta2);

									// The pinch becomes a zoom once either finger leaves the
									// gesture radius or the wait has ended.
									if (deltaFromStart1 > MAX_DELTA_FOR_GESTURE_RECOGNITION || deltaFromStart2 > MAX_DELTA_FOR_GESTURE_RECOGNITION || !waitingForGesture) {
										currentAction = 4;
										waitingForGesture = false;
									}

									return true;
								}
								break;
							case 4:
								if(motionEvent.getPointerCount()==2) {

									MotionEvent.PointerCoords pointer1Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointer1Coords);

									MotionEvent.PointerCoords pointer2Coords = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(1, pointer2Coords);

									int xDelta = (int) (pointer1Coords.x - pointer2Coords.x);
									int yDelta = (int) (pointer1Coords.y - pointer2Coords.y);
									float baseDelta = (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);

									// zoomDeltaStart is replaced on every move, so the ratio is
									// relative to the previous event, not the pinch start. For
									// example, a finger distance going from 200 to 220 passes 1.1.
									float zoomOld = baseDelta / zoomDeltaStart;
									zoomDeltaStart = baseDelta;

									// The midpoint offset and the angle below are also per-event
									// increments, measured against values stored from the last
									// move.
									offX = (int) ((pointer1Coords.x + pointer2Coords.x) / 2) - zoomPointStartX;
									offY = (int) ((pointer1Coords.y + pointer2Coords.y) / 2) - zoomPointStartY;
									zoomPointStartX = (int) ((pointer1Coords.x + pointer2Coords.x) / 2);
									zoomPointStartY = (int) ((pointer1Coords.y + pointer2Coords.y) / 2);

									float angle = getAngle(pointer1Coords.x, pointer1Coords.y, pointer2Coords.x, pointer2Coords.y);
									float angleDelta = zoomAngleStart-angle;
									zoomAngleStart = angle;

									// Rotation is applied only when CANVAS_ROTATION is enabled.
									// Otherwise the angle change is sent as 0.
									boolean rotConf = AppGlobals.prefs.getBoolean("CANVAS_ROTATION",false);

									setCanvasZoomAndPos(offX, offY, zoomPointStartX, zoomPointStartY, zoomOld, rotConf ? -angleDelta : 0);
								}

								break;
							case 5: {

								MotionEvent.PointerCoords pointer0Coords = new MotionEvent.PointerCoords();
								motionEvent.getPointerCoords(0, pointer0Coords);

								int xDelta = (int) (pointer0Coords.x - actionPointer1Start.x);
								int yDelta = (int) (pointer0Coords.y - actionPointer1Start.y);

								// A three-finger swipe is classified by its dominant axis.
								// Horizontal means undo/redo, vertical means tool size. Tools 4921
								// and 4909 get no size swipe.
								if (Math.abs(xDelta) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(xDelta) > Math.abs(yDelta)) {
									lastDelta = 0;
									currentAction = 6;
								} else if (Math.abs(yDelta) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(yDelta) > Math.abs(xDelta)) {
									if (AppGlobals.firstToolId != 4921 && AppGlobals.firstToolId != 4909) {
										currentAction = 7;
										tmpToolSize = mActivityCallback.getEngineValue(2L)*100;
									}
								}

								tmpScreenHeight = getDisplaySize().x;

								break;
							}
							case 6:

								if (motionEvent.getPointerCount() >= 3) {
									pointerCoords1 = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointerCoords1);
									lastDelta = pointerCoords1.x - actionPointer1Start.x;
								}

								break;
							case 7:
								if (motionEvent.getPointerCount() >= 3) {
									pointerCoords1 = new MotionEvent.PointerCoords();
									motionEvent.getPointerCoords(0, pointerCoords1);

									float deltaY = pointerCoords1.y - actionPointer1Start.y;
									// Dragging half of tmpScreenHeight changes the size by 100
									// points. With tmpScreenHeight 1000, moving 50 px down lowers
									// the size by 10. The start point is reset below, so each move
									// adds only its own step.
									deltaY = deltaY * 100 / (tmpScreenHeight / 2);

									tmpToolSize = Math.max(1, Math.min(100, tmpToolSize - deltaY));
									actionPointer1Start = pointerCoords1;
									fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
									((TextView) fullLayout.findViewById(R.id.zoomText)).setText(mContext.getResources().getString(R.string.size) + ":\n" + (int) tmpToolSize + " %");
								}

								break;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:

						startWaitForGestureTimer.cancel();
						waitingForGesture = false;

						if(motionEvent.getPointerCount()==1) {
							switch(currentAction) {
								// A touch still waiting at release falls through into case 2, so
								// its buffered points are moved and the up event is added like a
								// finished stroke.
								case 1:
									moveTempEventsToBuffer();
								case 2:

									moveTempEventsToBuffer();

									if(AppGlobals.verbose && motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;

									addEvent(motionEvent, false);

									if(showBusyForTool(AppGlobals.firstToolId)) showBusy(0);

									break;
								case 3:
									resetCanvasSizeAndPos(null);
									zoomString = getResources().getString(R.string.zoom);
									fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
									((TextView) fullLayout.findViewById(R.id.zoomText)).setText(zoomString + "\n" + (int) (AppGlobals.canvasZoom * 100) + " %");
									fadeOutInfoToast();
									if(AppGlobals.verbose) {
										// The finger that began this gesture was counted at its
										// down event and returned early there. Decrementing on
										// release keeps gestures from counting toward the
										// stylus-only warning.
										penModeCount--;
									}
									break;
								case 4:
									fadeOutInfoToast();
									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								case 5:

									toggleUI(false, false);

									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								case 6:
									// Only a swipe past the threshold sends a command, left and
									// right each sending a different one. A shorter swipe does
									// nothing.
									if(lastDelta<-DELTA_FOR_UNDO_REDO_RECOGNITION) {
										mActivityCallback.sendEngineCommand(3001000088L,0);
										checkUndoRedo();
									} else if(lastDelta>DELTA_FOR_UNDO_REDO_RECOGNITION) {
										mActivityCallback.sendEngineCommand(3001000089L,0);
										checkUndoRedo();
									}

									if(AppGlobals.verbose) {
										penModeCount--;
									}

									break;
								case 7:
									changeToolSize(tmpToolSize/100);
									fadeOutInfoToast();
									setToolSize((int)tmpToolSize, true, true);
									if(AppGlobals.verbose) {
										penModeCount--;
									}
									break;
								default:
									AppGlobals.logMessage("UP EVENT DEFAULT "+currentAction+" ["+motionEvent.getActionMasked()+"]");

									addEvent(motionEvent, false);

									currentAction = 0;
									break;
							}

							//do not reset action if waiting for more points
							if(currentAction!=1 && currentAction!=2) {
								currentAction = 0;
							}
						}

						// Reached only when currentAction was not reset above, i.e. more than one
						// pointer remained at this event.
						if(currentAction>2) {
							isTmpSampling = false;
							isTmpErasing = false;
						}

						break;
				}

				break;
				
			case R.id.newPresetIconLayout:

				// Size is read lazily because the layout may not be measured until the first drag.
				if(newPresetIconLayoutWidth<=0 || newPresetIconLayoutHeight<=0) {
					newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
					newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
				}

				Point displaySize = new Point(fullLayout.findViewById(R.id.canvasImageContainer).getWidth(), fullLayout.findViewById(R.id.canvasImageContainer).getHeight());

				int screenWidth = displaySize.x;
				int screenHeight = displaySize.y;

				int[] tmpOffsetBuffer = new int[]{0, 0};
				fullLayout.findViewById(R.id.canvasImageContainer).getLocationOnScreen(tmpOffsetBuffer);

				// The icon is centred horizontally under the finger with its bottom at the finger,
				// clamped inside the canvas container. A stylus puts it 20*uiScale lower.
				v.setX(Math.max(0, Math.min(screenWidth-newPresetIconLayoutWidth, motionEvent.getRawX()-tmpOffsetBuffer[0]-(newPresetIconLayoutWidth/2))));
				v.setY(Math.max(0, Math.min(screenHeight-newPresetIconLayoutHeight, motionEvent.getRawY()-tmpOffsetBuffer[1]-newPresetIconLayoutHeight+(motionEvent.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS?20f*MainActivity.uiScale:0))));

				break;


			case R.id.tool_size_display_layout:
				switch(motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:

						isToolSizeTouchEvent = false;
						tmpToolSize = mActivityCallback.getEngineValue(2L)*100;
						startPopUpX = motionEvent.getX();
						startToolSizeX = motionEvent.getX();
						toolSizeDelta = 0;

						break;

					case MotionEvent.ACTION_MOVE:
						// Each move adds a fifth of the horizontal movement since the last move,
						// so 25 px adds 5, clamped to 1..100.
						tmpToolSize = tmpToolSize+(motionEvent.getX()-startPopUpX)/5;
						tmpToolSize = Math.max(1, tmpToolSize);
						tmpToolSize = Math.min(100, tmpToolSize);
						if(isToolSizeTouchEvent) {
							setToolSize((int)tmpToolSize, true, true);
							if(currentlyOpenPopUpId==R.id.ic_settings) {
								changeToolSize(tmpToolSize/100);
								updateToolPreviewImage(false);
							}
						}

						toolSizeDelta = Math.max(toolSizeDelta, Math.abs(motionEvent.getX()-startToolSizeX));
						startPopUpX = motionEvent.getX();

						// The touch counts as a drag only after it has strayed more than 5*uiScale
						// from its start. Before that the size is not applied, so a tap leaves it
						// unchanged.
						if(toolSizeDelta>(5f*MainActivity.uiScale)) {
							isToolSizeTouchEvent = true;
						}

						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// The new size is applied on release only if the touch was a drag.
						if(isToolSizeTouchEvent) {
							setToolSize((int)tmpToolSize, true, true);
							changeToolSize(tmpToolSize/100);
							if(currentlyOpenPopUpId==R.id.ic_settings) updateToolPreviewImage(true);
						}
						break;
				}
				break;
				
		}
		// Returning false only for the tool size display leaves that view's own touch handling,
		// such as clicks, free to run. Every other view consumes the event here.
		return v.getId()!=R.id.tool_size_display_layout;
	}

}
