/*
 * Lets the user move, scale, rotate and flip one layer, or every layer together, over a fixed
 * picture of the rest of the canvas, then passes the result to ApplyLayerTransform. onCreate
 * starts LoadTransformTask, which builds the above, below, layer and border bitmaps in the
 * background, rotates them by the view rotation and shrinks them when AppGlobals.scale is below 1.
 * Its onPostExecute places the views, attaches listeners and schedules capture of the layer's
 * starting center. onTouch routes gestures to the canvas or the layer through touchMode, which the
 * lock flags can block. onClick's OK branch turns the layer's on-screen change into canvas units
 * for ApplyTransformTask.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as touch listener for the canvas view, the layer view and the full-screen touch overlay,
 * and as click listener for the toolbar and lock icons.
 */
public class LayerTransformActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
    private Bitmap aboveBitmap;
    private Bitmap layerBitmap;
    private Bitmap belowBitmap;
    private Bitmap borderBitmap;
    private View canvasView;
    private View layerView;
    private View borderView;
    private Paint fillPaint = new Paint();
    /**
     * Top-left of the layer in canvas pixels, already mapped into the rotated display orientation;
     * it is multiplied by scaleFactor whenever the views are placed.
     */
    private PointF layerOffset = new PointF(0, 0);
    /**
     * Display rotation in degrees, normalized in LoadTransformTask to the range -270..270; only
     * the ±90 and ±270 cases change offsets and point mapping.
     */
    private int rotationDegrees = 0;
    /**
     * Index of the layer being transformed, read from the "LayerIndex" extra (-1 if absent);
     * ignored when allLayers is set, where -1 is sent to ApplyLayerTransform instead.
     */
    long layerIndex = 0;
    private boolean allLayers = false;
    private boolean saveCancelledState = false;
    /**
     * Left, top, right and bottom of the layer in canvas pixels; width is [2]-[0] and height is
     * [3]-[1].
     */
    long[] layerBounds = {-1, -1, -1, -1};

    /**
     * Canvas width at [0] and height at [1], in canvas pixels.
     */
    long[] canvasSize;
    /**
     * Either 1 or AppGlobals.scale when that is below 1; the bitmaps are shrunk by it, so view
     * coordinates are canvas coordinates times scaleFactor and are divided by it before being sent
     * back.
     */
    float scaleFactor = 1.0f;

    /**
     * Values from the previous gesture event; each move applies only the change since then, so
     * they must be reseeded whenever the pointer count changes.
     */
    private PointF lastTouchPoint = new PointF(0, 0);
    private float lastPointerSpan = 0.0f;
    private float lastPointerAngle = 0.0f;
    /**
     * Static, so it is shared by every instance: a second ApplyTransformTask does nothing while
     * one is still running.
     */
    static boolean applyingTransform;

    /**
     * The layer and canvas views only record which object a touch started on; the overlay's
     * listener then acts on that mode until the final up or cancel resets it to touchModeNone.
     */
    private final int touchModeNone = 0;
    private final int touchModeCanvas = 1;
    private final int touchModeLayer = 2;
    private int touchMode = touchModeNone;

    /**
     * Center of the layer view's hit rectangle in its parent's coordinates, set by
     * scheduleCenterUpdate.
     */
    private int centerX = 0;
    private int centerY = 0;

    /**
     * The layer center before any gesture, after rotateToCanvas; the OK branch measures the move
     * against it, and it keeps (0,0) until scheduleCenterUpdate's delayed read runs.
     */
    private PointF originalCenter = new PointF();

    /**
     * When allowStretching is on, updateStretchLimits may set one of the two axis flags so a pinch
     * scales only that axis.
     */
    private boolean allowStretching = false;
    private boolean stretchOnlyX = false;
    private boolean stretchOnlyY = false;

    private boolean lockCanvasObject = false, lockLayerObject = false, lockRotation = false, lockScale = false, lockPosition = false;

    /**
     * A one-finger drag held longer than 200 ms sets longPressDrag, which lets later moves stay in
     * the drag branch even with extra pointers down.
     */
    private long touchDownTime = 0;
    private boolean longPressDrag = false;

    /**
     * Set on the first two-finger move and cleared on up or cancel, so the one-finger drag branch
     * does not act on lastTouchPoint left by a pinch (two-pointer midpoints are view-local while
     * one-pointer points are raw screen coordinates).
     */
    private boolean multiTouchActive = false;

    /**
     * angle1 is the layer's rotation and angle2 the angle of the line between the fingers; both
     * are wrapped into 0..360 and compared. margin/2 uses integer division, so 35 gives a
     * 17-degree half-window.
     */
    private void updateStretchLimits(float angle1, float angle2, int margin) {
        stretchOnlyY = false;
        stretchOnlyX = false;

        if (!allowStretching)
            return;

        while (angle1 < 0 || angle1 > 360.0f) {
            if (angle1 < 0)
                angle1 += 360;
            else if (angle1 > 360)
                angle1 -= 360;
        }
        while (angle2 < 0 || angle2 > 360.0f) {
            if (angle2 < 0)
                angle2 += 360;
            else if (angle2 > 360)
                angle2 -= 360;
        }

        // Example with an unrotated layer: two fingers side by side give a pointer angle of 90, so
        // diff is 90 and only X stretches; one finger above the other gives 0, diff 0, and only Y
        // stretches.
        float diff = Math.abs(angle1 - angle2);

        AppGlobals.logDebug("areAnglesClose diff: " + diff);

        // Near 0 or 360 the finger line runs along the layer's own vertical axis, so Y is chosen.
        if (diff > 360 - margin/2 || diff < margin/2) {
            stretchOnlyY = true;
            AppGlobals.logMessage("::::::::::::::::::stretchOnlyY");
        }

        // Near 180 the line is still along the vertical axis, with the fingers the other way
        // round.
        if (diff > 180 - margin/2 && diff < 180 + margin/2) {
            stretchOnlyY = true;
            AppGlobals.logMessage("::::::::::::::::::stretchOnlyY");
        }

        // Near 90 or 270 the finger line runs along the layer's horizontal axis, so X is chosen;
        // both flags can only be true together if the windows overlap, which a margin under 90
        // prevents.
        if (diff > 90 - margin/2 && diff < 90 + margin/2) {
            stretchOnlyX = true;
            AppGlobals.logWarning("==================stretchOnlyX");
        }

        if (diff > 270 - margin/2 && diff < 270 + margin/2) {
            stretchOnlyX = true;
            AppGlobals.logWarning("==================stretchOnlyX");
        }
    }

    /**
     * With two pointers this is their midpoint in the touched view's coordinates; with one it is
     * the raw screen position; any other count gives (0,0).
     */
    private PointF getTouchCenter(MotionEvent event) {
        PointF touchPoint = new PointF(0, 0);

        if (event.getPointerCount() == 2) {
            MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords coords2 = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, coords1);
            event.getPointerCoords(1, coords2);

            float diffX = Math.abs(coords2.x - coords1.x);
            float diffY = Math.abs(coords2.y - coords1.y);

            // Adding half the absolute difference to the smaller coordinate gives the average of
            // the two; e.g. x values 100 and 300 give 100 + 100 = 200.
            touchPoint.x = Math.min(coords2.x, coords1.x) + diffX/2;
            touchPoint.y = Math.min(coords2.y, coords1.y) + diffY/2;

        } else if (event.getPointerCount() == 1) {
            touchPoint.x = event.getRawX();
            touchPoint.y = event.getRawY();
        }

        return touchPoint;
    }

    /**
     * Straight-line distance between the first two pointers, or 0 unless exactly two are down;
     * callers divide the new span by the previous one to get a pinch ratio.
     */
    private float getPointerSpacing(MotionEvent event) {
        float retVal = 0.0f;
        if (event.getPointerCount() == 2) {
            MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords coords2 = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, coords1);
            event.getPointerCoords(1, coords2);
            float xDiff = coords1.x - coords2.x;
            float yDiff = coords1.y - coords2.y;
            retVal = (float)Math.sqrt(xDiff*xDiff + yDiff*yDiff);
        }
        return retVal;
    }

    /**
     * Maps a point in the rotated, scaled display back into the canvas's own orientation, still at
     * scaleFactor. Example at 90 degrees with canvas height 1000 and scaleFactor 1: (100, 200)
     * becomes (200, 900). Angles other than ±90 and ±270 leave the point unchanged.
     */
    private PointF rotateToCanvas(PointF point) {
        PointF rotPoint = new PointF(point.x, point.y);
        if (rotationDegrees != 0) {
            if (rotationDegrees == 270 || rotationDegrees == -90) {
                rotPoint.x = canvasSize[0] * scaleFactor - point.y;
                rotPoint.y = point.x;
            } else if (rotationDegrees == 90 || rotationDegrees == -270) {
                rotPoint.y = canvasSize[1] * scaleFactor - point.x;
                rotPoint.x = point.y;
            }
        }
        return rotPoint;
    }

    /**
     * One-shot: the task cancels its own Timer, then posts to a Handler created on the calling
     * thread, so the view is read on the UI thread 100 ms after onPostExecute places the layer.
     */
    private void scheduleCenterUpdate()  {
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        layerView.getHitRect(rect);
                        // The hit rectangle includes the view's translation, so its middle is the
                        // on-screen layer center that the OK branch later compares against.
                        centerX = rect.left + ((rect.right - rect.left) / 2);
                        centerY = rect.top + ((rect.bottom - rect.top) / 2);
                        originalCenter = rotateToCanvas(new PointF(centerX, centerY));
                    }
                });
            }
        };

        timer.schedule(doAsynchronousTask, 100);
    }

    /**
     * Angle of the line from pointer 0 to pointer 1, in degrees clockwise from screen up, in
     * 0..360; equal x values give 0 whichever finger is higher. Expects at least two pointers.
     */
    public float getPointerAngle(MotionEvent event) {

        float rotate=0;

        MotionEvent.PointerCoords point1 = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords point2 = new MotionEvent.PointerCoords();

        event.getPointerCoords(0, point1);
        event.getPointerCoords(1, point2);

        if (point2.x > point1.x) {
            // Pointer 1 to the right: atan2(dx, -dy) gives 0..180, e.g. directly right is 90.
            rotate= (float) (180* Math.atan2(point2.x - point1.x, point1.y - point2.y)/Math.PI);
        }
        else if (point2.x < point1.x) {
            // Pointer 1 to the left: the mirrored atan2 is subtracted from 360, e.g. directly left
            // gives 360 - 90 = 270.
            rotate= (float) (360-180* Math.atan2(point1.x - point2.x, point1.y - point2.y)/Math.PI);
        }
        return rotate;
    }

    /**
     * Mode 0 to 4 selects a lock flag and its icon (modes 0 and 1 both use the canvas-object icon
     * id); the flag's current value picks the show or hide animation, and unknown modes do
     * nothing.
     */
    protected void animateLockIcon(final int mode) {
        int visibility;
        int icId = R.id.ic_lt_lock_canvas_object;

        switch(mode) {
            case 0:
                visibility = lockCanvasObject ? View.VISIBLE : View.GONE;
                icId = R.id.ic_lt_lock_canvas_object;
                break;
            case 1:
                visibility = lockLayerObject ? View.VISIBLE : View.GONE;
                icId = R.id.ic_lt_lock_canvas_object;
                break;
            case 2:
                visibility = lockRotation ? View.VISIBLE : View.GONE;
                icId = R.id.ic_lt_lock_rotation;
                break;
            case 3:
                visibility = lockScale ? View.VISIBLE : View.GONE;
                icId = R.id.ic_lt_lock_scale;
                break;
            case 4:
                visibility = lockPosition ? View.VISIBLE : View.GONE;
                icId = R.id.ic_lt_lock_position;
                break;
            default:
                visibility = View.GONE;
                icId = 0;
                break;
        }

        if (icId != 0) {
            Animation showHideAnimation = AnimationUtils.loadAnimation(LayerTransformActivity.this, (visibility == View.VISIBLE) ? R.anim.show_overshoot : R.anim.hide_overshoot);
            final View lockIcon = findViewById(icId);
            if (showHideAnimation != null && lockIcon != null) {
                final boolean showing = visibility == View.VISIBLE;
                showHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!showing) {
                            lockIcon.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The icon is made visible before either animation starts so a hide animation is
                // seen; the listener sets it to GONE only once a hide finishes.
                lockIcon.setVisibility(View.VISIBLE);
                lockIcon.startAnimation(showHideAnimation);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked, so no rotation of the device recreates this screen while the
        // bitmaps are loading.
        ScreenOrientation.lockOrientation(this);

        setContentView(R.layout.layer_transform_layout);

        if (findViewById(R.id.layer_transform_busy) != null) {
            findViewById(R.id.layer_transform_busy).setVisibility(View.VISIBLE);
        }

        layerView = findViewById(R.id.transform_layer_layout);
        borderView = findViewById(R.id.transform_border_layout);
        canvasView = findViewById(R.id.layer_transform_canvas_layout);
        // All three views are needed by the gesture and placement code, so the screen closes at
        // once if the layout lacks any of them.
        if (layerView == null || canvasView == null || borderView == null) {
            finish();
            return;
        }

        LoadTransformTask task = new LoadTransformTask();
        task.execute();
    }

    /**
     * Builds the bitmaps off the UI thread; doInBackground returns true only when every bitmap was
     * produced and the image views exist, and onPostExecute closes the screen otherwise.
     */
    private class LoadTransformTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean retVal = false;

            Intent data = getIntent();
            layerIndex = data.getLongExtra("LayerIndex", -1);
            allLayers = data.getBooleanExtra("AllLayers", false);
            saveCancelledState = data.getBooleanExtra("SaveCancelledState", false);

            // Used only to test whether the layer has another layer above it.
            int layerCount = (int)GetBackboneDataInt(1L);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            canvasSize = GetCurrentCanvasSize();

            fillPaint.setStyle(Paint.Style.FILL);

            fillPaint.setColor(Color.BLUE);

            // The value is treated as a fraction of a full turn, e.g. 0.25 gives 90 degrees;
            // AppGlobals.rotationDegrees is then added as degrees.
            rotationDegrees = (int)(GetBackboneDataFloat(7L) * 360.0f);

            rotationDegrees = rotationDegrees + AppGlobals.rotationDegrees;

            // Transforming all layers treats the whole canvas as the layer rectangle.
            if (allLayers) {
                layerBounds[0] = 0;
                layerBounds[1] = 0;
                layerBounds[2] = canvasSize[0];
                layerBounds[3] = canvasSize[1];
            } else {
                layerBounds = GetBackboneDataIntArray4(0, (int)layerIndex);
            }

            int layerWidth = (int)(layerBounds[2] - layerBounds[0]);
            int layerHeight = (int)(layerBounds[3] - layerBounds[1]);

            // An empty canvas or empty layer rectangle ends the load with false, which closes the
            // screen.
            if (canvasSize[0] <= 0 || canvasSize[1] <= 0 || layerWidth <= 0 || layerHeight <= 0) {
                return retVal;
            }

            layerOffset.x = layerBounds[0];
            layerOffset.y = layerBounds[1];

            // Wraps the rotation into -270..270, then moves the layer's top-left into the rotated
            // frame. Example at 90 degrees, canvas height 600, layer at left 100, top 50, height
            // 100: x becomes 600 - 50 - 100 = 450 and y becomes 100.
            if (rotationDegrees != 0) {
                while (rotationDegrees > 270)
                    rotationDegrees -= 360;

                while (rotationDegrees < -270)
                    rotationDegrees += 360;

                // At 270 (or -90) a canvas point (x, y) lands at (y, width - x), so the new top is
                // the canvas width minus the layer's right edge.
                if (rotationDegrees == 270 || rotationDegrees == -90) {
                    float offsetY = layerOffset.y;
                    layerOffset.y = canvasSize[0] - layerOffset.x - layerWidth;
                    layerOffset.x = offsetY;
                } else if (rotationDegrees == 90 || rotationDegrees == -270) {
                    float offsetX = layerOffset.x;
                    layerOffset.x = canvasSize[1] - layerOffset.y - layerHeight;
                    layerOffset.y = offsetX;
                }
            }

            if (layerWidth > 0 && layerHeight > 0) {

                // Full-canvas, initially transparent; layers are drawn into it only for a single
                // layer that is not the topmost, since nothing lies above otherwise.
                aboveBitmap = Bitmap.createBitmap((int) canvasSize[0], (int) canvasSize[1], Bitmap.Config.ARGB_8888);
                aboveBitmap.eraseColor(Color.TRANSPARENT);
                if (!allLayers && layerIndex < layerCount-1) {
                    if (!GetAboveLayerBitmap(aboveBitmap, layerIndex)) {
                        AppGlobals.logDebug("Could not get above layer bitmap");
                    }
                }

                // The below bitmap starts white, so areas no layer covers still show as white; for
                // all layers index 0 is passed, and a failed fetch leaves retVal false.
                belowBitmap = Bitmap.createBitmap((int) canvasSize[0], (int) canvasSize[1], Bitmap.Config.ARGB_8888);
                belowBitmap.eraseColor(Color.WHITE);

                if (GetBelowLayerBitmap(belowBitmap, (allLayers ? 0 : layerIndex))) {
                    // Sized to the layer rectangle, not the canvas, so the layer view shows just
                    // the layer's pixels.
                    layerBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
                    layerBitmap.eraseColor(Color.TRANSPARENT);

                    if (allLayers) {
                        if (!GetAllLayersBitmap(layerBitmap)) {
                            return false;
                        }
                    } else {
                        if (!GetActiveLayerBitmap(layerBitmap, layerIndex)) {
                            return false;
                        }
                    }

                    if (aboveBitmap != null && findViewById(R.id.top_image_view) != null &&
                        belowBitmap != null && findViewById(R.id.bottom_image_view) != null &&
                        layerBitmap != null && findViewById(R.id.transform_layer) != null) {

                        // The same rotation is applied to all three bitmaps; at ±90 or ±270 each
                        // result has its width and height swapped, matching the swapped offsets
                        // computed above.
                        if (rotationDegrees != 0) {
                            Matrix mat = new Matrix();
                            mat.postRotate(rotationDegrees);
                            aboveBitmap = Bitmap.createBitmap(aboveBitmap, 0, 0, aboveBitmap.getWidth(), aboveBitmap.getHeight(), mat, true);
                            belowBitmap = Bitmap.createBitmap(belowBitmap, 0, 0, belowBitmap.getWidth(), belowBitmap.getHeight(), mat, true);
                            layerBitmap = Bitmap.createBitmap(layerBitmap, 0, 0, layerBitmap.getWidth(), layerBitmap.getHeight(), mat, true);
                        }

                        // Left empty; it only gives the border view the layer's size, while the
                        // dashed outline comes from the background set in onPostExecute.
                        borderBitmap = Bitmap.createBitmap(layerBitmap.getWidth(), layerBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                        retVal = true;

                        // At scale 1 or more the bitmaps stay full size and the canvas view is
                        // enlarged instead; below 1 they are downsampled without filtering, e.g.
                        // scale 0.5 turns a 2000x1500 canvas into 1000x750.
                        if (AppGlobals.scale >= 1.0f) {
                            scaleFactor = 1.0f;
                        } else {
                            scaleFactor = AppGlobals.scale;
                            aboveBitmap = Bitmap.createScaledBitmap(aboveBitmap, (int)(aboveBitmap.getWidth() * AppGlobals.scale), (int)(aboveBitmap.getHeight() * AppGlobals.scale), false);
                            belowBitmap = Bitmap.createScaledBitmap(belowBitmap, (int)(belowBitmap.getWidth() * AppGlobals.scale), (int)(belowBitmap.getHeight() * AppGlobals.scale), false);
                            layerBitmap = Bitmap.createScaledBitmap(layerBitmap, (int)(layerBitmap.getWidth() * AppGlobals.scale), (int)(layerBitmap.getHeight() * AppGlobals.scale), false);
                            borderBitmap = Bitmap.createScaledBitmap(borderBitmap, (int)(borderBitmap.getWidth() * AppGlobals.scale), (int)(borderBitmap.getHeight() * AppGlobals.scale), false);
                        }
                    }
                }
            }

            return retVal;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Boolean transformOK) {

            if (!transformOK) {
                finish();
            } else {

                // Only the scale of 1 or more case scales the view, because smaller scales were
                // already applied to the bitmaps.
                if (AppGlobals.scale >= 1.0f) {
                    canvasView.setScaleX(AppGlobals.scale);
                    canvasView.setScaleY(AppGlobals.scale);
                }

                ((ImageView) findViewById(R.id.top_image_view)).setImageBitmap(aboveBitmap);
                ((ImageView) findViewById(R.id.bottom_image_view)).setImageBitmap(belowBitmap);
                ((ImageView) findViewById(R.id.transform_layer)).setImageBitmap(layerBitmap);

                if (!allLayers) {
                    float alpha = GetLayerPropFloat(1L, layerIndex);
                    // The layer's stored opacity is clamped to 0..1 before being used as the
                    // view's alpha.
                    alpha = (float)Math.max(0.0, Math.min(1.0, alpha));
                    findViewById(R.id.transform_layer).setAlpha(alpha);
                }

                ((ImageView) findViewById(R.id.border_view)).setImageBitmap(borderBitmap);

                // Listeners are attached only after loading succeeds, so no gesture runs before
                // the bitmaps and offsets exist.
                canvasView.setOnTouchListener(LayerTransformActivity.this);
                layerView.setOnTouchListener(LayerTransformActivity.this);
                findViewById(R.id.layer_transform_touch).setOnTouchListener(LayerTransformActivity.this);

                GradientDrawable boxBackColour = new GradientDrawable();
                boxBackColour.setColor(Color.TRANSPARENT);
                // Stroke width, dash and gap are 1, 7 and 4 times uiScale / AppGlobals.scale; e.g.
                // uiScale 2 and scale 0.5 give a 4 px line with 28 px dashes and 16 px gaps.
                float scale = MainActivity.uiScale / AppGlobals.scale;
                boxBackColour.setStroke((int) (1f*scale), Color.BLACK, (int)(7f*scale), (int)(4f*scale));

                // Before Jelly Bean only the deprecated setter exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    borderView.setBackgroundDrawable(boxBackColour);
                } else {
                    borderView.setBackground(boxBackColour);
                }

                // Layer and border start at the same scaled offset; every later change to the
                // layer is copied to the border so they stay aligned.
                layerView.setX(layerOffset.x * scaleFactor);
                layerView.setY(layerOffset.y * scaleFactor);

                borderView.setX(layerOffset.x * scaleFactor);
                borderView.setY(layerOffset.y * scaleFactor);

                scheduleCenterUpdate();
            }
            // Runs on success and failure alike, so the busy indicator is never left showing.
            if (findViewById(R.id.layer_transform_busy) != null) {
                findViewById(R.id.layer_transform_busy).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            if (findViewById(R.id.layer_transform_busy) != null) {
                findViewById(R.id.layer_transform_busy).setVisibility(View.VISIBLE);
            }
        }
    };



    /**
     * The layer and canvas views return false so they only set the mode; the overlay returns true
     * and does the work for the current mode.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.layer_transform_touch:
                switch (touchMode) {
                    case touchModeCanvas:
                        if (lockCanvasObject)
                            break;
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_MOVE:
                                // Canvas pan and zoom use two fingers only: the midpoint's
                                // movement pans the view and the span ratio zooms it.
                                if (event.getPointerCount() == 2) {
                                    PointF currentTouch = getTouchCenter(event);
                                    float deltaX = currentTouch.x - lastTouchPoint.x;
                                    float deltaY = currentTouch.y - lastTouchPoint.y;
                                    canvasView.setX(canvasView.getX() + deltaX);
                                    canvasView.setY(canvasView.getY() + deltaY);
                                    lastTouchPoint = currentTouch;

                                    float tempSpan = getPointerSpacing(event);
                                    float scale = tempSpan / lastPointerSpan;

                                    // The canvas scale is kept between 0.2 and 8; e.g. at 7 with a
                                    // span ratio of 1.5 the product 10.5 is too large, so the
                                    // ratio becomes 8/7 and the scale ends at 8.
                                    if (canvasView.getScaleX() * scale > 8.0f) {
                                        scale = 8.0f/canvasView.getScaleX();
                                    } else if (canvasView.getScaleX() * scale < 0.2) {
                                        scale = 0.2f/canvasView.getScaleX();
                                    }

                                    canvasView.setScaleX(canvasView.getScaleX() * scale);
                                    canvasView.setScaleY(canvasView.getScaleY() * scale);

                                    lastPointerSpan = tempSpan;
                                }

                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                // Seeds span and midpoint so the first two-finger move has a
                                // baseline and does not jump.
                                if (event.getPointerCount() == 2) {
                                    lastPointerSpan = getPointerSpacing(event);
                                    lastTouchPoint = getTouchCenter(event);
                                }
                                updateStretchLimits(layerView.getRotation(), getPointerAngle(event), 35);
                                break;
                        }
                        break;
                    case touchModeLayer:
                        if (lockLayerObject)
                            break;
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // The down time lets a drag lasting more than 200 ms switch into
                                // longPressDrag mode.
                                touchDownTime = (new Date()).getTime();

                                lastTouchPoint = getTouchCenter(event);
                                break;
                            case MotionEvent.ACTION_UP:
                                longPressDrag = false;
                                multiTouchActive = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                longPressDrag = false;
                                multiTouchActive = false;
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                                // Reseeds the drag point when only one pointer is reported, so the
                                // remaining finger does not cause a jump.
                                if (event.getPointerCount() == 1) {
                                    lastTouchPoint = getTouchCenter(event);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // The one-finger branch handles plain drags and long-press drags;
                                // once a pinch has moved, multiTouchActive keeps it out until
                                // every finger is lifted.
                                if (!multiTouchActive && (event.getPointerCount() == 1 || longPressDrag)) {

                                    if (!longPressDrag && (new Date()).getTime() - touchDownTime > 200) {
                                        longPressDrag = true;
                                    }

                                    // longPressDrag is still updated when position is locked, so
                                    // unlocking mid-gesture keeps long-press behavior.
                                    if (lockPosition)
                                        break;

                                    PointF currentTouch = getTouchCenter(event);
                                    // Finger movement is divided by the canvas view's scale to
                                    // convert it into the canvas view's unscaled coordinates,
                                    // where the layer view is placed; e.g. a 100 px drag at canvas
                                    // scale 2 moves the layer 50 units.
                                    float deltaX = (currentTouch.x - lastTouchPoint.x) / canvasView.getScaleX();
                                    float deltaY = (currentTouch.y - lastTouchPoint.y) / canvasView.getScaleY();
                                    layerView.setX(layerView.getX() + deltaX);
                                    layerView.setY(layerView.getY() + deltaY);

                                    borderView.setX(layerView.getX());
                                    borderView.setY(layerView.getY());

                                    lastTouchPoint = currentTouch;
                                } else if (event.getPointerCount() == 2) {
                                    longPressDrag = false;
                                    multiTouchActive = true;

                                    if (!lockPosition) {
                                        PointF currentTouch = getTouchCenter(event);
                                        float deltaX = (currentTouch.x - lastTouchPoint.x) / canvasView.getScaleX();
                                        float deltaY = (currentTouch.y - lastTouchPoint.y) / canvasView.getScaleY();
                                        layerView.setX(layerView.getX() + deltaX);
                                        layerView.setY(layerView.getY() + deltaY);

                                        borderView.setX(layerView.getX());
                                        borderView.setY(layerView.getY());

                                        lastTouchPoint = currentTouch;
                                    }

                                    // Scale follows the span ratio; with stretching on and an axis
                                    // chosen by updateStretchLimits only that axis changes,
                                    // otherwise both change equally.
                                    if (!lockScale) {
                                        float tempSpan = getPointerSpacing(event);
                                        float scale = tempSpan / lastPointerSpan;

                                        float newX = layerView.getScaleX() * scale;
                                        float newY = layerView.getScaleY() * scale;

                                        if (allowStretching) {
                                            if (stretchOnlyX || stretchOnlyY) {
                                                if (stretchOnlyX) {
                                                    layerView.setScaleX(newX);
                                                } else if (stretchOnlyY) {
                                                    layerView.setScaleY(newY);
                                                }
                                            } else {
                                                layerView.setScaleX(newX);
                                                layerView.setScaleY(newY);
                                            }
                                        } else {
                                            layerView.setScaleX(newX);
                                            layerView.setScaleY(newY);
                                        }

                                        borderView.setScaleX(layerView.getScaleX());
                                        borderView.setScaleY(layerView.getScaleY());

                                        lastPointerSpan = tempSpan;
                                    }

                                    // Rotation adds the change in finger angle; a wrap such as 359
                                    // to 1 gives -358, which looks the same on screen as +2.
                                    if (!lockRotation) {
                                        float angle = getPointerAngle(event);
                                        float deltaAngle = angle - lastPointerAngle;
                                        layerView.setRotation(layerView.getRotation() + deltaAngle);
                                        borderView.setRotation(layerView.getRotation());
                                        lastPointerAngle = angle;
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                // Seeds span, angle and midpoint from the new two-finger pose,
                                // clears longPressDrag so the pinch branch takes over, and picks
                                // the stretch axis for this gesture.
                                if (event.getPointerCount() == 2) {
                                    lastPointerSpan = getPointerSpacing(event);
                                    lastPointerAngle = getPointerAngle(event);
                                    lastTouchPoint = getTouchCenter(event);
                                    longPressDrag = false;

                                    updateStretchLimits(layerView.getRotation(), getPointerAngle(event), 35);
                                }
                                break;
                        }
                        break;
                    // An overlay event with no mode recorded falls back to canvas mode; that event
                    // itself is otherwise ignored.
                    case touchModeNone:
                        touchMode = touchModeCanvas;
                        break;
                }
                break;
            case R.id.transform_layer_layout:
                // With the layer locked the mode is left alone, so the canvas view's listener or
                // the overlay's fallback can choose canvas mode.
                if (!lockLayerObject)
                    touchMode = touchModeLayer;
                return false;
            case R.id.layer_transform_canvas_layout:
                if (touchMode == touchModeNone)
                    touchMode = touchModeCanvas;
                return false;
        }
        // Compares the full action, so only the last finger's up or a cancel ends the gesture; a
        // secondary finger lifting keeps the mode.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchMode = touchModeNone;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_layer_transform_cancel:
                // Cancelling can first call ApplyLayerTransform with an identity transform (no
                // offset, rotation or flip, unit scale) about the original center, on the UI
                // thread, before returning RESULT_CANCELED.
                if (saveCancelledState) {
                    long index = allLayers ? -1 : layerIndex;
                    ApplyLayerTransform(index, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, false, false, originalCenter.x/scaleFactor, originalCenter.y/scaleFactor);
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ic_layer_transform_rot_l:
                // The quarter-turn buttons change only the view rotation; the transform is sent
                // only from the OK branch.
                layerView.setRotation(layerView.getRotation() - 90.0f);
                borderView.setRotation(layerView.getRotation());
                break;
            case R.id.ic_layer_transform_rot_r:
                layerView.setRotation(layerView.getRotation() + 90.0f);
                borderView.setRotation(layerView.getRotation());
                break;
            case R.id.ic_layer_transform_flip_h:
                // Flipping negates the view scale; the OK branch sends the absolute scale and
                // turns a negative sign into a flip flag.
                layerView.setScaleX(-layerView.getScaleX());
                borderView.setScaleX(layerView.getScaleX());
                break;
            case R.id.ic_layer_transform_flip_v:
                layerView.setScaleY(-layerView.getScaleY());
                borderView.setScaleY(layerView.getScaleY());
                break;
            case R.id.ic_layer_transform_ok:
                // View rotation is in degrees; the transform is sent in radians.
                float angle = (float)(layerView.getRotation() * Math.PI / 180);

                float scaleX = layerView.getScaleX();
                float scaleY = layerView.getScaleY();

                Rect rect = new Rect();
                // The hit rectangle includes scale and rotation, so its middle is the layer's
                // visible center; after rotateToCanvas its difference from originalCenter is the
                // move in display units.
                layerView.getHitRect(rect);
                int px = rect.left + (rect.right - rect.left) / 2;
                int py = rect.top + (rect.bottom - rect.top) / 2;

                PointF rotPoint = rotateToCanvas(new PointF(px, py));

                int dx = (int)(rotPoint.x - originalCenter.x);
                int dy = (int)(rotPoint.y - originalCenter.y);

                // A float so it fits the Float parameters of ApplyTransformTask; -1 marks the
                // all-layers case.
                float index = allLayers ? -1 : layerIndex;
                AppGlobals.logDebug("Off: " + dx + "/" + dy + "  Scale: " + scaleX + "/" + scaleY  + "  Rot: " + angle + " OrigCenter: " + originalCenter.x + "/" + originalCenter.y);

                // The OK button stays disabled until ApplyTransformTask finishes and re-enables it
                // on failure, so repeated taps cannot start more tasks.
                view.setEnabled(false);
                view.setClickable(false);
                ApplyTransformTask applyTask = new ApplyTransformTask();
                // Arguments are divided by scaleFactor to get canvas pixels, e.g. a 40 px move at
                // scaleFactor 0.5 is sent as 80; flips are encoded as 1 or 0 because every
                // parameter must be a Float.
                applyTask.execute(index, dx/scaleFactor, dy/scaleFactor, angle, Math.abs(scaleX), Math.abs(scaleY), scaleX < 0 ? 1 : 0.0f, scaleY < 0 ? 1 : 0.0f, originalCenter.x/scaleFactor, originalCenter.y/scaleFactor);
                break;
            // Tapping a shown lock icon clears that lock; the canvas icon clears both object
            // locks.
            case R.id.ic_lt_lock_canvas_object:
                lockCanvasObject = false;
                lockLayerObject = false;
                animateLockIcon(0); //canvas
                break;
            case R.id.ic_lt_lock_rotation:
                lockRotation = false;
                animateLockIcon(2); //rotation
                break;
            case R.id.ic_lt_lock_scale:
                lockScale = false;
                animateLockIcon(3); //scale
                break;
            case R.id.ic_lt_lock_position:
                lockPosition = false;
                animateLockIcon(4); //position
                break;
            case R.id.ic_layer_transform_settings:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.options);

                final ListView listView = new ListView(this);

                // Checked positions 0..5 match the list built below: stretching first, then the
                // five lock flags.
                List<Integer> checked = new ArrayList<Integer>();

                if (allowStretching) {
                    checked.add(0);
                }

                if (lockCanvasObject) {
                    checked.add(1);
                }

                if (lockLayerObject) {
                    checked.add(2);
                }

                if (lockRotation) {
                    checked.add(3);
                }

                if (lockScale) {
                    checked.add(4);
                }

                if (lockPosition) {
                    checked.add(5);
                }

                String[] prefArray = getResources().getStringArray(R.array.transform_layer_prefs);

                List<String> prefList = new ArrayList<String>();
                for (String str : prefArray) prefList.add(str);
                // The stretching option is inserted at the front, so each item of the resource
                // array shows one position later than its index.
                prefList.add(0, getResources().getString(R.string.allow_stretching));
                prefArray = new String[prefList.size()];
                prefList.toArray(prefArray);
                final String[] prefsArray = prefArray;
                final ListAdapter listAdapter = new TraceDialogAdapter(this, android.R.layout.simple_list_item_1, prefsArray, null, checked, null);
                listView.setAdapter(listAdapter);
                builder.setView(listView);

                builder.setNegativeButton(R.string.cancel, null);

                final AlertDialog dialog = builder.create();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog closes on any choice; positions 1 and 2 are mutually
                        // exclusive locks, so enabling one clears the other.
                        dialog.dismiss();

                        switch(position) {
                            case 1:
                                lockCanvasObject = !lockCanvasObject;
                                if (lockCanvasObject)
                                    lockLayerObject = false;
                                animateLockIcon(0); //canvas
                                break;
                            case 0:
                                allowStretching = !allowStretching;
                                break;
                            case 2:
                                lockLayerObject = !lockLayerObject;
                                if (lockLayerObject)
                                    lockCanvasObject = false;
                                animateLockIcon(1); //layer
                                break;
                            case 3:
                                lockRotation = !lockRotation;
                                animateLockIcon(2); //rotation
                                break;
                            case 4:
                                lockScale = !lockScale;
                                animateLockIcon(3); //scale
                                break;
                            case 5:
                                lockPosition = !lockPosition;
                                animateLockIcon(4); //position
                                break;
                            // Resets the layer and border to the placement from loading, with no
                            // scale or rotation.
                            case 6:
                                layerView.setScaleX(1);
                                layerView.setScaleY(1);
                                layerView.setRotation(0);
                                layerView.setX(layerOffset.x * scaleFactor);
                                layerView.setY(layerOffset.y * scaleFactor);

                                borderView.setScaleX(1);
                                borderView.setScaleY(1);
                                borderView.setRotation(0);
                                borderView.setX(layerView.getX());
                                borderView.setY(layerView.getY());
                                break;
                            // Pivot 0 makes setX and setY the left and top edges; the canvas gets
                            // scale AppGlobals.scale / scaleFactor (1 when scale is 0.5, 2 when it
                            // is 2) and is centered in the touch overlay.
                            case 7:
                                canvasView.setPivotX(0.0f);
                                canvasView.setPivotY(0.0f);

                                canvasView.setScaleX(AppGlobals.scale/scaleFactor);
                                canvasView.setScaleY(AppGlobals.scale/scaleFactor);

                                canvasView.setX((findViewById(R.id.layer_transform_touch).getWidth() - canvasView.getWidth() * AppGlobals.scale/scaleFactor)/2.0f);
                                canvasView.setY((findViewById(R.id.layer_transform_touch).getHeight() - canvasView.getHeight() * AppGlobals.scale/scaleFactor)/2.0f);
                        }
                    }
                });

                dialog.setCanceledOnTouchOutside(true);

                // Showing a dialog for an activity that is already finishing can fail, so it is
                // skipped then.
                if (!isFinishing()) {
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back on key up resets the layer the same way as the cancel button when
        // saveCancelledState is set; other key actions go straight to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP)
                return super.onKeyUp(keyCode, event);

            if (saveCancelledState) {
                long index = allLayers ? -1 : layerIndex;
                ApplyLayerTransform(index, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, false, false, originalCenter.x/scaleFactor, originalCenter.y/scaleFactor);
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs ApplyLayerTransform off the UI thread with ten Float arguments: index, dx, dy, angle in
     * radians, scale x and y, flip x and y as 1 or 0, and the original center x and y.
     */
    private class ApplyTransformTask extends AsyncTask<Float, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (findViewById(R.id.layer_transform_busy) != null) {
                findViewById(R.id.layer_transform_busy).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Float... args) {
            // The static flag allows only one run at a time.
            if (applyingTransform)
                return false;

            applyingTransform = true;
            if (args == null || args.length != 10) {
                return false;
            } else {
                // The index comes through the float boxed type, so it is unboxed to float before
                // the cast to long.
                long index = (long)(float)args[0];
                float l = args[1];
                float t = args[2];
                float a = args[3];
                float sx = args[4];
                float sy = args[5];
                boolean flipX = args[6] == 1.0f;
                boolean flipY = args[7] == 1.0f;

                return ApplyLayerTransform(index, l, t, a, sx, sy, flipX, flipY, args[8], args[9]);
            }
        }

        @Override
        protected void onPostExecute(Boolean transformOK) {
            if (findViewById(R.id.layer_transform_busy) != null) {
                findViewById(R.id.layer_transform_busy).setVisibility(View.GONE);
            }

            applyingTransform = false;

            // Success returns RESULT_OK and closes the screen; failure leaves it open with the OK
            // button usable again.
            if (transformOK) {
                setResult(RESULT_OK);
                finish();
            } else {
                View okButton = findViewById(R.id.ic_layer_transform_ok);
                okButton.setEnabled(true);
                okButton.setClickable(true);
            }
        }
    }

    // #################### Callbacks/overrides from BaseActivity #######################

    @Override
    public void setCurrentSaveFile(String fileName) {}

    /**
     * No file is saved from this screen, so the name is empty.
     */
    @Override
    public String getCurrentSaveFile() {
        return "";
    }

    @Override
    void showToast(String text) {}

    @Override
    void showToast(int stringId) {}

    /**
     * Bitmap requests are not expected here; each returns a new 1x1 ARGB bitmap after logging.
     */
    @Override
    public Bitmap getBitmapForByteArray(byte[] array, boolean shouldScaleUIDisplay) {
        AppGlobals.logDebug("getBitmapForByteArray should not happen in LayerTransform");
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getBitmapForSize(long width, long height, long size, boolean shouldClear, boolean shouldScaleUIDisplay) {
        AppGlobals.logDebug("getBitmapForSize should not happen in LayerTransform");
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Invalidation requests are only logged, since this screen draws from its own image views.
     */
    @Override
    public void doInvalidate() {
        AppGlobals.logDebug("LayerTransformActivity: doInvalidate");
    }

    @Override
    public void doInvalidateRect(int x, int y, int w, int h) {
        AppGlobals.logDebug("LayerTransformActivity: doInvalidateRect");
    }

    @Override
    public void hideColourPreview() {
    }

    /**
     * Layer, preview, gallery, colour and progress callbacks from the drawing screen have nothing
     * to update here and do nothing.
     */
    @Override
    public void updateSelectedLayer(long layerIndex) {}


    @Override
    public void doReassignBitmap() {}

    @Override
    public void updateLayerPreview(long layerIndex) {}

    @Override
    public void updateLayerVisibility(long layerIndex) {}

    @Override
    public void updateLayerOpacity(long layerIndex) {}

    @Override
    public void showMemoryWarning() {}

    @Override
    public void showGeneralWarning() {}

    @Override
    public void notifyDataSetChangedFromBasic() {}

    @Override
    public void onSamplingToolChanged() {
    }

    @Override
    public void changeColourUI(int[] hsv, boolean android) {
    }

    @Override
    public void updateFullScreenAdapter(PreviewFile savedFile) {}


    @Override
    public void updateBigPreview(int savedFile) {

    }

    @Override
    void updateGalleryAdapter() {

    }

    @Override
    void updateGalleryAdapter(String primaryKey) {

    }

    @Override
    void updateGalleryAdapter(int index, boolean scrollToHere) {

    }

    @Override
    void afterRenameFile(int index, File newFile) {

    }

    @Override
    public void notifyGettingBigPreviewTasksFinished() {

    }

    @Override
    public void showWarningIcon(long iconId) {

    }

    @Override
    public void showProgress(long progress, long total, String message) {

    }

    @Override
    public void showBusy(long resourceId) {

    }

    @Override
    public void showColourSampler(long x0, long y0, long x1, long y1, long drawType) {

    }

    /**
     * Redraw requests do nothing; the views show the bitmaps built once in LoadTransformTask.
     */
    @Override
    public void redrawLayers() {

    }
}
