/*
 * Lets the user pick a crop rectangle on an image file. onCreate decodes a subsampled preview from
 * the filePath extra and rotates it by the rotation extra, then gives the CropOverlayView the
 * full-size dimensions in the displayed orientation. On OK, onClick reads the overlay's rectangle
 * in those full-size pixels and rotateCropRect maps it back onto the unrotated file. The result
 * intent carries that rectangle along with requestCode, filePath and rotation.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elbevia.artrage.playstore.R;

public class CropActivity extends Activity
{
	Point topLeft = new Point(0, 0), defaultSize = new Point(400, 400);
	/**
	 * requestCode is echoed back to the caller unchanged; rotation stays 0 unless the preview was
	 * decoded and shown.
	 */
	int requestCode = -1, rotation = 0;
	String filePath = "";
	
	//
	// Maps the crop rectangle of the rotated preview back onto the unrotated image.
	//
	Rect rotateCropRect(Rect cropRect)
	{
		// The rectangle is changed in place...
		Rect newRect = cropRect;
		if(rotation != 0)
		{
			// Get the non-subsampled image size...
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			// Edges and sizes are copied to locals first because newRect is the same object as
			// cropRect, so the writes below would otherwise read values that were already changed.
			int width = options.outWidth, height = options.outHeight, left = cropRect.left, top = cropRect.top, cropWidth = cropRect.right-cropRect.left, cropHeight = cropRect.bottom-cropRect.top;
			switch(rotation)
			{
			case -90:
			case 270:
				newRect.left = width - top - cropHeight;
				newRect.top = left;
				newRect.right = newRect.left + cropHeight;
				newRect.bottom = newRect.top + cropWidth;
				break;
			case 180:
			case -180:
				newRect.left = width - left - cropWidth;
				newRect.top = height - top - cropHeight;
				newRect.right = newRect.left + cropWidth;
				newRect.bottom = newRect.top + cropHeight;
				break;
			// Example for 90 with a 3000x2000 file: a crop with left 100, top 200, 500 wide and
			// 300 high becomes left 200, top 2000-100-500=1400, right 500, bottom 1900.
			case 90:
			case -270:
				newRect.left = top;
				newRect.top = height - left - cropWidth;
				newRect.right = newRect.left + cropHeight;
				newRect.bottom = newRect.top + cropWidth;

				break;
			// Any other rotation value leaves the rectangle as it was.
			default:
			}
		}
		return newRect;
	}

	//
	// Handles the "OK" and "cancel" buttons.
	//
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.button_crop_ok:
			{
				Rect rect = ((CropOverlayView)findViewById(R.id.crop_overlay)).getCroppingRect();
				rect = rotateCropRect(rect);
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("cropLeft", rect.left);
				intent.putExtra("cropTop", rect.top);
				intent.putExtra("cropRight", rect.right);
				intent.putExtra("cropBottom", rect.bottom);
				intent.putExtra("requestCode", requestCode);
				intent.putExtra("filePath", filePath);
				intent.putExtra("rotation", rotation);
				// With no break, this case falls through to finish() below, so OK sets the result
				// and then closes.
				setResult(RESULT_OK, intent);
			}
		// Cancel finishes without calling setResult, so the caller sees RESULT_CANCELED.
		case R.id.button_crop_cancel:
			finish();
			break;
		}
	}

	//
	// Called when the activity is first created.
	//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.crop);

		if( getActionBar() != null ){
	    	getActionBar().setDisplayHomeAsUpEnabled( true );
	    	View view = findViewById( android.R.id.home );
			if( view!= null )
				view.setPadding(0, 0, (int) getResources().getDimension( R.dimen.seekbar_padding ), 0);
		}
		
		//
		// First set up the content view...
		//
		setContentView(R.layout.crop_image);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			filePath = extras.getString("filePath", "");
			requestCode = extras.getInt("requestCode", -1);

			// Without a filePath extra the default is used and no image is loaded.
			if(filePath.compareTo("") != 0)
			{
				// Figure out the required subsample for getting the image without crashing (hopefully)...
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				int width = options.outWidth, height = options.outHeight;
				float dstHeight = TracingManager.maxPreviewSize;

				// Example: a longest side of 5 times maxPreviewSize gives 5.0, which the ladder
				// below turns into 4. Sides within maxPreviewSize give 1, and 16 times or more is
				// capped at 16.
				float ratio = (width > TracingManager.maxPreviewSize || height > TracingManager.maxPreviewSize) ? ((width > height ? width : height) / dstHeight) : 1.0f;
				if(ratio >= 16.0f) ratio = 16.0f;
				else if(ratio >= 8.0f) ratio = 8.0f;
				else if(ratio >= 4.0f) ratio = 4.0f;
				else if(ratio >= 2.0f) ratio = 2.0f;
				else ratio = 1.0f;

				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inSampleSize = (int)ratio; // Subsample so that the longest side is close to TracingManager.maxPreviewSize...
				ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bmp = BitmapFactory.decodeFile(filePath, ops);
				if(bmp != null)
				{
					ImageView imageView = (ImageView)findViewById(R.id.crop_image);
					if(imageView != null)
					{
						// rotation is read only here, so if decoding fails or the image view is
						// missing it stays 0 and rotateCropRect changes nothing.
						rotation = extras.getInt("rotation", 0);
						if(rotation != 0)
						{
							// Apply rotation if necessary...
							Matrix m = new Matrix();
							m.postRotate(rotation);
							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
						}
						// The overlay is given full-size dimensions, swapped unless rotation is 0, 180
						// or -180, so its crop rectangle maps to the unsubsampled image.
						imageView.setImageBitmap(bmp);
						((CropOverlayView)findViewById(R.id.crop_overlay)).setImageSize((rotation == 0 || rotation == 180 || rotation == -180) ? new Point(width, height) : new Point(height, width));
					}
				}
			}
		}
	}
}
