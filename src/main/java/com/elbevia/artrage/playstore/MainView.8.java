/*
 * Routes tool-button clicks and touch input for a painting screen. onToolSelect maps a clicked
 * button to a numeric tool id, animates the change, refreshes settings and reloads the tool size.
 * onTouch runs a state machine held in currentAction: a single finger is either held pending,
 * committed to drawing, or switched to sampling after a long hold. Two fingers give pinch zoom and
 * pan, and three fingers give a horizontal or vertical swipe. Touch samples for an unclassified
 * touch wait in tmpInputBuffer and are copied into inputBuffer once a stroke is confirmed; both
 * buffers and waitingForGesture are static, so every instance shares them. onTouch also handles
 * dragging on the tool-size display and moving the new-preset icon.
 */
package com.elbevia.artrage.playstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements OnClickListener, OnTouchListener, OnSeekBarChangeListener {

  /**
   * Used to look up the zoom/size text views and the new-preset icon layout.
   */
  protected FrameLayout fullLayout;
  /**
   * Collapsed whenever a tool is picked through one of the "1" button variants.
   */
  protected ToolPod toolPod;

  /**
   * When true, non-stylus canvas touches are ignored; every fifth such touch-down shows the
   * stylus-only warning.
   */
  protected boolean penModeOn = false;
  /**
   * Enables switching a still, held single touch into sampling after 450 ms.
   */
  protected boolean useTapAndHoldSampling = false;

  /**
   * Set when the stylus eraser end touches down; cleared on an up or cancel that leaves
   * currentAction above 2.
   */
  boolean isTmpErasing;
  private String zoomString = getResources().getString(R.string.zoom);

  /**
   * The value 1 makes the eraser id 4906 the "previous tool" for the selection animation; picking
   * any non-eraser tool sets it to 0.
   */
  int eraserSelected = -1;
  /**
   * Starts at 4900, the same id that onToolSelect assigns to the oil buttons.
   */
  protected int mLastToolId = 4900;

  LayersManager layersManager;
  PresetManager presetManager = new PresetManager();
  ImageView colourSamplePreview;

  public Context mContext;


  /**
   * While false and a popup is open, canvas touches only close the popup on up or cancel and draw
   * nothing.
   */
  protected static boolean popupLocked = false;

  /**
   * Receives confirmed stroke samples, read here as float arrays whose indices 1 and 2 hold x and
   * y.
   */
  static List<float[]> inputBuffer = new ArrayList<>();
  /**
   * Holds the samples of a touch that is not yet classified as a stroke or a gesture.
   */
  static List<float[]> tmpInputBuffer = new ArrayList<>();
  /**
   * While true, the first touch may still become a multi-finger gesture; several transitions clear
   * it.
   */
  static boolean waitingForGesture = false;

  /**
   * Start point of the first pointer. The vertical swipe resets it on every move, but the
   * horizontal swipe does not, so its delta is measured from the gesture start.
   */
  private PointerCoords actionPointer1Start;
  private PointerCoords actionPointer2Start;
  protected boolean initiated;
  private float lastDelta;
  float startPopUpX;
  private PointerCoords tmpPointer1Start;
  private float tmpToolSize;
  private float zoomDeltaStart;
  PointerCoords pointerCoords1 = new PointerCoords();
  long firstDownTime = 0L;
  /**
   * Touch states used below: 0 idle, 1 pending single touch, 2 drawing, 3 two fingers pending, 4
   * pinch zoom/pan, 5 three fingers pending, 6 horizontal swipe, 7 vertical swipe. While it is 9,
   * onTouch does nothing.
   */
  public int currentAction = 0;
  int newPresetIconLayoutWidth;
  int newPresetIconLayoutHeight;
  int currentlyOpenPopUpId;
  float canvasDefaultScale;
  Timer startWaitForGestureTimer;
  boolean isTmpSampling;
  boolean dontProcessTouches;
  boolean dontProcessGestures;
  private float zoomPointStartX;
  private float zoomPointStartY;
  /**
   * Distance a gesture finger must travel before the gesture is classified.
   */
  private final int MAX_DELTA_FOR_GESTURE_RECOGNITION;
  /**
   * Horizontal travel a three-finger swipe needs on release to fire an action.
   */
  private final int DELTA_FOR_UNDO_REDO_RECOGNITION;
  /**
   * Travel beyond which a pending touch stops being a sampling candidate.
   */
  final int MAX_DELTA_FOR_COLOUR_SAMPLING;
  /**
   * Flipped on every drawing move so that, outside the history and throttled paths, only every
   * other move is sent.
   */
  private boolean useThisEvent;
  private int eventCount;
  float offX;
  float offY;
  int penModeCount;
  boolean samplingPossible;
  private boolean isToolSizeTouchEvent;
  int deltaFromStart;
  int moveCount;
  int tmpScreenHeight;
  private float toolSizeDelta;
  private float startToolSizeX;


  /**
   * Its body runs only when the clicked view's id differs from mLastToolId. Each tool has two
   * buttons: the "1" variants collapse toolPod, and the plain ones animate from the previous tool.
   * Both kinds then apply the tool, its preview, the settings popup and the stored size.
   */
  public void onToolSelect(View view) {

    closePopUp(false);

    // Captured before the switch so the animation can still see the old tool after mLastToolId
    // changes.
    int previousTool = mLastToolId;
    int previousTool2;

    if (view.getId()!=mLastToolId) {

      previousTool2 = mLastToolId;

      switch (view.getId()) {
        case R.id.buttonOil : case R.id.buttonOil1 : mLastToolId = 4900; break;
        case R.id.buttonPencil : case R.id.buttonPencil1 : mLastToolId = 4901; break;
        case R.id.buttonCrayon : case R.id.buttonCrayon1 : mLastToolId = 4902; break;
        case R.id.buttonKnife : case R.id.buttonKnife1 : mLastToolId = 4905; break;
        case R.id.buttonPen : case R.id.buttonPen1 : mLastToolId = 4904; break;
        case R.id.buttonEraser : case R.id.buttonEraser1 : mLastToolId = 4906; break;
        case R.id.buttonTube : case R.id.buttonTube1 : mLastToolId = 4908; break;
        // Both sampler buttons animate here. The plain sampler button also animates again in the
        // second switch.
        case R.id.buttonSampler : case R.id.buttonSampler1 : mLastToolId = 4909; animateToolSelection(mLastToolId, previousTool2);  break;

        case R.id.buttonRoller : case R.id.buttonRoller1 : mLastToolId = 4915; break;
        case R.id.buttonFill : case R.id.buttonFill1 : mLastToolId = 4921; break;
        case R.id.buttonGlitter : case R.id.buttonGlitter1 : mLastToolId = 4913; break;
        case R.id.buttonWatercolour : case R.id.buttonWatercolour1 : mLastToolId = 4916; break;
        case R.id.buttonInk : case R.id.buttonInk1 : mLastToolId = 4917; break;
        case R.id.buttonGloop : case R.id.buttonGloop1 : mLastToolId = 4918; break;
        case R.id.buttonAirbrush : case R.id.buttonAirbrush1 : mLastToolId = 4914; break;
        default : break;
      }

      // Only the plain sampler button keeps the current touch state; buttonSampler1 resets it like
      // every other tool.
      if (view.getId()!=R.id.buttonSampler) currentAction = 0;

      switch(view.getId()) {

        case R.id.buttonRoller1 : case R.id.buttonFill1 : case R.id.buttonGlitter1 :
        case R.id.buttonAirbrush1 : case R.id.buttonWatercolour1 : case R.id.buttonInk1 :
        case R.id.buttonGloop1 : case R.id.buttonEraser1 : case R.id.buttonSampler1 :
        case R.id.buttonTube1 : case R.id.buttonOil1 : case R.id.buttonPen1 :
        case R.id.buttonKnife1 : case R.id.buttonCrayon1 : case R.id.buttonPencil1 :
          toolPod.setExpanded(false);
          break;


        case R.id.buttonRoller : case R.id.buttonFill : case R.id.buttonGlitter :
        case R.id.buttonAirbrush : case R.id.buttonWatercolour : case R.id.buttonInk :
        case R.id.buttonGloop : case R.id.buttonEraser : case R.id.buttonSampler :
        case R.id.buttonTube : case R.id.buttonOil : case R.id.buttonPen :
        case R.id.buttonKnife : case R.id.buttonCrayon : case R.id.buttonPencil :
          animateToolSelection(mLastToolId, eraserSelected==1? 4906 : previousTool);
          break;

      }

      ToolChanged(mLastToolId);
      setToolPreview(mLastToolId);

      // Choosing any tool other than the eraser clears the eraser flag, so later animations use
      // the real previous tool.
      if (eraserSelected == 1 && (view.getId()!=R.id.buttonEraser && view.getId()!=R.id.buttonEraser1)) eraserSelected=0;
      updateSettingsPopUp();
      // The stored size is a fraction scaled to a percent, e.g. 0.35 becomes 35.
      setToolSize((int)(100*GetBackboneDataFloat(2L)), true, true);

      // An open presets popup has its panel hidden after the tool changes.
      if (currentlyOpenPopUpId==R.id.ic_presets) {
        presetManager.setPanelVisible(false);
      }

    }


  }


  /**
   * Returns true, except that touches on the tool-size display return false. Some pen-mode paths
   * also return early, before the state is updated.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean res = true;

    // ACTION_OUTSIDE is only logged; the event is still processed.
    if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
      Logger.logWarning("Movement occurred outside bounds of current screen element");
    }

    if (initiated && currentAction!=9) {

      // Any new touch-down hides the colour sample preview.
      if (event.getActionMasked()==MotionEvent.ACTION_DOWN && colourSamplePreview!=null) {
        hideColourPreview();
      }

      // Keeps ancestors from taking over the gesture partway through.
      if (getParent()!=null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }

      PointerCoords p1;

      switch (view.getId()) {

        case R.id.canvasImageContainer : {

          // Recorded on every canvas down, even when an open popup swallows the touch.
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tmpPointer1Start = new PointerCoords();
            event.getPointerCoords(0, tmpPointer1Start);
          }

          if (!popupLocked && currentlyOpenPopUpId != 0) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction()
                == MotionEvent.ACTION_CANCEL) {
              closePopUp(false);
            }
            break;
          }
          if (dontProcessTouches)
            break;

          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

              // A stylus eraser end switches to the eraser tool and goes straight to drawing
              // (state 2), skipping the gesture wait.
              if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                ToolChanged(4906);
                currentAction = 2;
                addEvent(event, false);
                waitingForGesture = false;
                isTmpErasing = true;
                Toast.makeText(mContext, "ERASER", Toast.LENGTH_LONG).show();
                break;
              }

              // Per-touch counters start fresh for each new first finger.
              moveCount = 0;
              isTmpSampling = false;
              deltaFromStart = 0;
              samplingPossible = true;

              // Sampling needs an active layer.
              if (!layersManager.hasActiveLayer())
                samplingPossible = false;

              // Called before the pen-mode check, so the wait also starts for ignored finger
              // touches.
              startWaitingForGesture();

              // In pen mode, finger downs are counted and returned from before buffering, so
              // currentAction keeps its old value. A stylus down resets the count.
              if (penModeOn) {
                if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                  penModeCount++;
                  if (penModeCount == 5) {
                    showStylusOnlyWarning();
                    penModeCount = 0;
                  }
                  return res;
                } else
                  penModeCount = 0;
              }

              // The first sample goes through addEvent with true, the same flag used while the
              // touch is pending.
              tmpInputBuffer.clear();
              addEvent(event, true);
              useThisEvent = true;
              eventCount = 0;
              currentAction = 1;
              // Wall-clock start used by the 450 ms tap-and-hold check.
              firstDownTime = new Date().getTime();

              actionPointer1Start = new PointerCoords();
              event.getPointerCoords(0, actionPointer1Start);

              break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
              // Ending the touch stops the gesture timer and ends any gesture wait.
              startWaitForGestureTimer.cancel();
              waitingForGesture = false;

              // State handling runs only when the event carries a single pointer.
              if (event.getPointerCount() == 1) {

                switch (currentAction) {

                  // A touch that ended while still pending, such as a tap, has its buffered
                  // samples flushed and the up event added, like a short stroke.
                  case 1: // tmp event save
                    for (float[] tInputData : tmpInputBuffer) {
                      inputBuffer.add(tInputData);
                    }
                    tmpInputBuffer.clear();
                    if (penModeOn) {
                      if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                        return res;
                      }
                    }
                    addEvent(event, false);
                    if (showBusyForTool(mLastToolId))
                      showBusy(0);
                    break;

                  case 2: // if drawing
                    if (penModeOn) {
                      if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                        return res;
                      }
                    }
                    addEvent(event, false);
                    if (showBusyForTool(mLastToolId))
                      showBusy(0);
                    break;

                  // Two fingers lifted before moving past the threshold reset the canvas and show
                  // the default scale, e.g. canvasDefaultScale 0.5 shows "50 %".
                  case 3: {
                    resetCanvasSizeAndPos();
                    ((LinearLayout) fullLayout.findViewById(
                        R.id.zoomTextLayout)).setVisibility(VISIBLE);
                    ((TextView) fullLayout.findViewById(R.id.zoomText)).setText(
                        zoomString + "\n" + (int) (canvasDefaultScale * 100) + " %");
                    fadeOutInfoToast();
                    // In pen mode, each finished gesture lowers penModeCount by one.
                    if (penModeOn)
                      penModeCount--;
                    break;
                  }
                  case 4: {
                    fadeOutInfoToast();
                    if (penModeOn)
                      penModeCount--;
                    break;
                  }
                  case 5: {
                    toggleUI(false, false);
                    if (penModeOn)
                      penModeCount--;
                    break;
                  }
                  // A negative lastDelta beyond the threshold (leftward travel) sets backbone key
                  // 3001000088 and a positive one sets 3001000089. Smaller travel fires nothing.
                  case 6: {
                    if (lastDelta < -DELTA_FOR_UNDO_REDO_RECOGNITION) {
                      SetBackboneDataFloat(3001000088L, 0.0f);
                      checkUndoRedo();
                    }
                    else if (lastDelta > DELTA_FOR_UNDO_REDO_RECOGNITION) {
                      SetBackboneDataFloat(3001000089L, 0.0f);
                      checkUndoRedo();
                    }
                    if (penModeOn)
                      penModeCount--;
                    break;
                  }

                  // changeToolSize takes a fraction and setToolSize takes a percent, so 40 becomes
                  // 0.4 and 40.
                  case 7: {
                    changeToolSize(tmpToolSize / 100);
                    fadeOutInfoToast();
                    setToolSize((int) tmpToolSize, true, true);
                    if (penModeOn)
                      penModeCount--;
                    break;
                  }
                  // Reached from idle or any other state not listed, e.g. state 0 after a pen-mode
                  // rejection. The up event is still added.
                  default:
                    Logger.logDebug(
                        "UP EVENT DEFAULT " + currentAction + " [" + event.getActionMasked() + "]");
                    addEvent(event, false);

                    currentAction = 0;
                }

                // Gesture states return to idle; states 1 and 2 are kept as they are after the up.
                if (currentAction != 1 && currentAction != 2) {
                  currentAction = 0;
                }
              }

              // Only reachable with more than one pointer, because the single-pointer path above
              // resets gesture states to 0.
              if (currentAction>2) {
                isTmpSampling=false;
                isTmpErasing=false;
              }
              break;
            }

            case MotionEvent.ACTION_MOVE: {

              switch (currentAction) {

                // delta is the ratio of the current finger distance to the previous one, e.g.
                // 200/160 = 1.25. The pan offset is how far the midpoint moved since the last
                // move; both baselines are updated so each step is incremental.
                case 4: { // pinch zoom and pan

                  if (event.getPointerCount() == 2) {

                    PointerCoords p2 = new PointerCoords();
                    event.getPointerCoords(0, p2);
                    PointerCoords p3 = new PointerCoords();
                    event.getPointerCoords(1, p3);

                    int xx = (int) (p2.x - p3.x);
                    int yy = (int) (p2.y - p3.y);
                    float length = (float) Math.sqrt(xx * xx + yy * yy);

                    float delta = length / zoomDeltaStart;
                    zoomDeltaStart = length;

                    int newZoomPointX = (int) ((p2.x + p3.x) / 2.0f);
                    int newZoomPointY = (int) ((p2.y + p3.y) / 2.0f);

                    offX = newZoomPointX - zoomPointStartX;
                    offY = newZoomPointY - zoomPointStartY;
                    zoomPointStartX = newZoomPointX;
                    zoomPointStartY = newZoomPointY;

                    setCanvasZoomAndPos(offX, offY, newZoomPointX, newZoomPointY, delta);
                  }
                  break;
                }

                // Vertical travel is scaled against half the screen height. On a 2000 px screen,
                // moving up 100 px adds 100*100/1000 = 10 points, and the result is clamped to
                // 1..100.
                case 7: { // three-finger vertical swipe: tool size

                  if (event.getPointerCount() >= 3) {

                    pointerCoords1 = new PointerCoords();
                    event.getPointerCoords(0, pointerCoords1);

                    tmpToolSize = tmpToolSize - (pointerCoords1.y-actionPointer1Start.y)*100.0f / (tmpScreenHeight/2);
                    tmpToolSize = Math.max(1, Math.min(100, tmpToolSize));

                    // The baseline moves with the finger, so each move adds only its own step.
                    actionPointer1Start = pointerCoords1;

                    ((LinearLayout)fullLayout.findViewById(R.id.zoomTextLayout)).setVisibility(VISIBLE);
                    ((TextView)fullLayout.findViewById(R.id.zoomText)).setText((mContext.getResources().getString(R.string.size)) + ":\n" + (int)tmpToolSize+" %");
                  }
                  break;
                }

                // The baseline is not updated here, so lastDelta is the total horizontal travel
                // since the three fingers went down.
                case 6: { // three-finger horizontal swipe
                  if (event.getPointerCount() >= 3) {

                    pointerCoords1 = new PointerCoords();
                    event.getPointerCoords(0, pointerCoords1);

                    lastDelta = pointerCoords1.x - actionPointer1Start.x;
                  }
                  break;
                }

                // A pending touch measures its distance from the first buffered sample; moving 3
                // px and 4 px gives 5.
                case 1: { // tmp event save

                  if (penModeOn) {
                    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return res;
                  }

                  addEvent(event, true);

                  int xx = 0;
                  int yy = 0;
                  if (tmpInputBuffer.size() > 0) {
                    xx = (int) (event.getX() - tmpInputBuffer.get(0)[1]);
                    yy = (int) (event.getY() - tmpInputBuffer.get(0)[2]);
                  }
                  deltaFromStart = (int) (Math.sqrt(xx * xx + yy * yy));

                  if (deltaFromStart > MAX_DELTA_FOR_COLOUR_SAMPLING)
                    samplingPossible = false;

                  // A touch that stays within the sampling distance for more than 450 ms commits
                  // its samples and switches to drawing with isTmpSampling set. This does not
                  // apply while the sampler tool (4909) is active.
                  if (useTapAndHoldSampling) {
                    long actualTimeDiff = new Date().getTime() - firstDownTime;
                    if (samplingPossible && (actualTimeDiff > 450) && (mLastToolId != 4909)) {
                      for (float[] nData : tmpInputBuffer) {
                        inputBuffer.add(nData);
                        moveCount++;
                      }
                      tmpInputBuffer.clear();
                      SetBackboneData(2L);
                      currentAction = 2;
                      waitingForGesture = false;
                      isTmpSampling = true;
                      break;
                    }
                  }

                  // Travel beyond the sampling distance, or an ended gesture wait, commits the
                  // touch as a stroke and closes any popup.
                  if (deltaFromStart > MAX_DELTA_FOR_COLOUR_SAMPLING || waitingForGesture == false) {
                    for (float[] nData : tmpInputBuffer) {
                      inputBuffer.add(nData);
                      moveCount++;
                    }
                    tmpInputBuffer.clear();

                    currentAction = 2;
                    waitingForGesture = false;
                    samplingPossible = false;
                    closePopUp(false);
                  }

                  break;
                }

                // With the tools mapped as 4916 and 4918, a history longer than 5 (3 for other
                // tools) adds every historical sample. Otherwise those two tools send every fourth
                // move and the rest every second move.
                case 2: { // if drawing

                  if (penModeOn) {
                    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return res;
                  }
                  // Hides UI elements under the current drawing point.
                  hideUIElementsAtThisPoints(event.getX(), event.getY());

                  if (event.getHistorySize() > ((mLastToolId == 4916 || mLastToolId == 4918) ? 5 : 3)) {
                    addHistoricalEvents(event);
                  } else {
                    if (mLastToolId == 4916 || mLastToolId == 4918) { // limit generated events on certain tools
                      eventCount++;
                      if (eventCount >= 4) {
                        addEvent(event, false);
                        eventCount = 0;
                      }
                    } else {
                      if (useThisEvent) {
                        addEvent(event, false);
                        moveCount++;
                      }
                    }
                  }

                  // Toggles on every move, including moves that took the history path.
                  useThisEvent = !useThisEvent;
                  break;
                }

                // Either finger moving past the threshold from its start, or the gesture wait
                // ending, turns the pending pair into pinch zoom/pan.
                case 3: { // gesture : check move

                  if (event.getPointerCount() == 2) {

                    PointerCoords p2 = new PointerCoords();
                    event.getPointerCoords(0, p2);

                    int xx = (int) (p2.x - actionPointer1Start.x);
                    int yy = (int) (p2.y - actionPointer1Start.y);
                    int length1 = (int) (Math.sqrt(xx * xx + yy * yy));

                    p2 = new PointerCoords();
                    event.getPointerCoords(1, p2);

                    xx = (int) (p2.x - actionPointer2Start.x);
                    yy = (int) (p2.y - actionPointer2Start.y);
                    int length2 = (int) (Math.sqrt(xx * xx + yy * yy));

                    if (length1 > MAX_DELTA_FOR_GESTURE_RECOGNITION || length2 > MAX_DELTA_FOR_GESTURE_RECOGNITION || waitingForGesture == false) {
                      currentAction = 4;
                      waitingForGesture = false;
                    }
                  }

                  break;

                }

                // The dominant axis beyond the threshold picks the swipe. Horizontal resets
                // lastDelta; vertical is refused for the fill (4921) and sampler (4909) tools and
                // loads the current size as a percent.
                case 5: { // gesture : detect move direction


                  p1 = new PointerCoords();
                  event.getPointerCoords(0, p1);

                  int xx = (int) (p1.x - actionPointer1Start.x);
                  int yy = (int) (p1.y - actionPointer1Start.y);

                  if (Math.abs(xx) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(xx) > Math.abs(yy)) {
                    currentAction = 6;
                    lastDelta = 0.0f;
                  } else if (Math.abs(yy) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(yy) > Math.abs(xx) && mLastToolId != 4921 && mLastToolId != 4909) {
                    currentAction = 7;
                    tmpToolSize = 100*GetBackboneDataFloat(2L);
                  }

                  // Cached on every move for the vertical size step in state 7.
                  tmpScreenHeight = getDisplaySize().y;

                  break;

                }
              }
              break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

              // When gestures are off, an extra finger drops the pending samples and returns to
              // idle.
              if (dontProcessGestures) {
                tmpInputBuffer.clear();
                currentAction=0;
                return res;
              }

              // Any extra finger rules out sampling for this touch.
              samplingPossible = false;

              // A second or third finger is treated as a gesture only while the first touch is
              // still waiting. After a stroke is committed, extra fingers change nothing here.
              if (waitingForGesture) {
                fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(null);
                fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
                fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(GONE);

                // The starting distance and midpoint become the pinch baselines used in state 4,
                // and inputBuffer is cleared.
                if (event.getPointerCount() == 2) {

                  startWaitingForGesture();

                  currentAction = 3;

                  actionPointer1Start = new PointerCoords();
                  event.getPointerCoords(0, actionPointer1Start);

                  actionPointer2Start = new PointerCoords();
                  event.getPointerCoords(1, actionPointer2Start);

                  int xxx = (int) (actionPointer1Start.x - actionPointer2Start.x);
                  int yyy = (int) (actionPointer1Start.y - actionPointer2Start.y);

                  zoomDeltaStart = (int) Math.sqrt(xxx * xxx + yyy * yyy);
                  zoomPointStartX = (actionPointer1Start.x + actionPointer2Start.x) / 2.0f;
                  zoomPointStartY = (actionPointer1Start.y + actionPointer2Start.y) / 2.0f;

                  inputBuffer.clear();

                } else {
                  // Three fingers enter direction detection using the first pointer's start point.
                  if (event.getPointerCount() == 3) {
                    currentAction = 5;

                    actionPointer1Start = new PointerCoords();
                    event.getPointerCoords(0, actionPointer1Start);
                    inputBuffer.clear();

                  }
                }
              }
              break;
            }
          }
          break;
        }

        // Dragging across the size display changes the size by one point per 5 px, e.g. 50 px
        // right adds 10, clamped to 1..100.
        case R.id.tool_size_display_layout: {

          // getAction is compared unmasked here, unlike the canvas branch.
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
              isToolSizeTouchEvent=false;

              tmpToolSize = 100*GetBackboneDataFloat(2L);
              startPopUpX = event.getX();
              startToolSizeX = startPopUpX;
              toolSizeDelta=0;
              break;
            }
            case MotionEvent.ACTION_MOVE: {

              tmpToolSize = tmpToolSize + (event.getX()-startPopUpX)/5.0f;
              tmpToolSize = Math.min(100.0f, Math.max(1, tmpToolSize));

              // Updates appear only once the drag is confirmed, though tmpToolSize accumulates
              // from the first move.
              if (isToolSizeTouchEvent) {
                setToolSize((int) tmpToolSize, false, true);

                // only update tool size on the canvas if we are in the tool size popup
                if (currentlyOpenPopUpId == R.id.ic_settings) {
                  changeToolSize(tmpToolSize / 100);
                  updateToolPreviewImage(false);
                }
              }
              // Tracks the largest horizontal excursion from the down point; over 5 dp confirms a
              // drag.
              toolSizeDelta = Math.max(toolSizeDelta, Math.abs(event.getX()-startToolSizeX));
              startPopUpX = event.getX();

              if (toolSizeDelta>5.0f*MainActivity.density) {
                isToolSizeTouchEvent = true;
              }
              break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
              // A plain tap without a confirmed drag commits nothing.
              if (isToolSizeTouchEvent) {
                setToolSize((int) tmpToolSize, true, true);
                changeToolSize(tmpToolSize / 100);
                if (currentlyOpenPopUpId == R.id.ic_settings) {
                  updateToolPreviewImage(true);
                }
              }
            }
          }
          break;
        }

        // The icon follows the finger: centred horizontally on the raw x, bottom edge at the raw
        // y, 20 dp lower for a stylus, and clamped inside the screen.
        case R.id.newPresetIconLayout : {

          // The icon size is read once, as soon as it is nonzero, and reused.
          if (newPresetIconLayoutWidth <=0 || newPresetIconLayoutHeight<=0) {
            newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
            newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
          }

          Point ds = getDisplaySize();
          int screenWidth = ds.x;
          int screenHeight = ds.y;
          view.setX( Math.max(0, Math.min( (screenWidth-newPresetIconLayoutWidth), event.getRawX()-newPresetIconLayoutWidth/2 )) );
          view.setY( Math.max(0, Math.min( (screenHeight-newPresetIconLayoutHeight), event.getRawY()-newPresetIconLayoutHeight + (event.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS? 20*MainActivity.density : 0) )));

          break;
        }
      }

      // the tool size display does not consume its touches
      if (view.getId()==R.id.tool_size_display_layout) res=false;
    }

    // True keeps the event consumed, except for the size display.
    return res;
  }
}
