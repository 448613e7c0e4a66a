/*
 * Keeps a list of reference images drawn over the painting and passes touch input to a
 * GestureHandler. That handler calls back through the RefListener methods here to find, drag, tap,
 * release and sample refs. Refs sit in refs bottom first, so drawing walks forward and hit tests
 * walk backward to reach the top-most visible one. The public locked flag, set whenever loaded
 * data is added, stops renumbering, tap reports and colour sampling. Sampling takes two steps:
 * setSamplingBitmap snapshots the view and remembers the ref under the press, then sampleColorAt
 * reads pixels from that snapshot and pushes the colour into mainView.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

public class ReferenceView2 extends View implements GestureHandler.RefListener<TransformableItem> {
    // References in z order, top-most last
    private ArrayList<TransformableItem> refs = new ArrayList<>();

    private int screenWidth;

    private int screenHeight;

    public boolean locked = false;

    /**
     * Snapshot of this view taken on a press; sampleColorAt reads its pixels and
     * onSelectionCleared drops it.
     */
    private Bitmap sampleBitmap;

    private long sampleDownTime;

    /**
     * Ref under the last press, set by setSamplingBitmap; sampleColorAt does nothing unless it is
     * non-null, visible, unlocked and under the pointer.
     */
    private ReferenceView selectedRef;

    private GestureHandler<TransformableItem> touchManager = new GestureHandler<>(this);

    /**
     * Copy of the latest pointer state from the drag and release callbacks, read by drawPointers.
     */
    private GestureHandler.PointerState touchState = new GestureHandler.PointerState();

    private boolean showPointers = false;

    // flags for layoutRefMenu: bit 1 selects separate x/y scaling, bit 0 enables rotation
    private int touchFlags = 1;

    private Paint paint = new Paint();

    private boolean touchEnabled = true;

    public boolean selectMode = false;

    public boolean pinching = false;

    public boolean moved = false;

    MainView mainView;

    public ReferenceView2(Context context, MainView mainView) {
        super(context, null, 0);
        this.mainView = mainView;
        touchManager.setMainView(mainView);
        initDisplay(context);
        // initDisplay sets a black background, so this transparent colour must come after it or
        // the view would hide whatever lies beneath.
        setBackgroundColor(Color.TRANSPARENT);
    }


    //set up the pointer paint and retrieve screen dimensions
    private void initDisplay(Context context) {
        Resources resources = context.getResources();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        setBackgroundColor(Color.BLACK);

        DisplayMetrics dm = resources.getDisplayMetrics();
        // In landscape the larger display side becomes the width, e.g. metrics of 1080x2340 give
        // screenWidth 2340 and screenHeight 1080; in portrait the sides swap.
        screenWidth = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels);
        screenHeight = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
    }

    // Draw multitouch circles and lines
    private void drawPointers(Canvas c) {
        //draws a circle for each of up to two pointers and a line between them
        if (touchState.isDown()) {
            float pressedX[] = touchState.getXs();
            float pressedY[] = touchState.getYs();
            float size[] = touchState.getSizes();

            // Markers are drawn for at most the first two pointers, even when more are down.
            int ptrSelectedCount = Math.min(touchState.getPointerCount(), 2);

            // Radius grows with touch size: a size of 0.5 gives 0.5*80+50 = 90 pixels.
            for (int i = 0; i < ptrSelectedCount; i++)
                c.drawCircle(pressedX[i], pressedY[i], size[i] * 80 + 50, paint);

            if (ptrSelectedCount == 2)
                c.drawLine(pressedX[0], pressedY[0], pressedX[1], pressedY[1], paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw visible refs that are not selected
        for (int i = 0; i < refs.size(); i++) {
            // Only ReferenceView instances are ever added to refs, so this cast holds. Selected refs
            // are skipped here.
            ReferenceView r = (ReferenceView) refs.get(i);

            // Refs are painted in list order, so later entries cover earlier ones, matching the
            // top-most-last rule.
            if (null != r && r.isVisible() && !r.isSelected()) {
                r.draw(canvas);

            }
        }

        //draw pointer markers if enabled
        if (showPointers)
            drawPointers(canvas);
    }

    @Override
    //accept mouse touch inputs
    public boolean onTouchEvent(MotionEvent event) {

        // When touch is blocked the event is not consumed, so it can reach other views.
        if(!touchEnabled) return false;
        return touchManager.onTouchEvent(event);
    }


    //finds the reference with matching z order
    private TransformableItem findRef(int id) {
        for (int i = 0; i < refs.size(); i++) {
            // Refs are matched by z order first, which equals list index only after
            // refreshRefIndices has run.
            if (refs.get(i).getZOrder() == id)
                return refs.get(i);
        }
        // With no match the id is clamped to a valid index, e.g. id 7 with three refs gives index
        // 2 and id -1 gives index 0.
        return refs.get(Math.max(0, Math.min(id, refs.size() - 1))); //fall back to the nearest index
    }

    //resizes ref to fit screen
    public void fitRefToScreen(int id) {

        DisplayMetrics dm = mainView.mContext.getResources().getDisplayMetrics();
        ((ReferenceView) findRef(id)).fitToCanvas(dm.widthPixels, dm.heightPixels);
    }

    //updates all reference boundaries and positions when screen changes
    public void updateAllRefs(int screenWidth, int screenHeight, float xDiff) {
        for (int i = 0; i < refs.size(); i++) {
            ReferenceView r = (ReferenceView) refs.get(i);
            r.onScreenChanged(screenWidth, screenHeight, xDiff);

        }
        // postInvalidate queues the redraw, so this can also be called off the UI thread.
        postInvalidate();

    }

    //creates a new reference and add to a list
    public void addRef(ReferenceImage data) {

        DisplayMetrics dm = mainView.mContext.getResources().getDisplayMetrics();
        // Adding loaded data sets locked, so the refreshRefIndices call below returns at once and
        // later taps and sampling are ignored.
        if (data.isLoaded()) {
            locked = true;
        }
        refs.add(new ReferenceView(
                new BitmapDrawable(mainView.mContext.getResources(), data.getBitmap()),
                mainView.mContext.getResources(),
                dm.widthPixels, dm.heightPixels,
                data.getLayerIndex(), data.getSourceIndex(), data.getRotation(),
                data.getScale(), data.getId(), data.isLoaded())
        );
        // The new ref is appended, so it draws on top and wins hit tests.
        refreshRefIndices(0);
    }


    //clears all references
    public void clearRefs() {
        refs.clear();
    }

    //removes the ref with the given z order
    public void removeRef(int id) {
        for (int i = 0; i < refs.size(); i++) {

            // Only the first ref with this z order is removed; the break also ends the loop right
            // after the list shrinks.
            if (refs.get(i).getZOrder() == id) {
                refs.remove(i);
                refreshRefIndices(i);
                break;
            }
        }
    }

    // once ref is removed refresh references
    public void refreshRefIndices(int start) {
        //if is no interaction with canvas or references allowed
        if (locked) return;

        //renumber z orders and update the GUI
        for (int i = 0; i < refs.size(); i++) {
            // Each ref's z order becomes its list index, which findRef and removeRef rely on; the
            // matching entry in MainView.refsCollection gets the same id when that list is long
            // enough.
            refs.get(i).setZOrder(i);
            if (MainView.refsCollection != null) {
                if (MainView.refsCollection.size() > i) {
                    MainView.refsCollection.get(i).setId(i);
                }
            }

            if (mainView != null) {
                // If no adapter exists yet, updateRefsPopUp is called first, and the adapter is
                // then notified if it now exists.
                if (mainView.refsAdapter == null)
                    mainView.updateRefsPopUp();
                if (mainView.refsAdapter != null)
                    mainView.refsAdapter.notifyDataSetChanged();
            }
        }

    }

    //return number of references
    public int getRefCount() {
        return refs.size();
    }

    //hide or show all references
    public void setAllRefsVisibility(boolean b) {

        for (int i = 0; i < refs.size(); i++) {
            TransformableItem r = refs.get(i);
            r.setVisible(b);
        }
    }

    //show or hide selected reference
    public void toggleRefVisibility(int id) {
        // An unmatched id falls back to the clamped index in findRef, so a ref is still toggled.
        TransformableItem r = findRef(id);
        r.setVisible(!r.isVisible());
    }

    //returns true if the respective reference is visible
    public boolean isRefSelected(int id) {
        TransformableItem r = findRef(id);
        return ((ReferenceView) r).isVisible();
    }

    //deselects all references
    public void deselectAll() {
        for (int i = 0; i < refs.size(); i++) {
            TransformableItem r = refs.get(i);

            if (r.isSelected())
                r.setSelected(false);
        }
        // The redraw brings back refs that onDraw skipped while they were selected.
        postInvalidate();
    }

    //top-most visible ref under the pointer
    @Override
    public TransformableItem findRefAt(GestureHandler.PointerState ptr) {
        float px = ptr.getX();

        float py = ptr.getY();
        TransformableItem selected = null;
        // The backward walk returns the top-most ref; a hidden ref on top does not block a visible
        // one beneath it.
        for (int i = refs.size() - 1; i >= 0; i--) {
            TransformableItem r;
            r = (ReferenceView) refs.get(i);
            if (r.contains(px, py) && r.isVisible()) { //returns true if x,y within the bounds
                selected = r;
                break;
            }
        }

        return selected;
    }

    //index of the top-most visible ref under the pointer
    public int findRefIndexAt(GestureHandler.PointerState ptr) {
        float px = ptr.getX();

        float py = ptr.getY();
        for (int i = refs.size() - 1; i >= 0; i--) {
            TransformableItem r;
            r = (ReferenceView) refs.get(i);
            if (r.contains(px, py) && r.isVisible()) { //returns true if x,y within the bounds
                return i;
            }
        }

        // -1 means no visible ref lies under the pointer.
        return -1;
    }

    //selects many references at a position
    public void selectRefsAt(float px, float py) {
        boolean found = false;
        // Unlike findRefAt, every visible unselected ref under the point is selected, not just the
        // top-most; a redraw is posted only if at least one changed.
        for (int i = refs.size() - 1; i >= 0; i--) {
            ReferenceView r;

            r = (ReferenceView) refs.get(i);

            if (r.isVisible() && !r.isSelected() && r.contains(px, py)) {
                r.setSelected(true);
                found = true;
            }
        }

        if (found)
            postInvalidate();

    }


    //moves the dragged ref to the position given by the menu info
    @Override
    public boolean onRefDrag(TransformableItem selected, GestureHandler.MenuInfo menu, GestureHandler.PointerState ptr) {

        // The pointer is stored so drawPointers can show it on the next draw.
        touchState.set(ptr);

        // updatePosition reports whether the ref changed; a redraw is posted only then.
        boolean ret = ((ReferenceView) selected).updatePosition(menu);
        if (ret)
            postInvalidate();

        return ret;
    }

    @Override
    public void sampleColorAt(GestureHandler.PointerState ptr, int tapCount, float newX, float newY) {

        if(locked || selectedRef == null || !selectedRef.isVisible() || selectedRef.locked || !selectedRef.contains(ptr.getX(), ptr.getY())) return;

        // The array starts as the current colour and colorToHSV overwrites all three values.
        float hsv[] = new float[]{mainView.hue, mainView.saturation, mainView.light};

            if (sampleBitmap != null) {

                // newX and newY are truncated to ints and must land inside the snapshot, e.g. with
                // width 100, x 99.7 reads column 99 and x 100 is rejected.
                if ((int) newX >= 0 && (int) newX <= sampleBitmap.getWidth() - 1 && (int) newY >= 0 && (int) newY <= sampleBitmap.getHeight() - 1) {

                    Color.colorToHSV(sampleBitmap.getPixel((int) newX, (int) newY), hsv);
                    mainView.hue = hsv[0];
                    mainView.saturation = hsv[1];
                    mainView.light = hsv[2];

                    // The preview is shown only when getGlobalCoords returns non-null for the
                    // point.
                    if (mainView.getGlobalCoords(newX, newY, true) != null) {
                        if (sampleBitmap != null)
                            mainView.setSamplePreview(sampleBitmap.getPixel((int) newX, (int) newY),
                                    (int) newX, (int) newY, ptr.getAction(), true, true);
                    }
                }
            }
    }

    //notifies that a press has occurred
    @Override
    public void setSamplingBitmap(GestureHandler.PointerState ptr) {
        if(locked) return;

        // Any Error or Exception here, such as running out of memory for the snapshot, is dropped,
        // leaving the fields as far as they got.
        try {
            int id = findRefIndexAt(ptr);
            // A press over no visible ref ends here without changing selectedRef or the snapshot.
            if (id == -1) return;
            selectedRef = (ReferenceView) findRefAt(ptr);

            // The snapshot is as large as this view and holds what onDraw paints: visible
            // unselected refs and pointer markers when enabled.
            if (selectedRef != null && selectedRef.isVisible() && !selectedRef.locked) {
                //snapshot the view for sampling
                sampleBitmap = Bitmap.createBitmap(ReferenceView2.this.getWidth(), ReferenceView2.this.getHeight(), Bitmap.Config.ARGB_8888);
                ReferenceView2.this.draw(new Canvas(sampleBitmap));
                // Press time is wall-clock milliseconds; GestureHandler can overwrite it through
                // setSampleDownTime.
                sampleDownTime = new Date().getTime();
                mainView.tracingManager.setSampling(true);
            }
        } catch(Error | Exception errParam) {}
    }

    @Override
    public void setSampleDownTime(long value) {
        sampleDownTime = value;
    }

    @Override
    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    @Override
    public boolean isMoved() {
        return moved;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void onSelectionCleared() {
        // The colour preview is hidden and both sampling fields cleared, so sampling needs a new
        // press.
        mainView.hideColourPreview();
        selectedRef = null;
        sampleBitmap = null;
    }

    @Override
    public void clearSelection() {
        selectedRef = null;
    }

    @Override
    public void layoutRefMenu(TransformableItem movingItem, GestureHandler.MenuInfo outInfo) {
        // touchFlags is 1, so bit 1 is clear and uniform scale is used with the mean of both axes
        // (scaleX 1.0 and scaleY 2.0 give 1.5), and bit 0 enables rotation.
        outInfo.setPositionAndScale(movingItem.getX(), movingItem.getY(),
                (touchFlags & 2) == 0, (movingItem.getScaleX() + movingItem.getScaleY()) / 2f,
                (touchFlags & 2) != 0, movingItem.getScaleX(), movingItem.getScaleY(),
                (touchFlags & 1) != 0, movingItem.getRotation()
        );
    }

    public void setTouchBlocked(boolean blocked) {
        touchEnabled = !blocked;
    }

    @Override
    public void onRefReleased(TransformableItem selectedObj, GestureHandler.PointerState ptr) {
        touchState.set(ptr);
        // A visible, unlocked ref is moved to the list end, so it draws on top and wins later hit
        // tests; its z order is not renumbered here.
        if (selectedObj != null && selectedObj.isVisible()) {
            //move the released ref to the top of the z order
            if (!selectedObj.locked) {
                refs.remove(selectedObj);
                refs.add(selectedObj);
            }
        }

        postInvalidate();
    }


    @Override
    public void onRefTapped(GestureHandler.PointerState ptr, boolean dbltap) {

        if(!locked) {
            TransformableItem r = findRefAt(ptr);

            if (r != null && r.getZOrder() > -1) {
                // Position is reported as a fraction of the display size, e.g. x 540 on a
                // 1080-wide display gives 0.5, with rotation relative to the base rotation and
                // size in scaled pixels (width 200 at scale 1.5 gives 300).
                float refx = r.getX(), refy = r.getY();
                Point screenSize = mainView.getDisplaySize();
                int screenWidth = screenSize.x;
                int screenHeight = screenSize.y;
                mainView.mActivityCallback.onRefChanged(
                        r.getZOrder(), refx / screenWidth, refy / screenHeight, r.getRotation() - r.getBaseRotation(), (int) (r.getWidth() * r.getScaleX()), (int) (r.getHeight() * r.getScaleY()));


                // Only a double tap opens the ref menu for this ref's z order.
                if (dbltap) {
                    AppGlobals.logDebug("showRefMenu 2");
                    mainView.showRefMenu(((ReferenceView) r).getZOrder());
                    performClick();
                }
            }
        }
        // The selection is cleared whether or not a ref was hit or locked is set.
        clearSelection();

    }

    @Override
    public void setPinching(boolean pinching) {
        this.pinching = pinching;
    }

    @Override
    public boolean isPinching() {
        return pinching;
    }

    @Override
    public boolean isDragAllowed(GestureHandler.PointerState ptr, TransformableItem ref) {
        return false;
    }

    @Override
    public boolean isSelectMode() {
            return selectMode;
    }

    @Override
    public void setSelectMode(boolean on) {
        selectMode = on;
    }
}
