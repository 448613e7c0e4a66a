/*
 * Draws and drives a corner colour picker made of nested quarter-circle rings centred on the
 * view's bottom-right corner: a central swatch, a metallic band, a main colour quadrant and an
 * outer arc. On ACTION_DOWN, onTouch picks a ring from the touch's distance to that corner. Later
 * events in the same gesture change the shared colourHSL array or metallicPercent, according to
 * that ring and the picker type (10 to 16), which is kept in preferences. Every visual change goes
 * through redraw, which rebuilds the inner and outer bitmaps from masks and overlays and places
 * the two selector markers; on release the colour or metallic value is sent to mainView's activity
 * callback or to imageEngine. Trace mode, a tint-tone picker, a precise picker and fading away
 * from nearby touches all work on the same state.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The pod is its own OnTouchListener; init registers it on the base image view, so all touch
 * handling arrives through onTouch rather than an onTouchEvent override.
 */
public class ColourPod extends FrameLayout implements View.OnTouchListener {

    // Touch modes
    private static final int IDLE = 0;
    /**
     * HUE_DRAG is the outermost arc, COLOUR_DRAG the main quadrant, METALLIC_DRAG the band inside
     * it and INNER_DRAG the central swatch; onTouch chooses one on ACTION_DOWN and resets it to
     * IDLE on release.
     */
    private static final int HUE_DRAG = 1;
    private static final int COLOUR_DRAG = 2;
    private static final int METALLIC_DRAG = 3;
    private static final int INNER_DRAG = 4;

    /**
     * Duration in milliseconds of every fade in and fade out started by this view.
     */
    private static final long ANIMATION_LENGTH = 300;

    /**
     * Static, so every ColourPod instance shares it. Types 10 to 15 decide which colour components
     * the quadrant and the arc control, and 16 replaces both with the tint-tone picker. It is read
     * from preferences in the constructor and saved from the options dialog.
     */
    private static int pickerType = 12;
    /**
     * Static and shared like pickerType; while true, drags on the quadrant and the arc leave the
     * colour unchanged, and redraw paints the trace veil over the rings.
     */
    private static boolean traceMode = false;
    /**
     * Wall-clock milliseconds of the ACTION_DOWN on the inner swatch; a press shorter than 250 ms
     * toggles the outer rings, and a longer one opens the options dialog.
     */
    private long pressTime;
    private Bitmap innerBitmap;
    /**
     * The width of this overlay is the outer radius of the main quadrant, used both for hit
     * testing and for placing the quadrant inside the outer bitmap.
     */
    private Bitmap mainOverlay;
    /**
     * Drawn unchanged as the whole outer arc for type 12; for the other types its width sizes the
     * scratch bitmaps, and in trace mode it bounds the release test.
     */
    private Bitmap outerLsh;
    /**
     * The three masks are drawn with maskPaint, so each one cuts the layer below it to its own
     * opaque shape.
     */
    Bitmap innerAlphaMask;
    Bitmap mainAlphaMask;
    Bitmap metallicAlphaMask;
    /**
     * Square of side outerSize; redraw paints the arc, quadrant and metallic band into it through
     * outerCanvas.
     */
    private Bitmap outerBitmap;
    private Canvas innerCanvas;
    private Canvas outerCanvas;
    /**
     * Its width is the outer radius of the metallic band, and onTouch uses it for hit testing.
     */
    Bitmap metallicBitmap;
    private Path metallicPath;
    /**
     * Twice the size of metallicBkg, so its centre falls on that bitmap's bottom-right corner;
     * arcs drawn from -180 degrees in it sweep around the pod's corner.
     */
    RectF metallicRect;
    /**
     * Range 0 to 100; touch drags clamp it, and setMetallicPercent takes any int as given.
     */
    private int metallicPercent = 30;
    private Bitmap metallicBkg;
    Paint maskPaint;
    private Paint metallicPaint;
    private Paint textPaint;
    /**
     * Both come from drawable widths in init and also serve as the outer radii of the whole pod
     * and of the inner swatch.
     */
    private int outerSize, innerSize;
    private ImageView outerView;
    private ImageView innerView;
    /**
     * The constructor replaces this with half the marker bitmap's width, so that subtracting it
     * centres a marker on its computed point.
     */
    private int selectorOffset = -7;
    float rotation = 0.0f;
    /**
     * Hue in degrees (0 to 360), then saturation and lightness (0 to 1). Several paths replace the
     * whole array rather than writing into it, so no caller should keep a reference to it.
     */
    float[] colourHSL = {0, 0, 0};
    /**
     * Inner radius in pixels of the main quadrant; the constructor overwrites it from a dimension
     * resource.
     */
    float centralBorder = 96f;
    float outerArcBorder = 214f;
    boolean outerShown = true;
    MainView mainView;
    ActivityCallback imageEngine;
    /**
     * The last point handled by a drag; it is reset to -1 on every ACTION_DOWN, so the first event
     * of a gesture is never skipped as a duplicate.
     */
    int lastX = -1, lastY = -1;
    private boolean inputEnabled = true;
    /**
     * Set by maybeHide and cleared by show; it stops a second fade-out from starting while the pod
     * is already hidden.
     */
    boolean faded = false;
    /**
     * Both are computed lazily; any value of zero or less means "not yet measured" and is looked
     * up again on the next call.
     */
    int padding = -1;
    int topBarHeight = -1;


    /**
     * Static, so a gesture's mode is shared by all instances; it holds one of the touch-mode
     * constants.
     */
    private static int touchMode;

    public ColourPod(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColourPod(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read before init, because init's first redraw already depends on the picker type.
        pickerType = AppGlobals.prefs.getInt("COLOUR_PICKER_TYPE", 12);
        centralBorder = getResources().getDimension(R.dimen.colour_pod_central_border);
        outerArcBorder = getResources().getDimension(R.dimen.colour_pod_outer_arc_border);
        this.context = context;
        // The layout must be inflated into this view before any findViewById below can find its
        // children.
        inflate(context, R.layout.colour_pod, this);
        outerView = findViewById(R.id.colour_pod_outer_view);
        innerView = findViewById(R.id.colour_pod_view);
        // The pod starts on a fixed resource colour until setColourRgb or setColourHSL loads the
        // real one.
        colourHSL = AppGlobals.colorToHsl(getResources().getColor(R.color.lime_green));
        Bitmap bmTmp = BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour);
        // Marker offset is half the selector bitmap's width; this bitmap is used only for its
        // size.
        selectorOffset = bmTmp.getWidth()/2;


        // init draws straight away, so it must run after colourHSL, pickerType and the borders are
        // set.
        init();
    }

