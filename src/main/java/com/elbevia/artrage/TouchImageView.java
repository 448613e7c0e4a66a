package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

/**
 * custom ImageView class which handles pinch zoom
 */
public class TouchImageView extends ImageView {

    /**
     * current drawn matrix
     */
    Matrix matrix;
    /**
     * mode of the current touch gesture (0 none, 1 drag, 2 zoom, 3 possible tap)
     */
    int mode = 0;
    /**
     * last and starting x/y position of the current touch event
     */
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();
    /** Time when the current touch started */
    long startTime = 0;
    /** Minimum scale */
    float minScale = 1f;
    /** Maximum scale no matter what the image size */
    float maxScale = 5f;
    /** Current scale of image */
    float currentScale = 1f;
    /**
     * context from parent class
     */
    Context context;
    protected float contentWidth;
    protected float contentHeight;
    /**
     * matrix values used to pass extracted data from the matrix
     */
    float[] matrixValues;
    /**
     * scale detector used to recognize pinch to zoom
     */
    ScaleGestureDetector scaleDetector;
    /**
     * view width and height
     */
    int viewWidth;
    int viewHeight;
    /**
     * view size saved by the last measure pass
     */
    int prevViewWidth;
    int prevViewHeight;
    /** Callback notified about taps on this view */
    public PreviewCallback callback;
    /** flag that enable/disable zoom */
    public boolean enabled = true;
    boolean zoomEnabled = true;
    /**
     * set once the current touch has been handled as a tap.
     */
    private boolean tapHandled = false;

    public TouchImageView(Context context, AttributeSet attr)
    {
        super(context, attr);

        init(context);
    }

