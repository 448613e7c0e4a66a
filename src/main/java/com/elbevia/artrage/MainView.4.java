package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	/**
	 * What to do once a save completes.
	 */
	enum PostSaveAction {
		SHARE,
		NEWPAINTING,
		BUYARTRAGE,
		NONE,
		IMAGETOPAINTING,
		OPENGALLERY,
		QUITAPPANDSAVE,
		QUITAPPNOSAVE		
	};	
	
	public Context mContext;
	public LinearLayout presetsPopUp;
	protected ImageEngine mActivityCallback;
	protected FrameLayout fullLayout;
	protected ImageView selectedToolImage;
	/**
	 * Static, so all MainView instances share one list of reference images.
	 */
	protected static List<ReferenceImage> refsCollection = new ArrayList<ReferenceImage>();
	PresetsListAdapter presetAdapter;
	protected int firstStartRotation = 0;

	private void setToolPreview(int toolInd) {
		selectedToolImage.setImageResource(ToolSettingsPanel.toolIconMap.get(toolInd).intValue());
	}

	private void setAllRefsVisible(boolean visible) {
		
		for(int i=0; i<refsCollection.size(); i++) {
			if(i<0 || i>=refsCollection.size())
				continue;
			
		   	ReferenceImage ri = refsCollection.get(i);
		   	
			// Fully opaque when visible, fully transparent otherwise; the images stay in the list
			// either way.
			ri.setOpacity(visible?1.0f:0.0f);
		}			
	}

	
	private void setPresetSeletionMode(boolean mode, boolean forceRefresh)
	{
		if(presetAdapter != null)
		{
			// forceRefresh clears all selected presets.
			if(forceRefresh)
				presetAdapter.selectedPositions = new ArrayList<Integer>();
			
			presetAdapter.selectionMode = mode;
			// Selection mode swaps the normal preset buttons for the selection bar. OK starts
			// disabled until something is selected.
			presetsPopUp.findViewById(R.id.preset_buttons_layout).setVisibility(mode ? View.GONE : View.VISIBLE);
			presetsPopUp.findViewById(R.id.preset_selection_mode).setVisibility(mode ? View.VISIBLE : View.GONE);
			presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
			presetAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void setStartRotation()
	{
		// The display is fetched once and cached in AppGlobals for later callers.
		if(AppGlobals.display == null)
			AppGlobals.display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		firstStartRotation = AppGlobals.display.getRotation();
		
		// store the angle that compensates the display rotation
		if(firstStartRotation == Surface.ROTATION_0)
			firstStartRotation = 0;
		else if(firstStartRotation == Surface.ROTATION_180)
			firstStartRotation = 180;
		else if(firstStartRotation == Surface.ROTATION_90)
			firstStartRotation = 270;
		else if(firstStartRotation == Surface.ROTATION_270)
			firstStartRotation = 90;
		else
			firstStartRotation = 0;
	}
	
	private void setTouch()
	{
		fullLayout.findViewById(R.id.canvasImageContainer).setOnTouchListener(this);
	}	

	private void saveLargePreview()
	{
		if(mActivityCallback == null)
			return;

		try
		{
			// LARGE preview of painting
			long[] values = mActivityCallback.getCanvasSize();
			long canvasWidth = values[0];
			long canvasHeight = values[1];
			// A zero or negative canvas size skips both the large and the small preview.
			if(canvasWidth > 0 && canvasHeight > 0)
			{
				Bitmap largeBm = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
				values = mActivityCallback.renderToBitmap(largeBm, AppGlobals.currentFile.getAbsolutePath(), -1, -1);
				
				if(values[0] == -1 || values[1] == -1)
					AppGlobals.logDebug("Could not save LARGE Preview");
				else
				{
					String fileName = MainActivity.getPreviewsFolder(false) + File.separator  
							  + PreviewFile.subfolderOf(AppGlobals.currentFile) + File.separator + AppGlobals.getCurrentFileBaseName() + ".png";
					
					
			        File myfParent = new File(fileName);
			        String s;
			        s = myfParent.getParent();
			        if(s != null)
			        {
			            if(!new File(s).exists()) 
			            	new File(s).mkdirs();
			            
				        FileOutputStream f = new FileOutputStream(fileName);
					    largeBm.compress(CompressFormat.PNG, 90, f);
					
						mActivityCallback.notifyFileSaved(fileName);
						
					    f.close();
			        }
				}
			
				// SMALL preview of painting
				float ratio = 1.0f;
				// Scales the longer side to PREVIEW_SIZE and keeps the aspect ratio. For a
				// 2000x1000 render, ratio is PREVIEW_SIZE/2000, giving PREVIEW_SIZE by
				// PREVIEW_SIZE/2.
				if(values[0] > values[1])
					ratio = (float) GalleryActivity.PREVIEW_SIZE/(float)values[0];
				else
					ratio = (float) GalleryActivity.PREVIEW_SIZE/(float)values[1];
				
				// The size comes from the values returned by the large render, not from the canvas
				// size.
				int pwidth = (int) (ratio * (float)values[0]);
				int pheight = (int) (ratio * (float)values[1]);
				
				if(pwidth > 0 && pheight > 0)
				{
					Bitmap smallbm = Bitmap.createBitmap(pwidth, pheight, Bitmap.Config.ARGB_8888);
					values = mActivityCallback.renderToBitmap(smallbm, AppGlobals.currentFile.getAbsolutePath(), GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE);
					
					if(smallbm != null && values[0] > 0 && values[1] > 0)
					{
						File file = new File(MainActivity.getPreviewsFolder(true) + File.separator  
											  + PreviewFile.subfolderOf(AppGlobals.currentFile) + File.separator + AppGlobals.getCurrentFileBaseName() + "_preview.png");

						String fileName = file.getAbsolutePath();
						
				        File myfParent = new File(fileName);
				        String s;
				        s = myfParent.getParent();
				        
				        if(s != null)
				        {
				            if(!new File(s).exists()) 
				            	new File(s).mkdirs();
				            
					        FileOutputStream f1 = new FileOutputStream(fileName);
						    smallbm.compress(CompressFormat.PNG, 90, f1);

							mActivityCallback.notifyFileSaved(fileName);
							
				            // Drops any cached bitmap under this path so the freshly written
				            // preview is read next time.
				            AppGlobals.removeCachedBitmap(fileName);
							
						    f1.close();
				        }
					}
					else
						AppGlobals.logDebug("Could not save SMALL Preview");					
				}
			}
		} catch (Exception e)	{
			 e.printStackTrace();
		}
	}
	
	private void savePainting(boolean isActive)
	{
		if(isActive)
		{
			ensurePaintingHasName();
			
			// Saves to the internal default folder first, then copies to the painting's own
			// location. Internal files are removed only after the copy succeeds.
			if(mActivityCallback.trySave(1, AppGlobals.getCurrentFileName()))
			{	
				setCurrentPaintingName(AppGlobals.currentFile);
				
				if(AppGlobals.copyFile(new File(AppGlobals.defaultPaintingsDir + AppGlobals.getCurrentFileName()), AppGlobals.currentFile))
				{
					deleteInternalPaintingFiles();
					mActivityCallback.setSaveState(3);
				}
				else if(mActivityCallback != null)
					mActivityCallback.showMessage(R.string.could_not_save);
			}
			else
				Toast.makeText(mContext, (String) mContext.getText(R.string.could_not_save)  + " " + AppGlobals.getCurrentFileBaseName(), Toast.LENGTH_LONG).show();
		}
			
		// This runs whether or not isActive is set or the save succeeded. It records the current
		// painting and clears the dirty flag.
		SharedPreferences.Editor editor = AppGlobals.prefs.edit();
		editor.putString("CURRENT_PAINTING_NAME", AppGlobals.getCurrentFileName());
		editor.putString("CURRENT_PAINTING_SUBFOLDER", PreviewFile.subfolderOf(AppGlobals.currentFile));
		editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
		AppGlobals.logDebug("=========5=======CURRENT_PAINTING_DIRTY false");
		editor.commit();
	}

	private void savePainting1(File file)
	{
		// With no target, the painting is saved under a newly generated name in paintingsDir.
		if(file == null)
			file = new File(AppGlobals.paintingsDir + AppGlobals.newPaintingName(mContext));

		doSavePaintingTask(PostSaveAction.NONE, file, "", true);
	}
	
	private void savePaintingAs(String suggestedTitle)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.save_painting_as);
		
		LinearLayout frame = new LinearLayout(mContext);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		frame = (LinearLayout) inflater.inflate(R.layout.painting_name_check, frame, false);
		
		final EditText nameField = (EditText) frame.findViewById(R.id.paintingNameCheck);
		nameField.setSelectAllOnFocus(true);
		
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title));
		filters[1] = MainActivity.fileNameFilter;
		nameField.setFilters(filters); 		
		
		String tName = AppGlobals.getCurrentFileBaseName();
		// Suggests the next free numbered name, dropping ".ptg" first. "Sketch7" becomes
		// "Sketch8", or the first higher number with no file in paintingsDir. "Sketch_009" parses
		// as 9 and becomes "Sketch_10", so leading zeros are lost. A name with no trailing digits
		// gets "_001".
		if(tName.length() > 4 && tName.substring(tName.length()-4, tName.length()).compareToIgnoreCase(".ptg") == 0)
			tName = tName.substring(0, tName.length() - 4);
		
		int larg = tName.length();
		
		// find where the trailing number of the name starts
		int c = 0;
		for(c=larg-1; c>=0; c--)
		{
			char tC = tName.charAt(c);
			if(tC < '0' || tC > '9')
				break;
		}
			
		if(c == larg-1)
		{
			tName = tName + "_001";
		}
		else
		{
			String endNumber = tName.substring(c+1, tName.length());
			String baseName = tName.substring(0, c+1);
				
			try
			{
				int num = Integer.parseInt(endNumber);
				
				// No upper bound: the loop ends only at the first number whose .ptg file does not
				// exist.
				for(int tNum = num+1; ;tNum++)
				{
					File tfile = new File(AppGlobals.paintingsDir + baseName + tNum + ".ptg");
					if(!tfile.exists())
					{
						tName = baseName + tNum;
						break;
					}
				}
			}
			catch(NumberFormatException nfe)
			{
				AppGlobals.logDebug("Couldnt convert number here");
				tName = tName + "_001";
			}
		}
		
		nameField.setText(((suggestedTitle.compareTo("") == 0)?tName:suggestedTitle));
		nameField.setGravity(Gravity.CENTER);
		
		builder.setView(frame);

		// Add the buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String title = nameField.getText().toString().trim();
				
				if(title.getBytes().length > getResources().getInteger(R.integer.max_length_title))
				{
					// The limit counts encoded bytes, not characters, so multi-byte text is cut
					// two characters at a time until its bytes fit.
					boolean cont = false;
					while(!cont)
					{
						title = title.substring(0, title.length()-2);
						if(title.getBytes().length <= getResources().getInteger(R.integer.max_length_title))
							cont = true;
					}
				}
				
				final String titleFinal = title;

				// An empty title also takes this path, so it leads to the rename/overwrite prompt
				// rather than a save.
				boolean duplicateReference = (new File(AppGlobals.paintingsDir + PreviewFile.subfolderOf(AppGlobals.currentFile) + nameField.getText().toString() + ".ptg")).exists() || (title.compareTo("") == 0);
				final String title1 = title + ".ptg";
				
				if(duplicateReference)
				{
					AlertDialog.Builder duplicateReferenceBuilder = new AlertDialog.Builder(mContext);
					duplicateReferenceBuilder.setTitle(R.string.save_painting_as);
					duplicateReferenceBuilder.setMessage(R.string.duplicate_item_message);
					duplicateReferenceBuilder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener()
					{
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	savePaintingAs(titleFinal);
	                    }
	                });

					duplicateReferenceBuilder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener()
					{
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	if(title1.compareTo("") != 0)
	                    	{
							    SharedPreferences.Editor editor = AppGlobals.prefs.edit();
				                editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
				                editor.commit();
				                
		                		AppGlobals.logDebug("do save painting: " + titleFinal);
	                        	savePainting1(new File(AppGlobals.paintingsDir + PreviewFile.subfolderOf(AppGlobals.currentFile) + titleFinal));
	                    	}
	                    }
					});

					AlertDialog tempDialog = duplicateReferenceBuilder.create();
					tempDialog.setCanceledOnTouchOutside(true);
					
					if(mActivityCallback != null && !mActivityCallback.isPaused())
						tempDialog.show();
				}
				else
				{		        	
					savePainting1(new File(AppGlobals.paintingsDir + PreviewFile.subfolderOf(AppGlobals.currentFile) + title1));
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		  final AlertDialog dialog = builder.create();
		  
		  // Enter hides the soft keyboard and presses OK. Returning true consumes the key so the
		  // field does not get a newline.
		  nameField.setOnKeyListener(new OnKeyListener(){
			  @Override
			  public boolean onKey(View v, int keyCode, KeyEvent event){
			     String nName = nameField.getText().toString().trim();
			       
			     AppGlobals.logDebug("String char length: " + nName.getBytes().length);
			     AppGlobals.logDebug("String String length: " + nName.length());

			     if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
			     {
			        InputMethodManager keyboard = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			        keyboard.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			        
			        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			       return true;
			     }

			     return false;
			  }
			});
		  
		  dialog.setCanceledOnTouchOutside(true);
		
		// Dialogs are shown only while the activity is not paused.
		if(mActivityCallback != null && !mActivityCallback.isPaused())
			dialog.show();
		dialog.getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Closes any open pop-up once the dialog is set up.
		closePopUp(false, false);
	}
	
	
	private class SavePaintingAndShareTask extends AsyncTask<Void, Integer, Void> {
		
	    /**
	     * The save runs here on the UI thread before the empty background step, so onPostExecute
	     * shares only after saving has finished.
	     */
	    protected void onPreExecute()
	    {
	    	doSavePaintingTask(MainView.PostSaveAction.NONE, null, "", true); 
	    }

		protected Void doInBackground(Void... params) {
			return null;
		}

		protected void onPostExecute(Void result)
		{
			AppGlobals.logDebug("-----------SavePaintingAndSharePtgTask onPostExecute: " + file.getAbsolutePath() + "[" + file.exists() + "]");
			
	        if(file != null && file.exists() && !path.equalsIgnoreCase(""))
	        {
	        	AppGlobals.logDebug("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
	        	sharePaintingFile(0, file, path);
	        }
		}		
		
		/**
		 * Set by the caller before execute(). Sharing is skipped if the file is missing or path is
		 * empty.
		 */
		File file;
		String path = "";
	}
	
	private void shareFile(int shareType)
	{
		boolean doShare = true;
		
		String fName = AppGlobals.getCurrentFileName();
		
	    if(!AppGlobals.currentFile.exists())
	    	return;
		
        String fileName = AppGlobals.currentFile.getAbsolutePath();
     	
     	File file  = new File(fileName);
     	
     	if(new File(fileName).exists())
     	{
     		// shareType 1 is JPEG and 2 is PNG. Both render the full canvas to a temporary export
     		// file. Type 0 shares the painting file itself.
     		if(shareType == 1 || shareType == 2) // jpg or png
     		{
     			try
     			{
    	  			long[] values = mActivityCallback.getCanvasSize();
   					long canvasWidth = values[0];
   					long canvasHeight = values[1];
					
	    			if(canvasWidth > 0 && canvasHeight > 0)
	    			{
		  				Bitmap bm = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
		  				values = mActivityCallback.renderToBitmap(bm, fileName, -1, -1);
		  				
	  					// render jpg with white background
		  				if(shareType == 1)
		  				{
			  				Bitmap bitmapWhiteBM = bm;
			  				bitmapWhiteBM = Bitmap.createBitmap(bitmapWhiteBM.getWidth(),bitmapWhiteBM.getHeight(), Bitmap.Config.ARGB_8888);
			  				bitmapWhiteBM.eraseColor(Color.WHITE);
			  				Bitmap newBit = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
			  				Canvas canvas = new Canvas(newBit);  
		  				
			  				canvas.drawBitmap(bitmapWhiteBM, new Matrix(), null);  
			  				canvas.drawBitmap(bm, new Matrix(), null);
			  				bm = newBit;
		  				}
		  				
		  			if(bm != null && bm.getWidth() > 0 && bm.getHeight() > 0)
		  			{	  				
		  				String filename = AppGlobals.getSharedExportPath(fName, shareType == 1);
		  				
		  				fileName = filename;
		  								  				
		  				FileOutputStream f = new FileOutputStream(filename);
		  				
		  				AppGlobals.logWarning("Filename :" + filename);
		  				
		  				if(shareType == 2)
		  					doShare = bm.compress(CompressFormat.PNG, 90, f);
		  				else
		  					doShare = bm.compress(CompressFormat.JPEG, 90, f);
		  				
		  				try
		  				{
							if(mActivityCallback != null)
								mActivityCallback.notifyFileSaved(filename);
			  				
			  				f.close();
			  				
			  				file = new File(filename);
		  				}
		  				catch(Exception e)
		  				{
		  					e.printStackTrace();
		  				}
		  			}
		  			else
		  				doShare = true;
    			}
    			else
    				doShare = true;
     			}
     			catch(Exception e)
     			{
     				doShare = true;
     				e.printStackTrace();}
     		}
     		else if(shareType == 0)
     		{

     			File file2 = new File(AppGlobals.defaultPaintingsDir + fName);
     			
     			AppGlobals.logDebug("int: " + file2.lastModified() + ", ext: " + file.lastModified());
     			
     			// Asks to save first if the engine wants a save prompt, no paintings are listed,
     			// or the stored dirty flag is set. Sharing then happens in
     			// SavePaintingAndShareTask after the save.
     			if( mActivityCallback.shouldPromptSave( 5, false) || AppGlobals.paintings.size() <= 0 || AppGlobals.prefs.getBoolean("CURRENT_PAINTING_DIRTY", false))
     			{
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					
	                builder.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
	                builder.setMessage(R.string.save_painting_message);

	                final File fileToShare = file;
	                final String pathToShare = fileName;
	                
	                builder.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
	  					public void onClick(DialogInterface dialog, int which) {

	                		AppGlobals.logDebug("-----------shareFile: " + fileToShare + " / " + pathToShare);
	  						SavePaintingAndShareTask task = new SavePaintingAndShareTask();
	  						String path = AppGlobals.paintingsDir + fName;
	  						task.file = new File(path);
	  						task.path = path;
	  						task.execute();
	  					}
	  				});

	  				builder.setNegativeButton(R.string.cancel, null);
	  				
	  				AlertDialog dialog1 = builder.create();
	
	  				if(mActivityCallback != null && !mActivityCallback.isPaused())
	  					dialog1.show();
	
	  				dialog1.setCanceledOnTouchOutside(true);
	  				
	  				// Prevents sharing the unsaved file now; the dialog's save button shares
	  				// later.
	  				doShare = false;
     			}
     		}
     	}
     	else
     		doShare = false;
		
		if(doShare)
			sharePaintingFile(shareType, file, fileName);
	}
	
	private void sharePainting(int shareType, boolean third)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

		alertBuilder.setTitle(R.string.share);
		AlertDialog dialog;
		
		// 0 shows the top-level menu, whose items reopen this method with 1 or 2. Any other value
		// returns before a dialog is created.
		switch(shareType)
		{
			case 0: //top level
				alertBuilder.setTitle(R.string.share);
		
				alertBuilder.setItems(getResources().getStringArray(R.array.gallery_export), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	switch(which)
				    	{
				    		case 0:
				    			sharePainting(1, true);
				    			break;
			    			case 1:
				    			sharePainting(2, true);
				    			break;
				    	}
				    }});
				
				alertBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertBuilder.create();
				
				if(mActivityCallback != null && !mActivityCallback.isPaused())
					dialog.show();
				break;
			case 1:
				alertBuilder.setTitle(R.string.share);
				 
				alertBuilder.setItems(getResources().getStringArray(R.array.gallery_export_picture), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	shareToPictures(which);
				    }
				});

				alertBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertBuilder.create();
				
				if(mActivityCallback != null && !mActivityCallback.isPaused())
					dialog.show();
				break;
			case 2:
				alertBuilder.setItems(getResources().getStringArray(R.array.gallery_export_share), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// The list position is passed straight through as the share type, so the
				    	// array order must stay painting, JPEG, PNG.
				    	shareFile(which);
				    }});
				alertBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertBuilder.create();

				if(mActivityCallback != null && !mActivityCallback.isPaused())
					dialog.show();
				break;
			default:
				return;
		}
		
		dialog.setCanceledOnTouchOutside(true);
		
	}	
}