    /**
     * Until this is called, onTouch, maybeHide and setTraceMode return at once because mainView is
     * null.
     */
    void setup(MainView mw, ActivityCallback iE) {
        mainView = mw;
        imageEngine = iE;
    }

    /**
     * With onlyHide false this flips the outer rings; with onlyHide true it only hides them and
     * does nothing if they are already hidden. For example, a shown pod given true sets outerShown
     * to false and fades out.
     */
    public void toggleOuter(boolean onlyHide) {
        if (onlyHide && !outerShown) {
            return;
        }
        outerShown = !outerShown;
        if (onlyHide)
            outerShown = false;
        // Fades from 0 to 1 when showing and from 1 to 0 when hiding.
        AlphaAnimation anim = new AlphaAnimation(outerShown ? 0.0f : 1.0f, outerShown ? 1.0f : 0.0f);
        // Keeps the final alpha after the animation ends; without it the view would snap back to
        // full opacity.
        anim.setFillAfter(true);
        anim.setDuration(ANIMATION_LENGTH);
        // Only the hide animation gets the listener that sets the view to GONE once the fade ends.
        if (!outerShown)
            anim.setAnimationListener(hideListener);
        if (outerView != null) {
            // The view is made visible first so that the fade-out can be seen and the fade-in
            // starts from a visible view.
            outerView.setVisibility(VISIBLE);
            outerView.startAnimation(anim);
            if (pickerType == 16)
                findViewById(R.id.tint_tone_picker).setVisibility(outerShown? VISIBLE: GONE);
        }
        findViewById(R.id.hue_selector1).setVisibility(outerShown ? VISIBLE : GONE);
        findViewById(R.id.ls_selector1).setVisibility(outerShown ? VISIBLE : GONE);
        // redraw paints the outer rings only while outerShown is true, so they must be repainted
        // on show.
        if (outerShown)
            redraw(false, false);
    }