    private void init(Context context)
    {
        this.context = context;

        // Create our ScaleGestureDetector.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Initialise our Matrix to the identity matrix, as we're yet to position any images.
        matrix = new Matrix();
        // Create an array to hold our 9 matrix values.
        matrixValues = new float[9];

        // Set our ImageView's matrix to our Matrix.
        setImageMatrix(matrix);
        // Set our ImageView's ScaleType to Matrix.
        setScaleType(ScaleType.MATRIX);

        // Listen for touch events.
        setOnTouchListener(new OnTouchListener()
        {
            // Finger count recorded at the last pointer-down of this gesture; ACTION_UP uses it to
            // tell one-, two- and three-finger taps apart.
            int pointerCount = 1;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (callback != null) {
                    // Only the view whose Integer tag equals the pager's current item reacts; the
                    // others return false so the event goes elsewhere. The tag must be an Integer
                    // whenever a callback is set.
                    if(callback.getCurrentItem() != ((Integer) TouchImageView.this.getTag()).intValue())
                        return false;
                }

                if (enabled && zoomEnabled)
                {
					/*
					 * Let the ScaleGestureDetector inspect all events - we're allowing both the ScaleGestureDetector and our custom logic to run side-by-side so we can detect both the pinch-to-zoom gesture and our pager's left/right swipe motions.
					 */
                    scaleDetector.onTouchEvent(event);

					/*
					 * Construct a new point to represent our current touch event position.
					 */
                    PointF currentTouch = new PointF(event.getX(0), event.getY(0));

					/*
					 * Extract the action code that occured.
					 */
                    int touchAction = event.getActionMasked();

                    switch (touchAction)
                    {
						/*
						 * First press. Record the position.
						 */
                        case MotionEvent.ACTION_DOWN:
                            // Reset per-gesture state so a finger count or tap flag left from the
                            // previous gesture cannot leak into this one.
                            pointerCount = 1;
                            tapHandled = false;

                            lastTouch.set(currentTouch);
                            startTouch.set(lastTouch);
                            startTime = new Date().getTime();
                            break;
						/*
						 * Detect if multiple pointers are being used.
						 */

                        case MotionEvent.ACTION_POINTER_DOWN:
                            pointerCount = event.getPointerCount();
                            break;

                        // After a multi-finger gesture, a single remaining finger neither drags
                        // nor reclassifies, so lifting one finger of a pinch does not make the
                        // image jump.
                        case MotionEvent.ACTION_MOVE:
                            //-- User moves two fingers
                            if(pointerCount > 1 && event.getPointerCount() < 2) {
                            } else {

                                // With three or more pointers the mode is left as it was.
                                if (event.getPointerCount() < 3) {

                                    //-- user moves one finger
                                    //when the user moves the finger more than 14 scaled pixels or holds it longer than 500 ms, it is a drag
                                    float distanceX = startTouch.x-currentTouch.x;
                                    float distanceY = startTouch.y-currentTouch.y;
                                    float distanceTraveled = (float) (Math.sqrt((distanceX * distanceX) + (distanceY * (distanceY))));
                                    // Distance is measured from the start point, not the last
                                    // move. The threshold scales with uiScale, e.g. uiScale 2
                                    // gives 28 px.
                                    if ((Math.abs(distanceTraveled) > 14* MainActivity.uiScale)) {
                                        mode = 1;
                                    } else {
                                        // Within the threshold, holding past 500 ms also makes a
                                        // drag. Once mode is 1 it stays a drag for the rest of the
                                        // gesture; otherwise it remains a possible tap (3).
                                        long diff = (new Date()).getTime() - startTime;
                                        if (diff > 500) {
                                            mode = 1;
                                        } else if (mode != 1) {
                                            mode = 3;
                                        }
                                    }
                                }

                                // Only drag mode moves the image; moves while a tap is still
                                // possible leave the matrix alone.
                                if (mode == 1) {
                                    // ...Record the distance traveled.
                                    float deltaX = currentTouch.x - lastTouch.x;
                                    float deltaY = currentTouch.y - lastTouch.y;

                                    // Perform some correction to ensure the user cannot swipe completely out of the ImageView bounds.
                                    deltaX = fixDragDelta(deltaX, viewWidth, contentWidth * currentScale);
                                    // Each axis where the scaled content fits the view gets a zero
                                    // delta, so an image wider but not taller than the view pans
                                    // only horizontally.
                                    deltaY = fixDragDelta(deltaY, viewHeight, contentHeight * currentScale);

                                    // Update our Matrix with the new values. postTranslate() adds these values to the existing values.
                                    matrix.postTranslate(deltaX, deltaY);

                                    // Perform further out-of-bounds correction using fixTrans().
                                    fixTrans();

                                    // Set lastTouch to our currentTouch, ready to record where the user's finger moves next.
                                    lastTouch.set(currentTouch.x, currentTouch.y);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                                // Per-axis distances truncated to int. A tap needs both under 5 *
                                // uiScale, which is tighter than the 14 * uiScale drag threshold.
                                int xDiff = (int) Math.abs(currentTouch.x - startTouch.x);
                                int yDiff = (int) Math.abs(currentTouch.y - startTouch.y);
                                // Two fingers resets the zoom, three notifies the callback, one is
                                // a single tap. Any other count does nothing.
                                switch (pointerCount) {
                                    case 2:
                                        if (!(mode == 2 || mode == 1)) {        // no pinch to zoom and no drag
                                            resetZoom();
                                            tapHandled = true;
                                            AppGlobals.logDebug("Double Tap - Reset Image Scale");
                                        }
                                        break;
                                    case 3:
                                        if (callback != null)
                                            callback.onThreeFingerTap();
                                        tapHandled = true;
                                        break;
                                    case 1:
                                        // A pointer count of 1 on ACTION_UP means no other finger
                                        // is still down.
                                        if (!(mode == 2 || mode == 1) && (event.getPointerCount()==1)) {
                                            if (xDiff < 5 * MainActivity.uiScale && yDiff < 5 * MainActivity.uiScale) {
                                                // tapHandled keeps a tap from firing more than once
                                                // per gesture.
                                                if (!tapHandled) {
                                                    // handle single tap
                                                    if (enabled) {    // check if view pager is enabled
                                                        if (callback != null) {
                                                            callback.onPageTapped((Integer) TouchImageView.this.getTag());
                                                        }
                                                    }
                                                    tapHandled = true;
                                                }
                                            }
                                        }
                                        break;
                                }
                                // Cleared on every up so the next gesture starts classifying from
                                // "none".
                                mode = 0;
                            break;
                    }

					/*
					 * Enable/disable ViewPager paging based on whether the user is zoomed in or not.
					 */
                    MyViewPager.setPagingEnabled(currentScale == 1f);

					/*
					 * Set our matrix (updated by the recent actions) to the ImageView.
					 */
                    setImageMatrix(matrix);

                    invalidate();

                    // Consuming the event keeps the rest of the gesture coming here; when zoom is
                    // off, false lets default handling run.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Correct the displacement of the image within the ImageView so that it does not leave the view bounds.
     */
    void fixTrans()
    {
		/*
		 * Extract our matrix values.
		 */
        matrix.getValues(matrixValues);

		/*
		 * Access the current translation values.
		 */
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

		/*
		 * Perform some logic on those values to detect out-of-bounds.
		 */
        float fixTransX = getFixTrans(transX, viewWidth, contentWidth * currentScale);
        float fixTransY = getFixTrans(transY, viewHeight, contentHeight * currentScale);

		/*
		 * If there are any out-of-bounds occurrences, correct using postTranslate().
		 */
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    float fixDragDelta(float delta, float viewSize, float contentSize)
    {
		/*
		 * If the image isn't zoomed in, disallow dragging.
		 */
        if (contentSize <= viewSize)
        {
            // Dragging is blocked on an axis where the content fits inside the view.
            return 0;
        }
        return delta;
    }

    /**
     * get fixTrans offset
     *
     * @param trans current translation of image matrix
     * @param viewSize view size
     * @param contentSize content size
     * @return the rectified translation values
     */
    float getFixTrans(float trans, float viewSize, float contentSize)
    {
        // Returns the offset to add, not a new translation. View 1000, content 600: allowed range
        // [0, 400], so trans 450 returns -50. Content 1500: range [-500, 0], so trans 20 returns
        // -20.
        float minTrans, maxTrans;

        if (contentSize <= viewSize)
        {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else
        {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * reset image scale to original
     */
    void resetZoom()
    {
        // FIT_CENTER shows the fitted image at once. The posted runnable then installs a fresh
        // matrix and switches back to MATRIX on a later pass of the UI loop; clearing the saved
        // view size makes the next measure fit and centre the image in it again.
        this.setScaleType(ScaleType.FIT_CENTER);
        this.post(new Runnable() {
            @Override
            public void run() {
                currentScale = 1f;
                matrix = new Matrix();
                matrixValues = new float[9];
                prevViewWidth = prevViewHeight = 0;
                setImageMatrix(matrix);
                TouchImageView.this.setScaleType(ScaleType.MATRIX);
                MyViewPager.setPagingEnabled(true);
            }
        });

    }

    /**
     * Fits and centers the image when the measured size changes and the image is not zoomed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		/*
		 * Only react when the measured size differs from the saved one.
		 */
        if (prevViewHeight != viewWidth || prevViewHeight != viewHeight)
        {
            // Zero sizes return before saving, so a later real measure still refits.
            if (viewWidth == 0 || viewHeight == 0)
                return;

            prevViewHeight = viewHeight;
            prevViewWidth = viewWidth;

            // Refitting only at scale 1 keeps a relayout from discarding the user's zoom.
            if (currentScale == 1f)
            {
                Drawable imageDrawable = getDrawable();
                if (imageDrawable == null || imageDrawable.getIntrinsicWidth() == 0 || imageDrawable.getIntrinsicHeight() == 0)
                    return;

                int bmWidth = imageDrawable.getIntrinsicWidth();
                int bmHeight = imageDrawable.getIntrinsicHeight();

                Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

                // Example: view 1080x1920, bitmap 2000x1000 gives scaleX 0.54 and scaleY 1.92.
                // Scale is 0.54, content is 1080x540, and the Y offset is (1920-540)/2 = 690.
                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);

                // Center the image
                float redundantYSpace = (float) viewHeight - 		(scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - 		(scale * (float) bmWidth);

                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;

                matrix.postTranslate(redundantXSpace, redundantYSpace);

                // Fitted content size at scale 1. Drag and zoom bounds multiply it by
                // currentScale.
                contentWidth = viewWidth - (2 * redundantXSpace);
                contentHeight = viewHeight - (2 * redundantYSpace);
                this.setImageMatrix(matrix);
            }
            // Runs even when zoomed, keeping the image inside the new view bounds.
            fixTrans();
        }
    }

    public void setActivityCallBack(PreviewCallback callback) {
        this.callback = callback;
    }

    /**
     * Set MAX Scale
     *
     * @param maxScale
     */
    public void setMaxZoom(float maxScale)
    {
        this.maxScale = maxScale;
    }

    void setZoomEnabled(boolean flag) {
        zoomEnabled = flag;
    }

    /**
     * The listener we set to our ScaleGestureDetector that will alter our matrix as the user pinch-to-zooms in/out.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Snapshot taken in onScaleBegin.
         */
        float lastScale = 1f;
        long lastScaleTime = -1;

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
			/*
			 * ScaleGestureDetector stores a scale factor value for us. We'll use this to alter our existing matrix.
			 */

            if ((Math.abs(lastScale - currentScale) > 0.3) || (lastScaleTime > 400) || (lastScaleTime == -1)) {

                // Mode 2 marks a pinch, so the up handler neither treats the gesture as a tap nor
                // resets the zoom.
                mode = 2;
                float mScaleFactor = detector.getScaleFactor();

                // Track the cumulative scale (the current scale multiplied by the factor each time).
                float origScale = currentScale;
                currentScale *= mScaleFactor;

                // Rectify the scale if it's gone bigger than our MAX...
                if (currentScale > maxScale)
                {
                    currentScale = maxScale;
                    // The factor is recomputed so the matrix matches the clamped scale.
                    // currentScale 4 with factor 1.5 gives 6, clamped to 5, and the factor becomes
                    // 1.25.
                    mScaleFactor = maxScale / origScale;

                } else if (currentScale < minScale)
                {
                    // ...Or smaller than our MIN.
                    currentScale = minScale;
                    // Same correction at the lower limit, e.g. 1.2 * 0.5 becomes 1, with factor
                    // 1/1.2.
                    mScaleFactor = minScale / origScale;
                }

		  /*
		   * If the scaled content is bigger than the view in both dimensions, scale around the gesture focus. Otherwise, scale around the middle of the view.
		   */
                if (contentWidth * currentScale > viewWidth && contentHeight * currentScale > viewHeight)
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                else
                    matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

		  /*
		   * Perform out-of-bounds correction using fixTrans().
		   */
                fixTrans();
            }
            // Returning true makes the detector treat this event as handled, so each factor is
            // relative to the previous handled event.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            lastScale = currentScale;
            lastScaleTime = (new Date()).getTime();
            return true;
        }
    }
}
