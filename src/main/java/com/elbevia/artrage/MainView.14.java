package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Root layout of the painting screen. It builds the option dialogs for references, layers,
 * swatches and presets, routes engine progress to the save and load tasks, and opens and closes
 * pop-ups. The lint suppression covers Integer-keyed maps.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, CustomSeekBarListener {
    public Context mContext;
    protected ImageEngine mActivityCallback;
    protected ProgressDialog progressDialog;
    protected FrameLayout fullLayout;
    protected RefsCanvas refsCanvas;
    protected ColourPod colourPod;

    static SwatchAdapter swatchAdapter;
    /**
     * Static, so every MainView instance shares one reference list, and it outlives any single
     * view.
     */
    protected static List<RefData> refsCollection = new ArrayList<>();

    PresetManager presetManager;


    TracingManager tracingManager;
    LayersManager layersManager;

    protected boolean initiated;


    private SavePaintingTask savePaintingTask = new SavePaintingTask();
    private FirstLoadTask firstLoadTask = new FirstLoadTask();
    /**
     * -1 when no task is running. showProgress treats 1 as saving and 5 as loading and ignores
     * every other value.
     */
    int currentTask = -1;

    /**
     * Milliseconds since the epoch, stamped when the save prompt becomes visible; 0 until the
     * prompt is first shown.
     */
    long savePromptTimeStarted = 0;
    /**
     * Set while a pop-up is being opened or closed, so repeated taps are dropped until the pop-up
     * has been positioned.
     */
    boolean processingPopUp;
    int currentlyOpenPopUpId;
    /**
     * Keeps the import/photo choice from being stacked; cleared by a timer one second after it is
     * set.
     */
    boolean alreadyShowingChoice;



    /**
     * Builds an options dialog chosen by the view's id. Every branch shows its dialog only while
     * the activity is not closing.
     */
    public void showListOfOptions(final View view){
        if(view!=null){
            FirebaseCrashlytics.getInstance().log("MainView showListOfOptions id: "+getResources().getResourceName(view.getId()));
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog tempDialog;
        int index;

        AlertDialog optionsdialog;
        switch(view.getId()) {
            case R.id.ref_menu:
                builder.setTitle(R.string.refs_options);
                
                String[] refOptions = getResources().getStringArray(R.array.single_ref_options_array);


                // Stays -1 when the tag is not a number, which skips the label swap below.
                index = -1;
                try{
                    index = Integer.parseInt(view.getTag().toString());
                } catch (NumberFormatException ex) {  }

                if(index>=0){
                    if(!refsCanvas.isRefSelected(index)){
                        // For an unselected reference, the second entry offers to show the image
                        // instead of the default label.
                        refOptions[1] = getResources().getString(R.string.show_ref);
                    }
                }
                // Show the options for this reference image.
                builder.setItems(refOptions,
                        new DialogInterface.OnClickListener(){

                            public void onClick(DialogInterface dialog, int which) {
                                if(view.getTag()!=null){
                                    // Defaults to 0 rather than -1, so a tag that is not a number
                                    // makes these actions use the first reference.
                                    int index = 0;
                                    try{
                                        index = Integer.parseInt(view.getTag().toString());
                                    } catch (NumberFormatException ex) {  }

                                    switch(which){
                                        case 0:{

                                            refsCanvas.fitRefToScreen(index);
                                            refsCanvas.invalidate();
                                            setRefsListHeight();
                                            break;
                                        }case 1:{

                                            toogleRefVisibility(index);
                                            refsCanvas.invalidate();
                                            updateRefsPopUp();
                                            break;
                                        }case 2:{

                                            deleteThisRefImage(index);

                                            break;
                                        }case 3:{

                                            // Bounds check, because the list may have shrunk since
                                            // the menu was built.
                                            if(index>=0){
                                                if(index<refsCollection.size()){
                                                    if(!mActivityCallback.setTracingImage(0L, refsCollection.get(index).getBitmap())){
                                                        AppGlobals.logDebug("Could not convert reference image #" + index +" to tracing image");
                                                    }else{
                                                        boolean tracein  = mActivityCallback.getBooleanSetting(6L, true);

                                                        colourPod.setTracingEnabled(tracein, false);

                                                        tracingManager.updateTraceImage();

                                                        onClick(fullLayout.findViewById(R.id.ic_refs));
                                                    }
                                                }

                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                tempDialog = builder.create();
                tempDialog.setCanceledOnTouchOutside(true);

                if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                    tempDialog.show();
                }
                break;

            case R.id.refs_settings_button:
                builder.setTitle(R.string.refs_options);

                ArrayList<CharSequence> options = new ArrayList<>();
                options.add(getResources().getString(R.string.new_reference));
                String[] permanentOptions = getResources().getStringArray(R.array.refs_options_array);
                for(String s : permanentOptions){
                    options.add(s);
                }

                List<Integer> disabledIds = new ArrayList<>();

                // Entries 1 to 3 (hide all, show all, delete all) need at least one reference.
                // Entry 0 is the "new reference" item added at the front, so list positions match
                // the switch cases below.
                if(refsCollection == null ||refsCollection.size()==0){
                    disabledIds.add(1);
                    disabledIds.add(2);
                    disabledIds.add(3);
                }

                CheckedListAdapter optionsAdapter = new CheckedListAdapter(mContext, android.R.layout.simple_list_item_1, options.toArray(new String[0]), disabledIds, null, null);

                ListView lstview = new ListView(mContext);
                lstview.setAdapter(optionsAdapter);
                builder.setView(lstview);

                builder.setNegativeButton(R.string.cancel, null);
                tempDialog = builder.create();
                tempDialog.setCanceledOnTouchOutside(true);

                final AlertDialog tempDialog2 = tempDialog;
                lstview.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                                switch (index){
                                    case 0:{
                                        // The "ref" tag makes the choice dialog use the reference
                                        // title and pass "ref" on, instead of "trace".
                                        view.setTag("ref");
                                        showNewRefTraceChoice(view);

                                        break;
                                    }case 1:{
                                        refsCanvas.setAllRefsVisibility(false);
                                        setAllRefsVisible(false);
                                        refsCanvas.invalidate();
                                        updateRefsPopUp();
                                        break;
                                    }case 2:
                                        refsCanvas.setAllRefsVisibility(true);
                                        setAllRefsVisible(true);
                                        refsCanvas.invalidate();
                                        updateRefsPopUp();
                                        break;
                                    case 3:
                                        // Passes -1 instead of a reference index.
                                        deleteThisRefImage(-1);
                                        break;

                                }
                                tempDialog2.dismiss();
                            }
                        }
                );

                if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                    tempDialog2.show();
                }
                break;

            case R.id.single_layer_settings:{
                // -1 means the tag gave no layer, and the dialog is not built.
                int layerId = -1;
                String tempTag = view.getTag().toString();
                if(tempTag!=null){
                    layerId = Integer.parseInt(tempTag);
                }

                if(layerId==-1){
                    break;
                }

                builder.setTitle(R.string.layer_options);

                ListView optionsList = new ListView(mContext);

                List<Integer> disabledItems = new ArrayList<>();
                String[] tempOptions = getResources().getStringArray(R.array.single_layer_options_array);

                // Disabled-item positions refer to single_layer_options_array. The first layer
                // never gets entry 5.
                if(layerId == 0){
                    disabledItems.add(5);
                }
                if(mActivityCallback.getLayerProperty(9L,(long)layerId)==0.0f){
                    disabledItems.add(4);
                }
                if(mActivityCallback.getLayerProperty(8L, layerId)==0.0f){
                    disabledItems.add(3);
                }

                List<Integer> checkedItems = new ArrayList<>();
                if(mActivityCallback.getLayerProperty(6L, layerId)==1.0f){
                    checkedItems.add(0);
                }

                AppGlobals.logDebug("LayerID: " + layerId + ",  blend: " + (int)mActivityCallback.getLayerProperty(4L,(long)layerId)
                        + ", bump: " + (int)mActivityCallback.getLayerProperty(5L,(long)layerId));

                // The blend value goes through findBlendMode to get an index into blendmodes. The
                // bump value is used directly as an index, so it must lie within bumpmodes.
                tempOptions[1] = getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[findBlendMode((int)mActivityCallback.getLayerProperty(4L, (long)layerId))];
                tempOptions[2] = getResources().getString(R.string.bump_mode) + ": " + getResources().getStringArray(R.array.bumpmodes)[(int)mActivityCallback.getLayerProperty(5L, (long)layerId)];

                optionsList.setAdapter(new CheckedListAdapter(mContext, android.R.layout.simple_list_item_1, tempOptions, disabledItems, checkedItems, null));

                LayoutInflater inflater = LayoutInflater.from(mContext);
                ViewGroup container = new LinearLayout(mContext);
                LinearLayout mainlayout = (LinearLayout) inflater.inflate(R.layout.single_layer_popup, container, false);
                mainlayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout optionsLayout = (LinearLayout) mainlayout.findViewById(R.id.single_layer_options_list);
                if(optionsLayout!=null){
                    optionsLayout.addView(optionsList);
                }

                CustomSeekBar opacitySeekBar = (CustomSeekBar) mainlayout.findViewById(R.id.single_layer_opacity_bar);
                if (opacitySeekBar != null) {
                    opacitySeekBar.setTag(view.getTag());
                }

                // The layer property is a 0 to 1 fraction shown as a percentage: 0.75 becomes
                // progress 75.
                opacitySeekBar.setProgress((int)(mActivityCallback.getLayerProperty(1L, (long)layerId)*100));
                final int layerIdInt = layerId;
                opacitySeekBar.setOnSeekBarChangeListener(new CustomSeekBarListener() {
                    @Override
                    public void onStartTrackingTouch(CustomSeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStopTrackingTouch(CustomSeekBar seekBar) {
                        // Written back only when the drag ends, as progress/100: 75 becomes 0.75.
                        // Intermediate positions never reach the engine.
                        mActivityCallback.setLayerProperty(3001000289L, ((float)seekBar.getProgress())/100, layerIdInt);
                    }
                });

                builder.setView(mainlayout);

                builder.setNegativeButton(R.string.close, null);
                optionsdialog = builder.create();
                final AlertDialog tempDialog3 = optionsdialog;
                final int layerIdInt2 = layerId;
                optionsList.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                layersManager.onLayerOptionSelected(optionManuallySelected, layerIdInt2);
                                // Entry 6 also closes the open pop-up after the layer action runs.
                                if(optionManuallySelected==6){
                                    closePopUp(true, false);
                                }
                                tempDialog3.dismiss();
                            }
                        }
                );

                optionsdialog.setCanceledOnTouchOutside(true);

                if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                    optionsdialog.show();
                }
                break;
            }case R.id.layers_settings_button:
                builder.setTitle(R.string.layer_options);

                ListView optionsList = new ListView(mContext);

                List<Integer> disabledItems = new ArrayList<>();
                // Entry 3 is disabled unless the document property is above 1.
                if(mActivityCallback.getDocumentProperty(1L) <=1){
                    disabledItems.add(3);
                }
                // Pasting (entry 2) is offered only when the clipboard image file exists on disk.
                String tempPath = MainActivity.getClipboardImagePath();
                File testFile = new File(tempPath);
                if(!testFile.exists()){
                    disabledItems.add(2);
                }

                List<Integer> checkedItems = new ArrayList<>();
                if(mActivityCallback.getBooleanSetting(7L, true)){
                    checkedItems.add(6);
                }


                // Left and right padding is 1.5 times normal_padding (16px gives 24px); top and
                // bottom stay 0.
                double padding2 = getResources().getDimension(R.dimen.normal_padding);
                double topPadding2 = 0;
                double padding3 = getResources().getDimension(R.dimen.normal_padding);
                double bottomPadding2 = 0;
                optionsList.setPadding((int)(1.5*padding2),(int)topPadding2,(int)(1.5*padding3),(int)bottomPadding2);

                optionsList.setAdapter(new CheckedListAdapter(mContext, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.all_layers_options_array), disabledItems, checkedItems, null));
                builder.setView(optionsList);

                builder.setNegativeButton(R.string.close, null);
                optionsdialog = builder.create();
                final AlertDialog tempDialog4 = optionsdialog;
                optionsList.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                layersManager.onLayerMenuAction(optionManuallySelected);
                                if(optionManuallySelected==5){
                                    closePopUp(true, false);
                                }
                                tempDialog4.dismiss();
                            }
                        }
                );

                optionsdialog.setCanceledOnTouchOutside(true);
                if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                    optionsdialog.show();
                }
                break;
            case R.id.swatch_settings_button:
                // With no swatches, no dialog is shown at all.
                if(swatchAdapter.swatches.size()>0){
                    builder.setTitle(R.string.swatch_options);

                    ListView optionsList2 = new ListView(mContext);


                    List<Integer> checkedItems2 = new ArrayList<>();
                    // The stored sort key is one above the list position. Choosing position 2
                    // sorts with key 3, and key 3 later checks position 2 again. The default -1
                    // checks nothing.
                    int sortTypeKey = AppGlobals.prefs.getInt("GLOBAL_SWATCHES_SORT", -1);
                    if(sortTypeKey>-1){
                        checkedItems2.add(sortTypeKey-1);
                    }
                    optionsList2.setAdapter(new CheckedListAdapter(mContext, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.swatch_options_array), null, checkedItems2, null));


                    builder.setView(optionsList2);

                    builder.setNegativeButton(R.string.cancel, null);
                    optionsdialog = builder.create();
                    final AlertDialog swatchDialog = optionsdialog;
                    optionsList2.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                    swatchDialog.dismiss();

                                    // Positions 6 and 7 are actions, not sort orders, so they
                                    // never reach sortSwatches.
                                    if(optionManuallySelected==7){
                                        setSwatchSelectionMode(true, true);
                                    }else if(optionManuallySelected==6){
                                        swatchAdapter.showDeleteAllDialog();
                                    } else {
                                        swatchAdapter.sortSwatches(optionManuallySelected+1);
                                    }
                                }
                            }
                    );

                    optionsdialog.setCanceledOnTouchOutside(true);
                    if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                        optionsdialog.show();
                    }
                }
                break;
            case R.id.presets_menu:
                builder.setTitle(R.string.preset_options);

                ListView optionsList3 = new ListView(mContext);
                List<Integer> disabledItems3 = new ArrayList<>();
                // Entry 1 (preset selection mode) needs at least one preset.
                if(presetManager.presets.size()<1){

                    disabledItems3.add(1);
                }

                padding2 = getResources().getDimension(R.dimen.normal_padding);
                topPadding2 = 0;
                padding3 = getResources().getDimension(R.dimen.normal_padding);
                bottomPadding2 = 0;
                optionsList3.setPadding((int)(1.5*padding2),(int)topPadding2,(int)(1.5*padding3),(int)bottomPadding2);
                optionsList3.setAdapter(new CheckedListAdapter(mContext, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.preset_options_array), disabledItems3, null, null));

                builder.setView(optionsList3);

                builder.setNegativeButton(R.string.cancel, null);
                optionsdialog = builder.create();
                final AlertDialog tempDialog3 = optionsdialog;
                optionsList3.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int optionManuallySelected, long id) {
                                tempDialog3.dismiss();

                                if(optionManuallySelected==1){
                                    setPresetSeletionMode(true, true);
                                }else if(optionManuallySelected==0){
                                    presetManager.showAllPresets();
                                }
                            }
                        }
                );

                optionsdialog.setCanceledOnTouchOutside(true);
                if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                    optionsdialog.show();
                }
                break;

            case R.id.trace_settings:
                tracingManager.showTracingOptions();

                break;
        }
    }

    /**
     * Posted so the toast is shown on the UI thread, whichever thread reports low memory.
     */
    public void showMemoryWarning() {
        post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(mContext, getResources().getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Offers import or camera for the given view, at most once per second. The reset runs on the
     * Timer's own thread, not the UI thread.
     */
    void showNewRefTraceChoice(final View view){
        if(!alreadyShowingChoice){
            alreadyShowingChoice = true;
            // Block repeated choice dialogs for one second
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    alreadyShowingChoice = false;
                }
            }, 1000);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if(view.getId()==R.id.import_painting){
                builder.setTitle(R.string.import_image);
            } else {
                // The title is the reference one only when the tag is exactly "ref"; any other
                // tag, including none, gives the trace title.
                builder.setTitle(((view.getTag() != null) && (view.getTag().toString().compareTo("ref") == 0)) ? R.string.new_reference : R.string.new_trace);
            }
            builder.setPositiveButton(R.string.import_image, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    if(view.getId()==R.id.import_painting){
                        // The tag is rewritten to "import", "ref" or "trace" before the hand-off,
                        // so the receiver can tell what the image is for.
                        view.setTag("import");
                    } else {
                        view.setTag(((view.getTag() != null) && (view.getTag().toString().compareTo("ref") == 0)) ? "ref" : "trace");
                    }

                    ((MainActivity)getContext()).onLoadImage(view);
                }
            });
            builder.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(view.getId()==R.id.import_painting){
                        view.setTag("import");
                    } else {
                        view.setTag(((view.getTag() != null) && (view.getTag().toString().compareTo("ref") == 0)) ? "ref" : "trace");
                    }

                    mActivityCallback.takePhoto(view);
                }
            });
            AlertDialog dialog = builder.create();
            if(mActivityCallback!=null&&!mActivityCallback.isActivityClosing()){
                dialog.show();
            }
            dialog.setCanceledOnTouchOutside(true);
        }
    }


    /**
     * Called with engine progress. Before start-up finishes, only values strictly between 40 and
     * 100 reach the first-load task; afterwards the value is routed by currentTask. Thrown Errors
     * are swallowed so progress reporting cannot end the caller.
     */
    public void showProgress(long step, long progress, String activity) {
        try{
            if(!initiated){
                if(progress>40&&progress<100){
                    firstLoadTask.onProgressUpdate((int)progress);
                }
            } else {
                switch (currentTask){
                    case 1:
                        //saving
                        if(progressDialog.getProgress()<progress){
                            savePaintingTask.onProgressUpdate((int)progress);
                        }

                        break;
                    case 5:
                        //loading
                        firstLoadTask.onProgressUpdate((int)progress);
                        break;
                }
            }

        } catch (Error ignored){

        }
    }

    /**
     * The layout is looked up before posting so that nothing is queued when the prompt is absent.
     * The timestamp and visibility change run on the UI thread.
     */
    void showSavePrompt(){
        if(fullLayout.findViewById(R.id.save_prompt_layout)!=null){
            post(new Runnable() {
                @Override
                public void run() {
                    savePromptTimeStarted = new Date().getTime();
                    fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(VISIBLE);
                    AppGlobals.logDebug("Show Save Prompt");
                }
            });
        }
    }



    /**
     * A throwaway view carries the ref_menu id and the index as its tag, so showListOfOptions
     * takes the reference branch and parses the index back from the tag.
     */
    public void showRefMenu(int refIndex) {
        View view = new View(mContext);
        view.setTag(refIndex);
        view.setId(R.id.ref_menu);
        showListOfOptions(view);
    }


    /**
     * Does nothing until start-up finishes or while another pop-up change is in progress. Tapping
     * the control of the open pop-up closes it.
     */
    void showPopUp(View view){
        if(initiated&&!processingPopUp){
            processingPopUp = true;

            if(currentlyOpenPopUpId==view.getId()){
                closePopUp(true, false);
                processingPopUp = false;
            } else {
                showPopUp1(view);
                final View finalView = view;
                // Positioning is posted to run after showPopUp1 returns. The busy flag stays set
                // until then, so taps in between are ignored.
                post(new Runnable() {
                    @Override
                    public void run() {
                        positionPopup(finalView);
                        processingPopUp = false;
                    }
                });
            }
        }
    }

    /**
     * Ids not present in the layout are ignored.
     */
    void showPopUpById(int id){
        if(fullLayout.findViewById(id)!=null){
            showPopUp(fullLayout.findViewById(id));
        }
    }

    /**
     * Hides both pod containers while the icon picker is shown. Clearing the holder first keeps
     * exactly one picker layout in it, and touches on the picker go to this view's onTouch.
     */
    public void showPresetIconPicker(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup container = null;
        LinearLayout iconLayout = (LinearLayout) inflater.inflate(R.layout.new_preset_icon_layout, container);

        fullLayout.findViewById(R.id.podsLayout).setVisibility(GONE);
        fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(GONE);

        ((FrameLayout)fullLayout.findViewById(R.id.newPresetIconHolder)).removeAllViews();
        ((FrameLayout)fullLayout.findViewById(R.id.newPresetIconHolder)).addView(iconLayout);
        fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);
        fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(VISIBLE);
    }

}