    /**
     * When a fade-out ends, the listener removes the outer view from layout and hides the
     * tint-tone picker.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            outerView.setVisibility(GONE);
            hideTintTone();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * The result tells Android whether this gesture is consumed. Releases commit the colour or
     * metallic value, and short or long taps on the swatch toggle the rings or open the options.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // While input is disabled, touches are still consumed so that nothing below the pod
        // receives them.
        if (!inputEnabled)
            return true;
        if (mainView == null)
            return true;
        int x, y;
        // Coordinates are flipped to count from the bottom-right corner, where all rings are
        // centred; x grows leftward and y upward.
        x = (int) (outerSize - ev.getX());
        y = (int) (outerSize - ev.getY());
        // With the outer rings hidden only the swatch is present, so the corner is measured from
        // the swatch's size, or from the touched view's width for type 16.
        if (!outerShown) {
            if (pickerType==16) {
                x = (int) (v.getWidth() - ev.getX());
                y = (int) (v.getWidth() - ev.getY());
            }
            else {
                x = (int) (innerSize - ev.getX());
                y = (int) (innerSize - ev.getY());
            }
        }
        // The ring is chosen only on ACTION_DOWN; later events in the gesture keep the mode chosen
        // here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Point displaySize = new Point();
            AppGlobals.display.getSize(displaySize);
            // A negative value means the touch lies right of or below the measured square, so the
            // gesture is refused.
            if (x < 0 || y < 0) {
                touchMode = IDLE;
                return false;
            }
            // Clearing the last point makes the first drag event always update, even if it repeats
            // the previous gesture's final point.
            lastX = -1;
            lastY = -1;
            // Radial distance from the corner; for example x 30 and y 40 give 50. The tests below
            // run in order, so each ring is the band between the previous radius and its own.
            int dist = (int) Math.sqrt(x * x + y * y);
            if (dist < innerSize) {
                touchMode = INNER_DRAG;
                // Press time is kept so that later events can tell a short tap from a long press.
                pressTime = (new Date()).getTime();
            }
            else if (dist < metallicBitmap.getWidth()) {
                touchMode = METALLIC_DRAG;
                AppGlobals.logDebug("METALLIC_DRAG");
            }
            else {
                // Type 16 has no quadrant or arc to drag, so touches beyond the metallic band are
                // not consumed.
                if (pickerType==16)
                    return false;
                if (dist < mainOverlay.getWidth()) {
                    touchMode = COLOUR_DRAG;
                    AppGlobals.logTrace("COLOUR_DRAG");
                }
                else if (dist < outerSize) {
                    touchMode = HUE_DRAG;
                    AppGlobals.logTrace("HUE_DRAG");
                }
                else {
                    touchMode = IDLE;
                    AppGlobals.logTrace("IDLE");
                    // Touches outside the pod fall through to FrameLayout's own handling.
                    return super.onTouchEvent(ev);
                }
            }
        }

        // The colour is computed before this event's update, so the preview and the release commit
        // use the colour as it stood after the previous event.
        int colour = AppGlobals.hslArrayToColor(colourHSL);
        if (outerShown) {
            switch (touchMode) {
                case COLOUR_DRAG:
                    if (!traceMode) {
                        int shadowCompensation = 0;
                        // The quadrant sits at an offset of outerSize minus its width inside the
                        // outer bitmap, so the touch is shifted into the quadrant's own
                        // coordinates.
                        shadowCompensation = outerSize - mainOverlay.getWidth();
                        updateColourFromPoint((int) ev.getX() - shadowCompensation, (int) ev.getY() - shadowCompensation );
                        // The preview is placed at raw screen coordinates, and the stylus flag is
                        // passed on so mainView can adjust it.
                        mainView.setColourPreview((int) ev.getRawX(), (int) ev.getRawY(), colour, ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS);
                    }
                    break;
                case HUE_DRAG:
                    if (!traceMode) {
                        updateOuterArc((int) ev.getX(), (int) ev.getY());
                        mainView.setColourPreview((int) ev.getRawX(), (int) ev.getRawY(), colour, ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS);
                    }
                    break;
                case METALLIC_DRAG:
                    // atan2 gives an angle of 0 to pi/2 across the quarter band, and dividing by
                    // pi/2 maps it to 0 to 1. For example x equal to y gives pi/4, which is 0.5 or
                    // 50 percent; the clamp holds stray angles at the ends.
                    float angle = 0.0f;
                    double radians = java.lang.Math.atan2(y, x);
                    angle = (float) (radians / Math.PI * 2.0);
                    angle = Math.max(0.0f, Math.min(1.0f, angle));
                    metallicPercent = (int) (angle * 100);
                    // recreateOuter true keeps the current outer bitmap and repaints only the
                    // metallic band over it, so the whole outer image is not rebuilt on every
                    // move.
                    redraw(false, true);
                    break;
                default:
                    break;
            }

        }
        // A long press is detected on whichever event first arrives 250 ms or more after the press
        // while still inside the swatch. Setting IDLE afterwards stops the release from also
        // toggling the rings.
        if (touchMode == INNER_DRAG && (new Date()).getTime() - pressTime >= 250 && Math.sqrt(x*x+y*y)<innerSize) {
            showOptionsDialog();
            touchMode = IDLE;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mainView.hideColourPreview();
            // In trace mode, releasing a quadrant or arc drag between the metallic band and the
            // outer arc's edge leaves trace mode, instead of setting a colour.
            if (traceMode &&
                    (touchMode == COLOUR_DRAG || touchMode == HUE_DRAG) && Math.sqrt(x*x+  y*y)>metallicBkg.getWidth() && Math.sqrt(x*x+  y*y)<outerLsh.getWidth()) {
                setTraceMode(false, true);
            }
            else if (!traceMode && (touchMode == COLOUR_DRAG || touchMode == HUE_DRAG)) {
                // The colour is committed only on release; the light field of mainView then takes
                // the HSV value component of the committed colour.
                mainView.mActivityCallback.setColourRgb(Color.red(colour), Color.green(colour), Color.blue(colour));
                float[] hsv = {mainView.hue, mainView.saturation, mainView.light};
                Color.colorToHSV(colour, hsv);
                mainView.light = hsv[2];
            }
            else if (touchMode == INNER_DRAG) {
                // A release under 250 ms inside the swatch counts as a tap and toggles the outer
                // rings; any open pop-up except the samples one is closed.
                if (Math.sqrt(x*x+  y*y)<innerSize && (new Date()).getTime() - pressTime<250) {
                    toggleOuter(false);
                    if (mainView.currentlyOpenPopUpId!=R.id.ic_samples)
                        mainView.closePopUp(false, false);
                }
            }
            else if (touchMode == METALLIC_DRAG) {
                // The metallic amount is sent to the engine only on release, as a 0 to 1 float.
                imageEngine.setFloatValue(3001000325L, metallicPercent/100.0f);
            }
            // Every gesture ends in IDLE, so the next ACTION_DOWN must choose a ring again.
            touchMode = IDLE;
        }
        // With the rings shown every event is consumed, and a release repaints them to reflect the
        // committed state.
        if (outerShown) {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                redraw(false, false);
            }
            return true;
        }
        else if (touchMode==INNER_DRAG) {
            return true;
        }
        return super.onTouchEvent(ev);
    }



    /**
     * Rebuilds innerBitmap and outerBitmap from scratch and hands them to their image views.
     * updatePosition also moves the selector markers, and recreateOuter skips erasing and
     * rebuilding the arc and quadrant so that only the metallic band is repainted.
     */
    private void redraw(boolean updatePosition, boolean recreateOuter) {
        if (pickerType!=16)
            hideTintTone();
        innerBitmap.eraseColor(0);
        outerCanvas.drawARGB(0, 0, 0, 0);
        innerCanvas.drawARGB(0, 0, 0, 0);
        if (!recreateOuter)
            outerBitmap.eraseColor(0);
        int shadowCompensation;
        // The tint-tone picker is visible only for type 16 with the rings shown; in every other
        // case it is hidden.
        if (outerShown && pickerType==16)
            showTintTone(false);
        else
            hideTintTone();
        // From here on, shadowCompensation holds the main quadrant's width, used as both size and
        // offset.
        shadowCompensation = mainOverlay.getWidth();
        if (outerShown) {
            // The arc and quadrant are rebuilt only for types other than 16, and only when the
            // outer bitmap was just erased.
            if (pickerType != 16 && !recreateOuter) {
                if (pickerType != 16)
                    outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_pod_bkg), 0, 0, null);

                Paint outerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                outerArcPaint.setStyle(Paint.Style.FILL);
                outerArcPaint.setFlags(Paint.DITHER_FLAG);
                // Types 13, 14 and 15 draw the arc as a black-to-blue, black-to-green and
                // black-to-red gradient; 10 and 11 build it from the current hue, and 12 uses the
                // prepared ring image.
                switch (pickerType) {
                    case 14:
                        Bitmap outerColourPixels14 = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas outerArcCanvas14 = new Canvas(outerColourPixels14);
                        int[] colours10 = new int[2];
                        colours10[0] = 0xff000000;
                        colours10[1] = 0xff00ff00;
                        // Centred on the bitmap's bottom-right corner, the gradient runs from
                        // black at 180 degrees (left) to the full channel at 270 degrees (up).
                        // That matches the arc position, which is 0 at the left edge and 1 at the
                        // top.
                        outerArcPaint.setShader(new SweepGradient(outerLsh.getWidth(), outerLsh.getWidth(), colours10, new float[]{0.5f, 0.75f}));
                        // The pie's bounds reach far past the bitmap so that its half-circle
                        // covers the whole quarter; the outer alpha mask then trims it to the arc
                        // shape.
                        outerArcCanvas14.drawArc(new RectF(-MainActivity.uiScale * 40.0f, -MainActivity.uiScale * 40.0f, outerLsh.getWidth() * 2.5f, outerLsh.getWidth() * 2.5f), 90.0f, 180.0f, true, outerArcPaint);
                        outerArcCanvas14.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask), 0, 0, maskPaint);
                        outerCanvas.drawBitmap(outerColourPixels14, 0, 0, null);
                        // The overlay goes on after masking, so its shading is not clipped by the
                        // mask.
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
                        break;
                    case 15:
                        Bitmap outerColourPixels15 = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas outerArcCanvas15 = new Canvas(outerColourPixels15);
                        int[] colours15 = new int[2];
                        colours15[0] = 0xff000000;
                        colours15[1] = 0xffff0000;
                        outerArcPaint.setShader(new SweepGradient(outerLsh.getWidth(), outerLsh.getWidth(), colours15, new float[]{0.5f, 0.75f}));
                        outerArcCanvas15.drawArc(new RectF(-MainActivity.uiScale * 40.0f, -MainActivity.uiScale * 40.0f, outerLsh.getWidth() * 2.5f, outerLsh.getWidth() * 2.5f), 90.0f, 180.0f, true, outerArcPaint);
                        outerArcCanvas15.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask), 0, 0, maskPaint);
                        outerCanvas.drawBitmap(outerColourPixels15, 0, 0, null);
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
                        break;
                    case 13:
                        Bitmap outerColourPixels13 = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas outerArcCanvas13 = new Canvas(outerColourPixels13);
                        int[] colours11 = new int[2];
                        colours11[0] = 0xff000000;
                        colours11[1] = 0xff0000ff;
                        outerArcPaint.setShader(new SweepGradient(outerLsh.getWidth(), outerLsh.getWidth(), colours11, new float[]{0.5f, 0.75f}));
                        outerArcCanvas13.drawArc(new RectF(-MainActivity.uiScale * 40.0f, -MainActivity.uiScale * 40.0f, outerLsh.getWidth() * 2.5f, outerLsh.getWidth() * 2.5f), 90.0f, 180.0f, true, outerArcPaint);
                        outerArcCanvas13.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask), 0, 0, maskPaint);
                        outerCanvas.drawBitmap(outerColourPixels13, 0, 0, null);
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
                        break;
                    // Type 12 uses the prepared outer image unchanged; its arc sets hue.
                    case 12:
                        outerCanvas.drawBitmap(outerLsh, 0, 0, null);
                        break;
                    // Type 10's arc runs from zero saturation to full saturation at the current
                    // hue and lightness, because the arc sets saturation in this type.
                    case 10:
                        Bitmap outerColourPixels10 = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas outerArcCanvas10 = new Canvas(outerColourPixels10);
                        int[] colours12 = new int[2];
                        colours12[0] = AppGlobals.hslToColor(colourHSL[0], 0, colourHSL[2]);
                        colours12[1] = AppGlobals.hslToColor(colourHSL[0] / 360.0f, 1, colourHSL[2]);
                        outerArcPaint.setShader(new SweepGradient(outerLsh.getWidth(), outerLsh.getWidth(), colours12, new float[]{0.5f, 0.75f}));
                        outerArcCanvas10.drawArc(new RectF(-MainActivity.uiScale * 40.0f, -MainActivity.uiScale * 40.0f, outerLsh.getWidth() * 2.5f, outerLsh.getWidth() * 2.5f), 90.0f, 180.0f, true, outerArcPaint);
                        outerArcCanvas10.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask), 0, 0, maskPaint);
                        outerCanvas.drawBitmap(outerColourPixels10, 0, 0, null);
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
                        break;
                    // Type 11's arc is a flat fill of the current hue at full saturation and
                    // lightness 0.5, with its own overlay; here the arc sets lightness.
                    case 11:
                        Bitmap outerColourPixels11 = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas outerArcCanvas11 = new Canvas(outerColourPixels11);
                        float [] hsl = new float[3];
                        hsl[0] = colourHSL[0];
                        hsl[1] = 1.0f;
                        hsl[2] = 0.5f;
                        outerColourPixels11.eraseColor(AppGlobals.hslArrayToColor(hsl));
                        outerArcCanvas11.drawBitmap(outerColourPixels11, 0, 0, null);
                        outerArcCanvas11.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask), 0, 0, maskPaint);
                        outerCanvas.drawBitmap(outerColourPixels11, 0, 0, null);
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_hsl_overlay), 0, 0, null);
                        break;
                }
                // The main quadrant is placed so that its bottom-right corner lines up with the
                // outer bitmap's corner, which is why each type is offset by the outer width minus
                // the quadrant width.
                switch (pickerType) {
                    case 15:
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_bgr), outerLsh.getWidth() - shadowCompensation, outerLsh.getWidth() - shadowCompensation, null);
                        break;
                    case 14:
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_rbg), outerLsh.getWidth() - shadowCompensation, outerLsh.getWidth() - shadowCompensation, null);
                        break;
                    case 13:
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_rgb), outerLsh.getWidth() - shadowCompensation, outerLsh.getWidth() - shadowCompensation, null);
                        break;
                    case 10:
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_hls), outerLsh.getWidth() - shadowCompensation, outerLsh.getWidth() - shadowCompensation, null);
                        break;
                    case 11:
                        outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_main_hsl), outerLsh.getWidth() - shadowCompensation, outerLsh.getWidth() - shadowCompensation, null);
                        break;
                    // For type 12 the quadrant is the pure current hue, cut by mainAlphaMask, with
                    // mainOverlay drawn on top; the quadrant sets saturation and lightness here.
                    case 12:
                        Bitmap mainColourPixels = Bitmap.createBitmap(shadowCompensation, shadowCompensation, Bitmap.Config.ARGB_8888);
                        Bitmap checkerPattern = Bitmap.createBitmap(shadowCompensation, shadowCompensation, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(mainColourPixels);
                        mainColourPixels.eraseColor(Color.TRANSPARENT);
                        checkerPattern.eraseColor(Color.TRANSPARENT);
                        float[] hsl = new float[3];
                        hsl[0] = colourHSL[0];
                        hsl[1] = 1.0f;
                        hsl[2] = 0.5f;
                        checkerPattern.eraseColor(AppGlobals.hslArrayToColor(hsl));
                        c.drawBitmap(checkerPattern, 0.0f, 0.0f, null);
                        c.drawBitmap(mainAlphaMask, 0.0f, 0.0f, maskPaint);
                        c.drawBitmap(mainOverlay, 0.0f, 0.0f, null);
                        outerCanvas.drawBitmap(mainColourPixels, outerSize - shadowCompensation, outerSize - shadowCompensation, null);
                        break;
                    default:
                        break;
                }
            }
            // The metallic band is rebuilt on every redraw while shown, including metallic drags,
            // where the rest of the outer bitmap is kept.
            metallicBitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(metallicBitmap);
            canvas.drawBitmap(metallicBkg, 0, 0, null);
            // The sweep is metallicPercent times 0.9 degrees, so 100 percent fills the quarter
            // from the left edge to the top; 30 percent gives 27 degrees.
            canvas.drawArc(metallicRect, -180.0f, (float) metallicPercent * 3.6f / 4.0f, true, metallicPaint);
            // The label follows the quarter-circle path set up in init, offset from it by 1.4
            // times the medium text size.
            canvas.drawTextOnPath(getResources().getString(R.string.metallic) + " " + metallicPercent + "%", metallicPath, 0.0f, getResources().getDimension(R.dimen.medium_textsize) * 1.4f, textPaint);
            canvas.drawBitmap(metallicAlphaMask, 0, 0, maskPaint);
            // The band is drawn flush with the outer bitmap's bottom-right corner.
            outerCanvas.drawBitmap(metallicBitmap, outerSize - metallicBitmap.getWidth(), outerSize - metallicBitmap.getWidth(), null);
        }
        // The swatch is the current colour filled edge to edge, cut to the round mask, with the
        // pod overlay drawn on top; this runs whether or not the outer rings are shown.
        Bitmap checkerPattern = Bitmap.createBitmap(innerSize, innerSize, Bitmap.Config.ARGB_8888);
        Bitmap innerColourPixels = Bitmap.createBitmap(innerSize, innerSize, Bitmap.Config.ARGB_8888);
        innerColourPixels.eraseColor(AppGlobals.hslArrayToColor(colourHSL));
        checkerPattern.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(checkerPattern);
        c.drawBitmap(innerColourPixels, 0, 0, null);
        c.drawBitmap(innerAlphaMask, 0, 0, maskPaint);
        c.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_overlay), 0, 0, null);
        innerCanvas.drawBitmap(checkerPattern, 0, 0, null);

        // In trace mode the selectors are hidden and a nearly opaque white veil with an icon
        // covers the swatch. When the rings are shown, veils also cover the quadrant, with two
        // lines of text, and the arc.
        if (traceMode) {
            findViewById(R.id.hue_selector1).setVisibility(GONE);
            findViewById(R.id.ls_selector1).setVisibility(GONE);
            Bitmap transparentBitmap = Bitmap.createBitmap(innerSize, innerSize, Bitmap.Config.ARGB_8888);
            Bitmap checkerPattern2 = Bitmap.createBitmap(innerSize, innerSize, Bitmap.Config.ARGB_8888);
            transparentBitmap.eraseColor(Color.TRANSPARENT);
            checkerPattern2.eraseColor(0xe4ffffff);
            c = new Canvas(transparentBitmap);
            c.drawBitmap(checkerPattern2, 0, 0, null);
            c.drawBitmap(innerAlphaMask, 0, 0, maskPaint);
            // The icon's top-left corner is placed a third of its size up and left of the swatch
            // centre.
            c.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_trace_transparent), innerSize/2 - BitmapFactory.decodeResource(getResources(), R.drawable.ic_trace_transparent).getWidth()/3, innerSize/2 - BitmapFactory.decodeResource(getResources(), R.drawable.ic_trace_transparent).getHeight()/3, null);
            innerCanvas.drawBitmap(transparentBitmap, 0, 0, null);
            if (outerShown && (pickerType != 16)) {
                Path metallicPath2 = new Path();
                // This path traces the quadrant's outer quarter circle around the corner, so the
                // notice text curves along it.
                RectF metallicRect2 = new RectF(0, 0, shadowCompensation * 2, shadowCompensation * 2);
                metallicPath2.addArc(metallicRect2, -180.0f, 90);
                transparentBitmap = Bitmap.createBitmap(shadowCompensation, shadowCompensation, Bitmap.Config.ARGB_8888);
                checkerPattern2 = Bitmap.createBitmap(shadowCompensation, shadowCompensation, Bitmap.Config.ARGB_8888);
                c = new Canvas(transparentBitmap);
                transparentBitmap.eraseColor(Color.TRANSPARENT);
                checkerPattern2.eraseColor(0xe4ffffff);
                c.drawBitmap(checkerPattern2, 0.0f, 0.0f, null);
                c.drawBitmap(mainAlphaMask, 0.0f, 0.0f, maskPaint);
                c.drawTextOnPath(getResources().getString(R.string.using_trace_color), metallicPath2, 0.0f, MainActivity.uiScale * 50.0f, textPaint);
                // Letter spacing is widened for the second line and then restored, because
                // textPaint is shared with the metallic label.
                float prevLetterSpacing = 0.0f;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    prevLetterSpacing = textPaint.getLetterSpacing();
                    textPaint.setLetterSpacing(prevLetterSpacing * 1.5f);
                }
                c.drawTextOnPath(getResources().getString(R.string.using_trace_colour2), metallicPath2, 0.0f, MainActivity.uiScale * 50.0f + getResources().getDimension(R.dimen.medium_textsize), textPaint);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    textPaint.setLetterSpacing(prevLetterSpacing);
                }
                outerCanvas.drawBitmap(transparentBitmap, outerSize - shadowCompensation, outerSize - shadowCompensation, null);

                transparentBitmap = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                checkerPattern2 = Bitmap.createBitmap(outerLsh.getWidth(), outerLsh.getWidth(), Bitmap.Config.ARGB_8888);
                transparentBitmap.eraseColor(Color.TRANSPARENT);
                checkerPattern2.eraseColor(0xe4ffffff);
                c = new Canvas(transparentBitmap);
                c.drawBitmap(checkerPattern2, 0, 0, null);
                c.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask), 0, 0, maskPaint);
                c.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_overlay), 0, 0, null);
                outerCanvas.drawBitmap(transparentBitmap, 0, 0, null);
            }
        }
        else {
            // Outside trace mode the markers come back only when the arc and quadrant are drawn.
            if (outerShown && (pickerType != 16)) {
                findViewById(R.id.hue_selector1).setVisibility(VISIBLE);
                findViewById(R.id.ls_selector1).setVisibility(VISIBLE);
            }
        }
        if (pickerType==16) {
            findViewById(R.id.hue_selector1).setVisibility(GONE);
            findViewById(R.id.ls_selector1).setVisibility(GONE);
        }
        // The bitmaps are handed over again after each redraw so the image views show the new
        // content.
        innerView.setImageBitmap(innerBitmap);
        outerView.setImageBitmap(outerBitmap);
        // Markers are moved only outside trace mode, because trace mode hides them.
        if (updatePosition)
            if (!traceMode)
                positionHueSelector();
    }

    /**
     * Places both markers from colourHSL alone, using the inverse of the drag mappings, so they
     * stay correct after colour changes made elsewhere. Type 16 has no markers to place.
     */
    private void positionHueSelector() {
        if (pickerType==16)
            return;
        float angle = 0.0f;
        // Each angle is a quarter turn scaled by the complement of the arc value: for type 12, hue
        // 90 gives (360-90)/360 times pi/2. That complement, used with sine below, equals the
        // cosine that setOuterArcSelectionCircle uses on the direct value.
        switch (pickerType) {
            case 14:
                angle = (float) ((256.0f - Color.green(AppGlobals.hslArrayToColor(colourHSL))) / 4.0f / 255.0f * 2.0f * Math.PI);
                break;
            case 15:
                angle = (float) ((256.0f - Color.red(AppGlobals.hslArrayToColor(colourHSL))) / 4.0f / 255.0f * 2.0f * Math.PI);
                break;
            case 13:
                angle = (float) ((256.0f - Color.blue(AppGlobals.hslArrayToColor(colourHSL))) / 4.0f / 255.0f * 2.0f * Math.PI);
                break;
            case 10:
                angle = (float) ((1.0f - colourHSL[1]) * Math.PI / 2.0);
                break;
            case 11:
                angle = (float) ((1.0f - colourHSL[2]) * Math.PI / 2.0);
                break;
            case 12:
                angle = (float) ((360.0f - colourHSL[0]) / 4.0f / 360.0f * 2.0f * Math.PI);
                break;
        }
        // The arc marker runs on a fixed 230-unit radius, scaled by uiScale.
        float r0 = 230.0f;
        float r = outerSize;
        float r1 = r - (float) Math.sin(angle) * r0 * MainActivity.uiScale;
        float r2 = r - (float) Math.cos(angle) * r0* MainActivity.uiScale;
        findViewById(R.id.hue_selector1).setX(r1 - selectorOffset);
        findViewById(R.id.hue_selector1).setY(r2 - selectorOffset);
        float px = 0.0f, py = 0.0f;
        // Quadrant radii run from centralBorder out to the quadrant width minus 1, so a 0 to 1
        // value maps linearly onto that band.
        float minS = centralBorder;
        float arcSize = mainOverlay.getWidth() - centralBorder - 1;
        switch (pickerType) {
            case 15:
                px = Color.blue(AppGlobals.hslArrayToColor(colourHSL)) / 256.0f;
                py = Color.green(AppGlobals.hslArrayToColor(colourHSL)) / 256.0f;
                setMainSelector(px, py * arcSize + minS);
                break;
            case 14:
                px = Color.red(AppGlobals.hslArrayToColor(colourHSL)) / 256.0f;
                py = Color.blue(AppGlobals.hslArrayToColor(colourHSL)) / 256.0f;
                setMainSelector(px, py * arcSize + minS);
                break;
            case 13:
                px = Color.red(AppGlobals.hslArrayToColor(colourHSL)) / 256.0f;
                py = Color.green(AppGlobals.hslArrayToColor(colourHSL)) / 256.0f;
                setMainSelector(px, py * arcSize + minS);
                break;
            case 10:
                px = colourHSL[0] / 360;
                py = colourHSL[2];
                setMainSelector(px, py * arcSize + minS);
                break;
            case 11:
                px = colourHSL[0]/360.0f;
                py = colourHSL[1];
                setMainSelector(px, py * arcSize + minS);
                break;
            case 12:
                // Type 12 maps lightness to the angle and saturation to the radius, matching
                // updateColourFromPoint.
                px = colourHSL[2];
                py = colourHSL[1];
                setMainSelector(px, py * arcSize + minS);
                break;
        }
    }

    /**
     * px (0 to 1) becomes an angle from the left edge (0) to the top (pi/2), and py is the radius
     * in pixels from the corner.
     */
    private void setMainSelector(float px, float py) {
        float angle = (float) (px * (Math.PI / 2));
        findViewById(R.id.ls_selector1).setX(outerSize - (float) Math.cos(angle) * py - selectorOffset);
        findViewById(R.id.ls_selector1).setY(outerSize - (float) Math.sin(angle) * py - selectorOffset);
    }

    /**
     * Turns a point in quadrant coordinates into the angle (px1) and radial fraction (px) of the
     * quadrant band, writes them into the components the picker type assigns, and then moves the
     * marker.
     */
    private void updateColourFromPoint(int x, int y) {
        // A repeat of the last handled point is skipped, so identical move events cause no extra
        // work.
        if (lastX == x && lastY == y)
            return;
        float arcSize = mainOverlay.getWidth() - centralBorder - 1;
        // Flips to distances from the quadrant's corner; for example, in a 300 pixel quadrant the
        // point (149, 149) becomes (150, 150).
        float transformedX = mainOverlay.getWidth() - x - 1;
        float transformedY = mainOverlay.getHeight() - y - 1;
        // angle across the quarter circle, 0..1
        float px1 = (float) Math.max(0.000010f, Math.min(0.999999f, Math.atan2(transformedY, transformedX) / Math.PI * 2.0));
        // distance from the central border, 0..1
        float px = (float) Math.sqrt(transformedX * transformedX + transformedY * transformedY);
        // With a 300 pixel quadrant and a border of 96, the band is 203 wide; the point (150, 150)
        // lies 212.1 from the corner, so px is (212.1-96)/203, about 0.57, while px1 is 0.5.
        px = Math.max(0.000010f, Math.min(0.99f, (px - centralBorder) / arcSize));
        switch (pickerType) {
            case 10:
                colourHSL[0] = 360.0f * px1;
                colourHSL[2] = px;
                break;
            case 11:
                colourHSL[0] = 360.0f * px1;
                colourHSL[1] = px;
                break;
            case 12:
                colourHSL[1] = px;
                colourHSL[2] = px1;
                break;
            case 13:
                // For types 13 to 15, angle and radius set two RGB channels (times 256, so 0.99
                // gives 253) while the third is kept from the current colour; the whole HSL array
                // is then rebuilt from that colour.
                colourHSL = AppGlobals.colorToHsl(Color.rgb((int)(px1*256), (int)(px*256), Color.blue(AppGlobals.hslArrayToColor(colourHSL))));
                break;
            case 14:
                colourHSL = AppGlobals.colorToHsl(Color.rgb((int)(px1*256), Color.green(AppGlobals.hslArrayToColor(colourHSL)), (int)(px*256) ));
                break;
            case 15:
                colourHSL = AppGlobals.colorToHsl(Color.rgb(Color.red(AppGlobals.hslArrayToColor(colourHSL)), (int)(px*256), (int)(px1*256) ));
                break;

        }
        // The marker is moved with the clamped values, so it stays on the band even when the
        // finger leaves it.
        setMainSelector(px1, px * arcSize + centralBorder);
        lastX = x;
        lastY = y;
    }

    /**
     * Turns a point on the outer arc into a 0 to 1 position from the left edge to the top, writes
     * it to the component that the picker type gives to the arc, and moves the arc marker.
     */
    private void updateOuterArc(int x, int y) {
        if (lastX == x && lastY == y)
            return;
        int transformedX = outerSize - x - 1;
        int transformedY = outerSize - y - 1;
        // The corner is outerSize minus 1 in view coordinates; dividing atan2 by pi/2 maps the
        // quarter turn to 0 to 1, and the clamp keeps it just inside that range.
        float px = (float) (java.lang.Math.atan2(transformedY, transformedX) / Math.PI * 2.0);
        px = Math.max(0.000010f, Math.min(0.999999f, px));
        float px1 = px;
        switch (pickerType) {
            case 10:
                colourHSL[1] = px;
                break;
            case 11:
                colourHSL[2] = px;
                break;
            case 12:
                // Type 12 sets hue, so 0.25 gives 90 degrees.
                colourHSL[0] = 360 * px1;
                break;
            case 13:
                int color1 = AppGlobals.hslArrayToColor(colourHSL);
                colourHSL = AppGlobals.colorToHsl(Color.rgb(Color.red(color1), Color.green(color1), (int)(px*256)));
                break;
            case 14:
                color1 = AppGlobals.hslArrayToColor(colourHSL);
                colourHSL = AppGlobals.colorToHsl(Color.rgb(Color.red(color1), (int) (px*256), Color.blue(color1)));
                break;
            case 15:
                color1 = AppGlobals.hslArrayToColor(colourHSL);
                colourHSL = AppGlobals.colorToHsl(Color.rgb((int)(px*256), Color.green(color1), Color.blue(color1)));
                break;
        }
        setOuterArcSelectionCircle(px);
        lastX = x;
        lastY = y;
    }

    /**
     * The marker follows a circle halfway between the quadrant's edge and the pod's edge;
     * outerSize 400 and a quadrant of 300 give a radius of 350.
     */
    private void setOuterArcSelectionCircle(float px) {
        float radius = outerSize - (outerSize - mainOverlay.getWidth()) / 2;
        float angle = (float) (px * (Math.PI / 2));
        findViewById(R.id.hue_selector1).setX(outerSize - (float)Math.cos(angle)*radius-7*MainActivity.uiScale);
        findViewById(R.id.hue_selector1).setY(outerSize - (float)Math.sin(angle)*radius-7*MainActivity.uiScale);
    }

    /**
     * Sizes every bitmap from its drawable resources, prepares the paints and masks, draws the
     * first state, and wires the tint-tone picker. It must run once, before any touch or redraw.
     */
    private void init() {
        // outerSize comes from the outer alpha mask width and innerSize from the swatch overlay
        // width; every other bitmap is placed relative to these.
        outerSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask).getWidth();
        innerSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_overlay).getWidth();
        outerBitmap = Bitmap.createBitmap(outerSize, outerSize, Bitmap.Config.ARGB_8888);
        innerBitmap = Bitmap.createBitmap(innerSize, innerSize, Bitmap.Config.ARGB_8888);
        innerCanvas = new Canvas(innerBitmap);
        outerCanvas = new Canvas(outerBitmap);
        // Touches reach onTouch only through this base view, and only if the layout contains it.
        if (findViewById(R.id.colour_pod_image_view_base) != null)
            findViewById(R.id.colour_pod_image_view_base).setOnTouchListener(this);
        innerAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_alpha_mask);
        mainAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_main_alpha_mask);
        metallicAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_metallic_alpha_mask);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0xff000000);
        // DST_IN keeps the pixels already drawn only where the mask is opaque, which is how every
        // layer is cut to its ring shape.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        metallicBkg = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_metallic_bkg);
        metallicPath = new Path();
        // The rectangle is twice the band's size, so the quarter arc added from -180 degrees
        // curves around the band's bottom-right corner; it is the path the metallic label follows.
        metallicRect = new RectF(0, 0, metallicBkg.getWidth() * 2, metallicBkg.getHeight() * 2);
        metallicPath.addArc(metallicRect, -180.0f, 90);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(getResources().getColor(R.color.text_dark));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Below Android O the text is widened with setTextScaleX instead of letter spacing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            textPaint.setTextScaleX(1.2f);
        }
        else {
            textPaint.setLetterSpacing(0.15f);
        }
        // Square, using the background's width for both sides, to match the square layout that
        // onTouch's radius tests assume.
        metallicBitmap = Bitmap.createBitmap(metallicBkg.getWidth(), metallicBkg.getWidth(), Bitmap.Config.ARGB_8888);
        metallicPaint = new Paint();
        metallicPaint.setAntiAlias(true);
        // Translucent black, so the filled sweep darkens the band's background instead of hiding
        // it.
        metallicPaint.setColor(0x44000000);
        metallicPaint.setStyle(Paint.Style.FILL);
        mainOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_main_overlay);
        outerLsh = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_lsh);
        // Small screens start with the outer rings hidden; otherwise the first full draw also
        // places the markers.
        if (MainActivity.smallScreen)
            toggleOuter(true);
        else
            redraw(true, false);
        // onColourPreview only repaints the pod. onColourChanged also sends the RGB colour to the
        // activity callback, and onColourDone leaves trace mode. The array passed in becomes
        // colourHSL itself.
        if (findViewById(R.id.tint_tone_picker) != null) {
            ((TintToneColourPicker) findViewById(R.id.tint_tone_picker)).setColour(AppGlobals.hslArrayToColor(colourHSL));
            ((TintToneColourPicker) findViewById(R.id.tint_tone_picker)).setOnColourChangedListener(new ColourChangedListener() {
                @Override
                public void onColourPreview(float[] newColour) {
                    colourHSL = newColour;
                    redraw(false, false);
                }

                @Override
                public void onColourChanged(float[] newColour) {
                    colourHSL = newColour;
                    redraw(false, false);
                    int colour = AppGlobals.hslArrayToColor(newColour);
                    mainView.mActivityCallback.setColourRgb(Color.red(colour), Color.green(colour), Color.blue(colour));

                }

                @Override
                public void onColourDone() {
                    setTraceMode(false, true);
                }
            });
        }
    }

    /**
     * forceColour first pushes the pod's colour into the tint-tone picker, which is needed when
     * switching into type 16.
     */
    void showTintTone(boolean forceColour) {
        if (findViewById(R.id.tint_tone_picker) !=null) {
            if (forceColour)
                ((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(colourHSL);
            findViewById(R.id.tint_tone_picker).setVisibility(VISIBLE);
        }
    }

    void hideTintTone() {
        if (findViewById(R.id.tint_tone_picker)!=null)
            findViewById(R.id.tint_tone_picker).setVisibility(GONE);
    }

    /**
     * Leaving trace mode reloads the metallic amount and RGB colour from imageEngine, so the pod
     * shows the engine's current values. With forceArgbUpdate, a flag is also cleared on the
     * engine after the redraw.
     */
    public void setTraceMode(boolean activate, boolean forceArgbUpdate) {
        if (mainView == null)
            return;
        traceMode = activate;
        if (!activate) {
            // The engine's 0 to 1 value becomes a whole percent, truncated; 0.457 gives 45.
            setMetallicPercent((int)(imageEngine.getFloatValue(3L) * 100));
            long[] currentRgbColour = imageEngine.getLongValues(1L);
            setColourRgb((int) currentRgbColour[0], (int) currentRgbColour[1], (int) currentRgbColour[2]);
        }
        if (findViewById(R.id.tint_tone_picker) != null) {
            ((TintToneColourPicker) findViewById(R.id.tint_tone_picker)).setUsesTrace(traceMode);
        }
        redraw(false, false);
        if (forceArgbUpdate)
            imageEngine.setBool(3001000167L, false);
    }

    /**
     * Shows a list of picker types plus a precise-picker entry. Choosing an entry saves the type
     * to preferences and redraws with markers placed.
     */
    private void showOptionsDialog() {
        int [] stringsToUse = {R.array.colour_options_array};
        int [] layoutsToUse = {android.R.layout.simple_list_item_1};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.colour_options);
        ListView listView = new ListView(context);
        List<Integer> iStates = new ArrayList<>();
        // pickerType minus 10 is the list position of the current type; it is handed to the
        // adapter.
        iStates.add(pickerType - 10);
        listView.setPadding((int)(getResources().getDimension(R.dimen.normal_padding) * 1.5), 0, (int)(getResources().getDimension(R.dimen.normal_padding) * 1.5), 0);
        listView.setAdapter(new TraceDialogAdapter(context, layoutsToUse[0], getResources().getStringArray(stringsToUse[0]), null, iStates, null));
        builder.setView(listView);
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                hideTintTone();
                // Positions 0 to 6 map to types 10 to 16. Position 7 opens the precise picker and
                // keeps the current type, which is still saved and redrawn below.
                switch (position) {
                    case 0:
                        pickerType = 10;
                        break;
                    case 1:
                        pickerType = 11;
                        break;
                    case 2:
                        pickerType = 12;
                        break;
                    case 3:
                        pickerType = 13;
                        break;
                    case 4:
                        pickerType = 14;
                        break;
                    case 5:
                        pickerType = 15;
                        break;
                    case 6:
                        pickerType = 16;
                        showTintTone(true);
                        break;
                    case 7:
                        openPrecise();
                        break;
                }
                // commit writes the preference straight away, so the choice is already stored when
                // the next ColourPod constructor reads it.
                SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                editor.putInt("COLOUR_PICKER_TYPE", pickerType);
                editor.commit();
                redraw(true, false);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is not shown if the hosting activity is finishing.
        if (context != null && context instanceof MainActivity) {
            if (((MainActivity) context).isFinishing()) {
                return;
            }
        }
        dialog.show();
    }

    /**
     * Seeds the precise picker with the current colour and shows its layout; if the layout is
     * absent, nothing happens.
     */
    void openPrecise() {
        if (mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout) != null) {
            PreciseColourPicker picker = mainView.fullLayout.findViewById(R.id.precise_color_picker);
            if (picker != null) {
                picker.setColour(AppGlobals.hslArrayToColor(colourHSL));
            }
            mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout).setVisibility(VISIBLE);
        }
    }

    /**
     * Takes the precise picker's HSL as the new colour, repaints with markers placed, and keeps
     * the tint-tone picker in step for type 16. It then sends the RGB colour to the activity and
     * hides the precise layout.
     */
    void applyPrecise() {
        if (mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout) != null) {
            PreciseColourPicker picker = mainView.fullLayout.findViewById(R.id.precise_color_picker);
            if (picker != null) {
                colourHSL = picker.getColourHSL();
            }
            redraw(true, false);
            if (pickerType==16) {
                if (findViewById(R.id.tint_tone_picker) != null) {
                    ((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(AppGlobals.hslArrayToColor(colourHSL));
                }
            }
            int colour = AppGlobals.hslArrayToColor(colourHSL);
            mainView.mActivityCallback.setColourRgb(Color.red(colour), Color.green(colour), Color.blue(colour));
            mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout).setVisibility(GONE);
        }
    }

    /**
     * The RGB is converted once to HSL, the pod's working form, and markers are repositioned.
     */
    public void setColourRgb(int r, int g, int b) {
        colourHSL = AppGlobals.colorToHsl(Color.rgb(r, g, b));
        redraw(true, false);
    }

    /**
     * The caller's array becomes colourHSL itself, so later writes by either side affect the
     * other.
     */
    public void setColourHSL(float [] hsl) {
        colourHSL = hsl;
        if (findViewById(R.id.tint_tone_picker)!=null)
            ((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(hsl);
        redraw(true, false);
    }

    /**
     * Assigned in the constructor; showOptionsDialog builds its dialog from this context.
     */
    Context context;

    public void setInputEnabled(boolean toggle) {
        inputEnabled = toggle;
    }

    /**
     * The value is stored without clamping and the pod is redrawn; nothing is sent to imageEngine
     * here.
     */
    public void setMetallicPercent(int percent) {
        metallicPercent = percent;
        redraw(false, false);

    }

    /**
     * Fades the pod out when the point (x, y) comes near the display's bottom-right corner, within
     * the pod's width (or the swatch's width when the rings are hidden) plus padding. The top
     * bar's height is added when AppGlobals.defaultEnabled is false.
     */
    public void maybeHide(float x, float y) {
        if (mainView == null)
            return;
        if (faded)
            return;
        int diffX, diffY, distance;
        // The top bar's height is measured lazily; while it reads zero, it is measured again on
        // every call.
        if (topBarHeight<=0)
            topBarHeight = mainView.fullLayout.findViewById(R.id.top_pods).getHeight();
        Point displaySize = new Point();
        displaySize = mainView.getDisplaySize();
        // Distance from the display's bottom-right corner; on a 1080 by 1920 display, the point
        // (1000, 1860) gives 100.
        diffX = (int) (displaySize.x - x);
        diffY = (int) (displaySize.y - y);
        distance = (int)(Math.sqrt(diffX*diffX+diffY*diffY));
        if (padding<=0)
            padding = (int)getResources().getDimension(R.dimen.normal_padding);
        // && binds tighter than ||, so this reads as two separate cases, one for shown rings and
        // one for hidden rings, each with its own threshold.
        if (outerShown && distance<getWidth()+padding + (AppGlobals.defaultEnabled ? 0 : topBarHeight) || !outerShown && distance < innerView.getWidth()+padding + (AppGlobals.defaultEnabled ? 0 : topBarHeight)) {
            faded = true;
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setFillAfter(true);
            anim.setDuration(ANIMATION_LENGTH);
            // The outer view fades only when it is shown; the swatch always fades, and the markers
            // are hidden at once.
            if (outerShown) {
                outerView.setVisibility(VISIBLE);
                outerView.startAnimation(anim);
                if (pickerType == 16)
                    findViewById(R.id.tint_tone_picker).setVisibility(GONE);
            }
            innerView.setVisibility(VISIBLE);
            innerView.startAnimation(anim);
            findViewById(R.id.hue_selector1).setVisibility(GONE);
            findViewById(R.id.ls_selector1).setVisibility(GONE);
        }
    }

    /**
     * Reverses maybeHide by fading the visible parts back in and restoring the markers for types
     * other than 16. faded is cleared even when nothing was hidden.
     */
    public void show() {
        if (faded) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setFillAfter(true);
            anim.setDuration(ANIMATION_LENGTH);
            if (outerShown) {
                outerView.setVisibility(VISIBLE);
                outerView.startAnimation(anim);
                if (pickerType == 16)
                    findViewById(R.id.tint_tone_picker).setVisibility(VISIBLE);
            }
            innerView.setVisibility(VISIBLE);
            innerView.startAnimation(anim);
            if (pickerType!=16) {
                findViewById(R.id.hue_selector1).setVisibility(VISIBLE);
                findViewById(R.id.ls_selector1).setVisibility(VISIBLE);
            }
        }
        faded = false;
    }
}
