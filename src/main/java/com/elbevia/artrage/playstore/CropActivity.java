/*
 * Lets the user choose a crop rectangle over an image file and returns it in the file's own pixel
 * coordinates. onCreate reads the path, request code and rotation from the intent. It displays a
 * downsampled, possibly rotated copy and gives the overlay view the full-resolution size. When OK
 * is tapped, onClick takes the overlay's rectangle, maps it through rotateCropRect back to the
 * unrotated file, and returns it with the request code and path.
 */
package com.elbevia.artrage.playstore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class CropActivity extends Activity {
	
	Point minCorner = new Point(0, 0);
	Point maxCorner = new Point(400, 400);
	
	int requestCode = -1;
	/**
	 * Rotation in degrees as passed in the intent. It is applied to the displayed bitmap and
	 * undone in rotateCropRect.
	 */
	int rotation = 0;
	String filePath = "";
	
	/**
	 * Converts a rectangle from the rotated image's coordinates to the unrotated file's, changing
	 * it in place. The file size comes from a bounds-only decode. Rotations other than the listed
	 * multiples of 90 leave the rectangle unchanged.
	 */
	Rect rotateCropRect(Rect crop) {
		if (rotation != 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			int imageWidth = opts.outWidth;
			int imageHeight = opts.outHeight;
			int width = crop.right - crop.left;
			int height = crop.bottom - crop.top;
			switch (rotation) {
			case -270:
			case 90:
				//swap x and y axes
				int swp = crop.left;
				crop.left = crop.top;
				crop.top = imageHeight - swp - width;
				crop.right = crop.left + height;
				crop.bottom = crop.top + width;
				break;
			case -180:
			case 180:
				// A half turn mirrors both axes. Example: file 400x300, crop 10,20 to 110,70
				// becomes 290,230 to 390,280.
				crop.left = imageWidth - crop.left - width;
				crop.top = imageHeight - crop.top - height;
				crop.right = crop.left + width;
				crop.bottom = crop.top + height;
				break;
			case -90:
			case 270:
				//swap x and y axes
				swp = crop.top;
				crop.top = crop.left;
				crop.left = imageWidth - swp - height;
				crop.right = crop.left + height;
				crop.bottom = crop.top + width;
				break;
			}
		}
		return crop;
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_crop_ok:
			Rect cropRect = ((CropOverlayView)findViewById(R.id.crop_overlay)).getCroppingRect();
			
			//If we're rotating the image, then we need to rotate the bounding parameters.
			cropRect = rotateCropRect(cropRect);
			
			//Send intent back to the MainView
			Intent intent = new Intent(this, MainView.class);
			// The caller receives the rectangle in file pixels, plus the request code and path it
			// sent in.
			intent.putExtra("cropLeft", cropRect.left);
			intent.putExtra("cropTop", cropRect.top);
			intent.putExtra("cropRight", cropRect.right);
			intent.putExtra("cropBottom", cropRect.bottom);
			intent.putExtra("requestCode", requestCode);
			intent.putExtra("filePath", filePath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.button_crop_cancel:
			// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
			finish();
			break;
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			View home = findViewById(android.R.id.home);
			if (home != null) {
				home.setPadding(0, 0, (int)this.getResources().getDimension(R.dimen.seekbar_padding), 0);
			}			
		}
		setContentView(R.layout.crop_image);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			filePath = extras.getString("filePath", "");
			requestCode = extras.getInt("requestCode", -1);
			// An empty path leaves the screen with no image and the overlay unsized.
			if (filePath.compareTo("") == 0 ) {
				return;
			}
			int imageDivisor = 1;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			int imageWidth = opts.outWidth;
			int imageHeight = opts.outHeight;
			
			float maxDim;
			// maxDim is how many times the longer side exceeds TracingManager.maxImageSize, or 1
			// when both sides fit.
			if (imageWidth <= TracingManager.maxImageSize && imageHeight <= TracingManager.maxImageSize) {
				maxDim = 1.0f;
			} else if (imageWidth > imageHeight) {
				maxDim = (float) imageWidth / TracingManager.maxImageSize;
			} else {
				maxDim = (float) imageHeight / TracingManager.maxImageSize;
			}
			
			// Rounds down to a power of two for inSampleSize. Example: a longer side 5 times the
			// limit gives divisor 4, so the decoded side is about 1.25 times the limit.
			if (maxDim >= 16.0f) {
				imageDivisor = 16;
			} else if (maxDim >= 8.0f) {
				imageDivisor = 8;
			} else if (maxDim >= 4.0f) {
				imageDivisor = 4;
			} else if (maxDim >= 2.0f) {
				imageDivisor = 2;
			}
			
			opts = new BitmapFactory.Options();
			opts.inSampleSize = imageDivisor;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
			// decodeFile returns null when the file cannot be decoded, leaving the screen empty.
			if (bitmap == null) {
				return;
			}
			
			ImageView imageView = (ImageView) findViewById(R.id.crop_image);
			if (imageView == null) {
				return;
			}
			
			rotation = extras.getInt("rotation", 0);
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				// The rotation is applied to the downsampled copy with filtering; only the display
				// changes, not the file.
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap = rotatedBitmap;
			}
			
			imageView.setImageBitmap(bitmap);
			
			CropOverlayView overlayView = (CropOverlayView) findViewById(R.id.crop_overlay);
			// The overlay gets full-resolution dimensions, swapped unless rotation is 0, 180 or -180, so
			// crop rects come back in file pixels.
			overlayView.setImageSize((rotation == 0 || rotation == 180 || rotation == -180) ? new Point(imageWidth, imageHeight) : new Point(imageHeight, imageWidth));
		}
	}
	

}
