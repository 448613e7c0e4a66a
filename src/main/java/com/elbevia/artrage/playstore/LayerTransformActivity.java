/*
 * Lets the user move, pinch-scale, rotate and flip a layer view, or pan and zoom the canvas view,
 * and then hands the result to MainActivity.mainView. onCreate finds the layer, border and canvas
 * views and starts LayerTransformLoadTask. onTouch handles gestures from the touch view according
 * to touchMode, which touches on the layer or canvas view switch, and each change to the layer
 * view is copied onto the border view. The lock flags suppress gestures and are cleared from their
 * icons or from the options dialog. OK turns the layer view's final rotation, scale and hit-rect
 * center into an offset from originalCenter, while cancel and back send a neutral transform when
 * transformChanged is set.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LayerTransformActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	//------------------------------------------------------------------//
	
    Bitmap layerBitmap;
    Bitmap mirroredBitmap;
    Bitmap scaledBitmap;
    Bitmap rotatedBitmap;
    
    Paint paint = new Paint();
    PointF centerPoint = new PointF(0, 0);
    int rotationDegrees = 0;
    int layerId = 0;
    
    /**
     * When set, the result goes to layer id -1 instead of layerId, in OK, cancel and back alike.
     */
    boolean canvasObjectMode = false;
    /**
     * Only read on cancel and back: when set, a neutral transform is sent before leaving.
     */
    boolean transformChanged = false;

	//------------------------------------------------------------------//
    
    long[] layerIds;

	//------------------------------------------------------------------//
    
    private PointF rotateForOrientation(PointF point) {
		// Maps a point for quarter turns only; an angle of 0 or any other value returns an
		// unchanged copy. For 270 or -90 with layerIds[0] = 100, point (10, 20) becomes (80, 10);
		// for 90 or -270 with layerIds[1] = 100, it becomes (20, 90).
		PointF result = new PointF(point.x, point.y);
		if(rotationDegrees != 0 /* none */) {
			if(rotationDegrees == 270 || rotationDegrees == -90) {
				result.x = layerIds[0] - point.y;
				result.y = point.x;
			} else if(rotationDegrees == 90 || rotationDegrees == -270) {
				result.y = layerIds[1] - point.x;
				result.x = point.y;
			}
		}
		
		return result;
	}
    
	//------------------------------------------------------------------//
    
    final void postDelayedInit() {
		// new Handler() binds to the looper of the calling thread, so the handler given to
		// DelayedInitTask posts to that thread, which therefore needs a looper.
		Handler handler = new Handler();
		final Timer timer = new Timer();
		final int delay = 100;
		final TimerTask initTask = new DelayedInitTask(this, handler);

		// Runs once, 100 ms later, on the Timer's own thread; the finally cancels the timer so its
		// thread ends even when initTask throws.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					initTask.run();
				} finally {
					timer.cancel();
				}
			}
		}, delay);
    }

	//------------------------------------------------------------------//
    
    private final int modeIdle = 0;
    private final int modeCanvas = 1;
    private final int modeLayer = 2;
    
    /**
     * Switches from idle to canvas or layer mode when those views are touched, and back to idle
     * when the touch view gets ACTION_UP or ACTION_CANCEL.
     */
    private int touchMode = modeIdle;
	long[] touchIds = {-1, -1, -1, -1};
	int startX = 0;
	int startY = 0;
	PointF originalCenter = new PointF();
	/**
	 * Every offset and center sent to mainView is divided by this factor.
	 */
	float displayScale = 1.0f;
	
	

	//------------------------------------------------------------------//
	private PointF lastTouchPoint = new PointF(0.0f, 0.0f);
	/**
	 * Baselines for the next ACTION_MOVE. Each move applies only the change since the last event
	 * and then stores the new value here.
	 */
	private float lastPinchDistance = 0.0f;
	private float lastRotationAngle = 0.0f;
	
	/**
	 * Euclidean distance between the first two pointers, or 0 unless exactly two pointers are
	 * down.
	 */
	private float pinchDistance(MotionEvent event) {
		float distance = 0.0f;
		
		if(event.getPointerCount() == 2) {
			MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
			
			event.getPointerCoords(0, first);
			event.getPointerCoords(1, second);
			
			float dx = first.x - second.x;
			float dy = first.y - second.y;
			distance = (float)Math.sqrt(dx*dx + dy*dy);
		}
		return distance;
	}
	
	/**
	 * With two pointers this is their midpoint in event coordinates, and with one it is
	 * getRawX/getRawY in screen coordinates; any other count gives (0, 0).
	 */
	private PointF touchCenter(MotionEvent event) {
		PointF center = new PointF(0.0f, 0.0f);
		
		if(event.getPointerCount() == 2) {
			MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
			
			event.getPointerCoords(0, first);
			event.getPointerCoords(1, second);
			
			float dx = Math.abs(first.x - second.x);
			float dy = Math.abs(first.y - second.y);
			center.x = dx / 2 + Math.min(first.x, second.x);
			center.y = dy / 2 + Math.min(first.y, second.y);
		} else if(event.getPointerCount()==1) {
			center.x = event.getRawX();
			center.y = event.getRawY();
		}
		
		
		return center;
	}

	//------------------------------------------------------------------//
	
    public float twoFingerAngle(MotionEvent ev) {
        // Gives the angle of the line from pointer 0 to pointer 1 in degrees, clockwise from
        // screen-up: from (0,0), a second pointer at (10,0) gives 90, at (-10,0) gives 270 and at
        // (0,-10) gives 0. It reads pointer 1 without a check, so at least two pointers must be
        // down.
        float x1 = 0, x2 = 0;
        float y1 = 0, y2 = 0;

        MotionEvent.PointerCoords point1 = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords point2 = new MotionEvent.PointerCoords();
        ev.getPointerCoords(0, point1);
        ev.getPointerCoords(1, point2);
        	
        x1 = point1.x;
        y1 = point1.y;
        x2 = point2.x;
        y2 = point2.y;

        double degrees = 0;
        if (x2 > x1) {
            degrees = Math.atan2(x2 - x1, y1 - y2) * 180.0 / Math.PI;
        } else if (x2 < x1) {
            degrees = 360.0 - Math.atan2(x1 - x2, y1 - y2) * 180.0
                    / Math.PI;
        } else {
            degrees = Math.atan2(0, 0) * 180.0 / Math.PI;
        }

        return (float) degrees;
    }
    
	//------------------------------------------------------------------//
	
	boolean lockLayerObject = false;
	boolean lockCanvasObject = false;
	boolean lockRotation = false;
	boolean lockScale = false;
	boolean lockPosition = false;
	
	protected void updateLockIcon(int icon) {
		
		// Icon indexes 0 to 4 follow the lock order of the options dialog, and 0 and 1 both
		// animate ic_lt_lock_canvas_object. Any other value leaves iconId at 0, and nothing
		// happens.
		boolean lock = false;
		int iconId = 0;
		
		switch(icon) {
		case 0:
			lock = lockLayerObject;
			iconId = R.id.ic_lt_lock_canvas_object;
			break;
		case 1:
			lock = lockCanvasObject;
			iconId = R.id.ic_lt_lock_canvas_object;
			break;
		case 2:
			lock = lockRotation;
			iconId = R.id.ic_lt_lock_rotation;
			break;
		case 3:
			lock = lockScale;
			iconId = R.id.ic_lt_lock_scale;
			break;
		case 4:
			lock = lockPosition;
			iconId = R.id.ic_lt_lock_position;
			break;
		}
		
		if(iconId != 0) {
			// A set lock plays show_overshoot and a cleared one plays hide_overshoot. The view is
			// made visible first so that a hide animation can be seen, and
			// ShowHideAnimationListener receives the lock state and the view.
			Animation fadeOut = AnimationUtils.loadAnimation(this, lock ? R.anim.show_overshoot : R.anim.hide_overshoot);
			View icView = (View)findViewById(iconId);
			if(fadeOut != null && icView != null) {
				fadeOut.setAnimationListener(new ShowHideAnimationListener(this, lock, icView));
				icView.setVisibility(View.VISIBLE);
				icView.startAnimation(fadeOut);
			}
		}
	}
	
	//------------------------------------------------------------------//

    @Override
    public void onClick(View v) {

    	PointF newLayerCenter;
    	PointF newOriginalCenter;
    	float newAngle;
    	float newXScale;
    	float newYScale;
    	boolean flipH;
    	boolean flipV;
    	long toLayerId;
    	int newXOffset;
    	int newYOffset;
    	
    	switch(v.getId()) {
    	case R.id.ic_layer_transform_ok:
        	// View rotation is in degrees and is converted to radians for the transform: 90
        	// becomes about 1.5708.
        	newAngle = (float) ((transformLayerView.getRotation() * Math.PI) / 180.0); 
    		newXScale = transformLayerView.getScaleX();
    		newYScale = transformLayerView.getScaleY();
    		Rect rect = new Rect();
    		// The hit rect reflects the view's transforms, so its center is where the layer
    		// appears now; rect (100, 50, 300, 250) gives a center of (200, 150).
    		transformLayerView.getHitRect(rect);
    		newLayerCenter = new PointF(rect.left + (rect.right - rect.left) / 2, rect.top + (rect.bottom - rect.top) / 2);
    		newOriginalCenter = rotateForOrientation(newLayerCenter);
    		// Offsets are measured from originalCenter after rotateForOrientation, and they are
    		// truncated to int before being divided by displayScale below.
    		newXOffset = (int)(newOriginalCenter.x - originalCenter.x);
    		newYOffset = (int)(newOriginalCenter.y - originalCenter.y);
    		toLayerId = canvasObjectMode ? -1 : layerId;
    		
    		// The flips are read from the signs before the X scale is made positive, so a mirrored
    		// X arrives as a magnitude plus flipH.
    		flipH = newXScale < 0.0f;
    		flipV = newYScale < 0.0f;
    		
    		Logger.log( "Off: " +
    				newXOffset + "/" + newYOffset
    				+ "  Scale: " + newXScale + "/" + newYScale
    				+ "  Rot: " + newAngle
    				+ " OrigCenter: " + originalCenter.x + "/" + originalCenter.y );
    		
    		newXScale = Math.abs(newXScale);
    				
    		MainActivity.mainView.ApplyLayerTransform(toLayerId, newXOffset / displayScale, newYOffset / displayScale, newAngle, newXScale, flipH, flipV, originalCenter.x / displayScale, originalCenter.y / displayScale);
    		// In this activity, checkUndoRedo follows each ApplyLayerTransform call.
    		MainActivity.mainView.checkUndoRedo();
    		finish();
    		break;

    	case R.id.ic_layer_transform_flip_v:
    		// Negating the scale mirrors the view; OK later reads that sign as a flip.
    		transformLayerView.setScaleY(-transformLayerView.getScaleY() );
    		transformBorderView.setScaleY(transformLayerView.getScaleY());
    		break;

    	case R.id.ic_layer_transform_flip_h:
    		transformLayerView.setScaleX(-transformLayerView.getScaleX() );
    		transformBorderView.setScaleX(transformLayerView.getScaleX());
    		break;

    	case R.id.ic_layer_transform_rot_l:
    		// Quarter turns are added to the current rotation, and the border view copies the
    		// result.
    		transformLayerView.setRotation(transformLayerView.getRotation() - 90);
    		transformBorderView.setRotation(transformLayerView.getRotation());
    		break;

    	case R.id.ic_layer_transform_rot_r:
    		transformLayerView.setRotation(transformLayerView.getRotation() + 90);
    		transformBorderView.setRotation(transformLayerView.getRotation());
    		break;
    		
    	// Tapping a lock icon clears that lock and animates the icon through updateLockIcon.
    	case R.id.ic_lt_lock_position:
    		lockPosition = false;
    		updateLockIcon(4);
    		break;
    		
    	case R.id.ic_lt_lock_scale:
    		lockScale = false;
    		updateLockIcon(3);
    		break;
    		
    	case R.id.ic_lt_lock_rotation:
    		lockRotation = false;
    		updateLockIcon(2);
    		break;
    		
    	// Clears both object locks but animates only icon 0.
    	case R.id.ic_lt_lock_canvas_object:
    		lockLayerObject = false;
    		lockCanvasObject = false;
    		updateLockIcon(0);
    		break;
    		
    	case R.id.ic_layer_transform_settings:
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.options);
    		ListView modeList = new ListView(this);
    		// Holds the indexes of the locks currently set, which are handed to
    		// ColourOptionsAdapter together with the transform_layer_prefs strings.
    		List<Integer> iconList = new ArrayList<Integer>();
    		
    		if(lockLayerObject) {
    			iconList.add(0);
    		}
    		if(lockCanvasObject) {
    			iconList.add(1);
    		}
    		if(lockRotation) {
    			iconList.add(2);
    		}
    		if(lockScale) {
    			iconList.add(3);
    		}
    		if(lockPosition) {
    			iconList.add(4);
    		}
    		
    		ColourOptionsAdapter modeAdapter =
    			new ColourOptionsAdapter(this,
    					android.R.layout.simple_list_item_1,
    					getResources().getStringArray(R.array.transform_layer_prefs),
    					null, iconList, null);
    					
    		modeList.setAdapter(modeAdapter);
    		builder.setView(modeList);
			builder.setNegativeButton(R.string.cancel, null);
    		
    		final AlertDialog dialog = builder.create();
    		
    		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> av, View v, int i, long l) {
    				// Item position i clears lock i in this order: 0 layer object, 1 canvas
    				// object, 2 rotation, 3 scale, 4 position. Positions 0 and 1 both animate icon
    				// 0.
    				dialog.cancel();
    				
    				switch(i) {
    				case 0: // unlock layer object component
    					lockLayerObject = false;
    		    		updateLockIcon(0);
    					break;
    				case 1: // unlock canvas object component
    					lockCanvasObject = false;
    		    		updateLockIcon(0);
    					break;
    				case 2: // unlock rotation
    					lockRotation = false;
    		    		updateLockIcon(2);
    					break;
    				case 3: // unlock scale
    					lockScale = false;
    		    		updateLockIcon(3);
    					break;
    				case 4: // unlock position
    					lockPosition = false;
    		    		updateLockIcon(4);
    					break;
    				}
    			}
    		});
    		dialog.setCanceledOnTouchOutside(true);
    		dialog.show();

    		break;
    		
    	case R.id.ic_layer_transform_cancel:
    		// Only when transformChanged is set, a call with zero offset and angle, scale 1 and no
    		// flips is made, with originalCenter divided by displayScale as the last two
    		// arguments, before the activity closes.
    		if(transformChanged) {
    			toLayerId = canvasObjectMode ? -1 : layerId;
    			MainActivity.mainView.ApplyLayerTransform(toLayerId, 0, 0, 0, 1, false, false,
    					originalCenter.x / displayScale, originalCenter.y / displayScale);
    			MainActivity.mainView.checkUndoRedo();
    		}
			finish();
    		break;
    	}
    }

    //------------------------------------------------------------------//
    
    private long touchDownTime = 0;
    private boolean longPressed = false;
    private boolean multiTouchActive = false;
    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		
		// Only the layer_transform_touch branch consumes events; the layer and canvas views just
		// set touchMode and return false.
		switch(v.getId()) {
		case R.id.layer_transform_touch:
	    	switch(touchMode) {
	    	// In idle, the first event only switches to canvas mode and is otherwise dropped.
	    	case modeIdle:
	    		touchMode = modeCanvas;
	    		break;
	    		
	    	case modeCanvas: // Transforming complete canvas
	    		// Canvas mode pans and zooms only with two fingers, and lockLayerObject stops it.
	    		if( !lockLayerObject ) {
		    		switch(event.getActionMasked()) {
		    		case MotionEvent.ACTION_POINTER_UP:
		    			break;
		    		case MotionEvent.ACTION_DOWN:
		    			break;
			    	case MotionEvent.ACTION_POINTER_DOWN:
			    		if( event.getPointerCount() == 2 ) {
			    			// Baselines for the two-finger move are taken when the second finger
			    			// lands.
			    			lastPinchDistance = pinchDistance(event);
				    		lastTouchPoint = touchCenter(event);
			    		} // We need two fingers for the rotation
			    		break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_MOVE:
						if( event.getPointerCount() == 2 ) {
							PointF newCenter = touchCenter(event);
							float xOffset = newCenter.x - lastTouchPoint.x;
							float yOffset = newCenter.y - lastTouchPoint.y;
							
				    		canvasView.setX(canvasView.getX() + xOffset);
				    		canvasView.setY(canvasView.getY() + yOffset);
				    		lastTouchPoint = newCenter;
				    		
						    float touchDistance = pinchDistance(event);
						    
						    // Zoom is clamped between 0.2 and 8. At scale 6, a ratio of 1.5 would
						    // give 9, so the factor becomes 8/6 and the scale lands on 8. Only
						    // scaleX is checked, and the same factor is applied to Y.
						    float scaleFactor = touchDistance / lastPinchDistance;
						    if( canvasView.getScaleX() * scaleFactor > 8.0f )
						    	scaleFactor = 8.0f / canvasView.getScaleX();
						    else if( canvasView.getScaleX() * scaleFactor < 0.2f )
						    	scaleFactor = 0.2f / canvasView.getScaleX();
						    
						    canvasView.setScaleX(canvasView.getScaleX() * scaleFactor);
						    canvasView.setScaleY(canvasView.getScaleY() * scaleFactor);
						    
						    lastPinchDistance = touchDistance;
						}
				    	break;
					default:
						break;
		    		}
	    		}
	    		break;
	    		
	    	case modeLayer: // Transforming layer
	    		// Layer mode is stopped by lockCanvasObject.
	    		if( !lockCanvasObject ) {
		    		float xOffset, yOffset;
		    		float touchDistance, scaleFactor;
		    		float newAngle, angleDifference;
		    		PointF newCenter;
		    		
		    		switch(event.getActionMasked()) {
		    		case MotionEvent.ACTION_DOWN:
						// The down time starts the 200 ms long-press window that ACTION_MOVE
						// checks.
						touchDownTime = new Date().getTime();
		    			lastTouchPoint = touchCenter(event);
		    			break;
		    		case MotionEvent.ACTION_POINTER_UP:
		    			if( event.getPointerCount() == 1 ) {
		    				lastTouchPoint = touchCenter(event);
		    			}
		    			break;
			    	case MotionEvent.ACTION_POINTER_DOWN:
			    		if( event.getPointerCount() == 2 ) {
			    			lastPinchDistance = pinchDistance(event);
			    			lastRotationAngle = twoFingerAngle(event);
				    		lastTouchPoint = touchCenter(event);
				    		// A second finger clears longPressed so that moves go to the
				    		// two-finger branch.
				    		longPressed = false;
			    		} // We need two fingers for the rotation
			    		break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// multiTouchActive stays set until ACTION_UP or ACTION_CANCEL, so lifting
						// one of two fingers does not fall back to single-finger dragging.
						multiTouchActive = false;
						longPressed = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// Single-finger drag. Once 200 ms have passed since ACTION_DOWN,
						// longPressed is set.
						if( !multiTouchActive && (event.getPointerCount() == 1 || longPressed )) {
							if(!longPressed && new Date().getTime() - touchDownTime > 200) {
								longPressed = true;
							}
							
							if( !lockPosition ) {
								newCenter = touchCenter(event);
								xOffset = newCenter.x - lastTouchPoint.x;
								yOffset = newCenter.y - lastTouchPoint.y;
								// Offsets are divided by the canvas scale: 30 pixels of finger
								// movement at scale 2 moves the layer view by 15.
								xOffset /= canvasView.getScaleX();
								yOffset /= canvasView.getScaleY();
								
					    		transformLayerView.setX(transformLayerView.getX() + xOffset);
					    		transformLayerView.setY(transformLayerView.getY() + yOffset);
					    		// The border view follows the layer view's position, as it does
					    		// the layer view's scale and rotation.
					    		transformBorderView.setX(transformLayerView.getX());
					    		transformBorderView.setY(transformLayerView.getY());
					    		lastTouchPoint = newCenter;
							}
						} else {
							if( event.getPointerCount() == 2 ) {
								longPressed = false;
								multiTouchActive = true;
								if( !lockPosition ) {
									newCenter = touchCenter(event);
									xOffset = newCenter.x - lastTouchPoint.x;
									yOffset = newCenter.y - lastTouchPoint.y;
									xOffset /= canvasView.getScaleX();
									yOffset /= canvasView.getScaleY();
				
									transformLayerView.setX(transformLayerView.getX() + xOffset);
						    		transformLayerView.setY(transformLayerView.getY() + yOffset);
						    		transformBorderView.setX(transformLayerView.getX());
						    		transformBorderView.setY(transformLayerView.getY());
						    		lastTouchPoint = newCenter;
								}
				
								if( !lockScale ) {
									touchDistance = pinchDistance(event);
				
									// Scale is multiplied by the ratio of finger distances with no
									// clamp: fingers moving from 200 to 300 pixels apart grow the
									// layer by 1.5.
									scaleFactor = touchDistance / lastPinchDistance;
									
									transformLayerView.setScaleX(transformLayerView.getScaleX() * scaleFactor);
									transformLayerView.setScaleY(transformLayerView.getScaleY() * scaleFactor);
									transformBorderView.setScaleX(transformLayerView.getScaleX());
									transformBorderView.setScaleY(transformLayerView.getScaleY());
				
									lastPinchDistance = touchDistance;
								}
				
								if( !lockRotation ) {
									newAngle = twoFingerAngle(event);
									// Rotation adds the change in twoFingerAngle since the last
									// move.
									angleDifference = newAngle - lastRotationAngle;
				
				    		    	transformLayerView.setRotation(transformLayerView.getRotation() + angleDifference);
				    		    	transformBorderView.setRotation(transformLayerView.getRotation());
						    		lastRotationAngle = newAngle;
								}
							}
						}
				    	break;
					}
	    		}
	    		break;
	    	}
			break;
			
		case R.id.transform_layer_layout:
			// Touching the layer view selects layer mode unless lockCanvasObject is set; returning
			// false leaves the event unconsumed.
			if( !lockCanvasObject )
				touchMode = modeLayer;
			return false;
			
		case R.id.layer_transform_canvas_layout:
	    	// The canvas view selects canvas mode only from idle, so it never overrides a layer
	    	// mode that is already set.
	    	if(touchMode == modeIdle) {
	    		touchMode = modeCanvas;
	    	}
	    	return false;
		}

    	// getAction is compared unmasked, so only ACTION_UP or ACTION_CANCEL reset the mode here,
    	// not ACTION_POINTER_UP.
    	if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Background is no longer touched.
			touchMode = modeIdle;
		}

		return true;
	}

	// ---- Android ---- Lifecycle ---- Callbacks ---- Start ---- ---- ---- //

    View transformLayerView;
    View transformBorderView;
    View canvasView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is applied before setContentView so that the inflated views use it.
        ActivityThemeHelper.applyTheme(this);
        
        setContentView(R.layout.layer_transform_layout);
        transformLayerView = (View)findViewById(R.id.transform_layer_layout);
        transformBorderView = (View)findViewById(R.id.transform_border_layout);
        canvasView = (View)findViewById(R.id.layer_transform_canvas_layout);
        
        // All three views are required; if any is missing, the activity closes before
        // LayerTransformLoadTask starts.
        if( transformLayerView == null || canvasView == null || transformBorderView == null ) {
        	finish();
        } else {
			new LayerTransformLoadTask(this).execute();
        }
        
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Back sends the same neutral transform as cancel when transformChanged is set, then
	    // leaves the key to Activity's default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
	    {
	    	if(transformChanged) {
    			long toLayerId = canvasObjectMode ? -1 : layerId;
    			MainActivity.mainView.ApplyLayerTransform(toLayerId, 0, 0, 0, 1, false, false, originalCenter.x / displayScale, originalCenter.y / displayScale);
    			MainActivity.mainView.checkUndoRedo();
	    	}
	    }
		return super.onKeyUp(keyCode, event);
	}
    
	// ---- Android ---- Lifecycle ---- Callbacks ---- End ---- ---- ---- //

}
