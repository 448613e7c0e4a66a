/*
 * A compound colour picker that keeps one colour in two forms, an ARGB int and an HSL float array,
 * and keeps RGB sliders, HSL sliders, a saturation/luminosity square and a vertical hue strip in
 * step with it. Every input path (a slider drag, a touch on the square or the strip, setColour)
 * first updates colour and colourHSL together, then calls refreshControls to push the values to
 * the other controls and move the two selector images. Slider drags and touches report a preview
 * to the listener while they go on and the final HSL array when they end. The square and strip
 * pixel sizes are read from the laid-out views, with bitmap sizes as a fallback before layout, and
 * are read again in onMeasure while any size is still zero or less.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.playstore.R;

public class PreciseColourPicker extends LinearLayout implements View.OnTouchListener{

    /**
     * Opaque red until a constructor or setColour replaces it.
     */
    int colour = 0xFFFF0000;
    /**
     * Index 0 is hue in 0..360, index 1 saturation in 0..1, index 2 luminosity in 0..1, as the
     * sliders and touches write them.
     */
    float[] colourHSL = new float[] {0,1,1};

    CustomSeekBar hueSlider;
    CustomSeekBar hueSliderSecondary;
    CustomSeekBar luminositySlider;
    CustomSeekBar saturationSlider;
    CustomSeekBar redSlider;
    CustomSeekBar greenSlider;
    CustomSeekBar blueSlider;

    LinearLayout colourPreview;

    LinearLayout pickerMain;
    ImageView mainSelector;
    ImageView smallSelector;

    private ColourChangedListener colourChangedListener;

    /**
     * Half the selector image width, subtracted from a point so the selector is centred on it.
     */
    int selectorHalfSize = 0;

    /**
     * Initial value only; setupViews replaces it with the square's width, or the overlay bitmap's
     * width before layout.
     */
    int mainPickerSize = 250;

    /**
     * Initial value only; setupViews replaces it with the strip's height, or the hue bitmap's
     * height before layout.
     */
    int huePickerHeight = 250;

    /**
     * Tells refreshControls which slider the user is dragging so it leaves that one alone. Without
     * this, values round through the other scale: red at progress 50 becomes 127, and 127/2.55
     * gives 49, so the slider would jump back under the finger.
     */
    private enum SliderType{
        RED,
        GREEN,
        BLUE,
        HUE,
        SATURATION,
        LUMINOSITY
    }


    /**
     * Takes the starting colour as an extra argument; the HSL form is derived before setupViews
     * runs, because setupViews ends with a refreshControls that reads both forms.
     */
    public PreciseColourPicker(Context context, AttributeSet attrs, int defStyle, int colour) {
        super(context, attrs, defStyle);

        this.colour = colour;
        this.colourHSL = AppGlobals.colorToHsl(colour);

        // inflate the picker layout
        LinearLayout.inflate(context, R.layout.preceise_colour_picker, this);

        setupViews();
    }

    public PreciseColourPicker(Context context, AttributeSet attrs) {
        // The XML constructor starts the picker on opaque red.
        this(context, attrs, 0, 0xFFFF0000);
    }

    /**
     * Maps the current colour onto every slider's 0..100 range, skipping the slider named by
     * sliderChanged (none when it is null): hue/3.6, saturation and luminosity ×100, and each RGB
     * channel/2.55. Example: hue 180 gives 50 and red 255 gives 100.
     */
    private void refreshControls(SliderType sliderChanged){
        int r = Color.red(colour);
        int g = Color.green(colour);
        int b = Color.blue(colour);

        if(hueSlider != null && sliderChanged != SliderType.HUE)
            hueSlider.setProgress((int)(colourHSL[0]/3.6f));

        if(hueSliderSecondary != null && sliderChanged != SliderType.HUE)
            hueSliderSecondary.setProgress((int) (colourHSL[0]/3.6f));

        if(luminositySlider != null && sliderChanged != SliderType.LUMINOSITY)
            luminositySlider.setProgress((int)(colourHSL[2]*100));

        if(saturationSlider != null && sliderChanged != SliderType.SATURATION)
            saturationSlider.setProgress((int)(colourHSL[1]*100));

        if(redSlider != null && sliderChanged != SliderType.RED)
            redSlider.setProgress((int)(r/2.55f));

        if(greenSlider != null && sliderChanged != SliderType.GREEN)
            greenSlider.setProgress((int)(g/2.55f));

        if(blueSlider != null && sliderChanged != SliderType.BLUE)
            blueSlider.setProgress((int)(b/2.55f));

        if(colourPreview != null)

            colourPreview.setBackgroundColor(colour);

        // The square's background is the current hue at full saturation and half luminosity, so
        // only the hue changes it.
        float[] hsl = new float[] {colourHSL[0], 1, 0.5f};

        if(pickerMain != null)
            pickerMain.setBackgroundColor(AppGlobals.hslArrayToColor(hsl));

        // Before layout, getWidth and getHeight return 0; the sizes are read again here until all
        // of them are positive.
        if(mainPickerSize <= 0 || selectorHalfSize <= 0 || huePickerHeight <= 0)
        {
            if(mainSelector!=null)
                selectorHalfSize = mainSelector.getWidth()/2;

            if(findViewById(R.id.preceise_colour_picker_main)!=null) {

                mainPickerSize = findViewById(R.id.preceise_colour_picker_main).getWidth();
            }

            if(findViewById(R.id.precise_hue_chooser_layout)!=null){
                huePickerHeight = findViewById(R.id.precise_hue_chooser_layout).getHeight();
            }


        }

        if(mainSelector!=null) {
            // Luminosity runs left to right and saturation bottom to top. Example: size 189, half
            // size 10, L 0.5, S 1 gives x 84.5 and y -10, so the selector is centred on the top
            // edge.
            float x = colourHSL[2]*mainPickerSize - selectorHalfSize;
            float y = mainPickerSize - (colourHSL[1] * mainPickerSize) - selectorHalfSize;
            mainSelector.setX(x);
            mainSelector.setY(y);
        }

        // Hue runs top to bottom along the strip: with a strip height of 300, hue 90 puts the
        // centre at y 75.
        if(smallSelector != null)
            smallSelector.setY(((colourHSL[0]/360)*huePickerHeight) - selectorHalfSize);
    }

    private void setupViews() {

        hueSlider = (CustomSeekBar)findViewById(R.id.preceise_picker_hue_slider);
        hueSliderSecondary = (CustomSeekBar)findViewById(R.id.preceise_picker_hue_slider_1);
        luminositySlider = (CustomSeekBar)findViewById(R.id.preceise_picker_luminosity_slider);
        saturationSlider = (CustomSeekBar)findViewById(R.id.preceise_picker_saturation_slider);
        redSlider = (CustomSeekBar)findViewById(R.id.preceise_picker_red_slider);
        greenSlider = (CustomSeekBar)findViewById(R.id.preceise_picker_green_slider);
        blueSlider = (CustomSeekBar)findViewById(R.id.preceise_picker_blue_slider);

        colourPreview = (LinearLayout)findViewById(R.id.precise_picker_colour_preview);

        pickerMain = (LinearLayout)findViewById(R.id.preceise_colour_picker_main);
        mainSelector = (ImageView)findViewById(R.id.preceise_colour_picker_selector_main);
        smallSelector = (ImageView)findViewById(R.id.preceise_colour_picker_selector_small);

        // Before layout this width is 0; the value is overwritten below in any case.
        if(mainSelector != null)
            selectorHalfSize = mainSelector.getWidth()/2;
        if(findViewById(R.id.preceise_colour_picker_main)!=null) {

            mainPickerSize = findViewById(R.id.preceise_colour_picker_main).getWidth();

            // The overlay bitmap's width stands in for the square's size until the view has been
            // measured.
            if(mainPickerSize <= 0){
                mainPickerSize = BitmapFactory.decodeResource(getResources(), R.drawable.preceise_picker_overlay_189).getWidth();
            }
        }

        if(findViewById(R.id.precise_hue_chooser_layout)!=null){
            huePickerHeight = findViewById(R.id.precise_hue_chooser_layout).getHeight();


            if(huePickerHeight <= 0){
                huePickerHeight = BitmapFactory.decodeResource(getResources(), R.drawable.colours90_smaller).getHeight();
            }
        }

        Bitmap smallb = BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour);

        // Always overwrites the value taken from mainSelector above, so the selector size comes
        // from this bitmap.
        selectorHalfSize = smallb.getWidth()/2;

        if(pickerMain!= null)
            pickerMain.setOnTouchListener(this);

        if(findViewById(R.id.precise_hue_chooser)!=null)

            findViewById(R.id.precise_hue_chooser).setOnTouchListener(this);

        // The first sync runs before any listener is attached, so it cannot call back into
        // onSliderChanged.
        refreshControls(null);

        CustomSeekBarListener sliderListener = new CustomSeekBarListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
                onSliderChanged(seekBar, progress, fromUser);

            }

            @Override
            public void onStartTrackingTouch(CustomSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CustomSeekBar seekBar) {
                notifyColourListener(true);
            }
        };

        // No null checks here: the inflated layout must contain all seven sliders, or setup fails.
        redSlider.setOnSeekBarChangeListener(sliderListener);
        greenSlider.setOnSeekBarChangeListener(sliderListener);
        blueSlider.setOnSeekBarChangeListener(sliderListener);
        hueSlider.setOnSeekBarChangeListener(sliderListener);
        hueSliderSecondary.setOnSeekBarChangeListener(sliderListener);
        luminositySlider.setOnSeekBarChangeListener(sliderListener);
        saturationSlider.setOnSeekBarChangeListener(sliderListener);


    }

    /**
     * Only user drags change the colour; progress changes with fromUser false are ignored. RGB
     * sliders rebuild colour and then derive a new HSL array, while HSL sliders edit the array in
     * place and derive colour from it.
     */
    private void onSliderChanged(CustomSeekBar seekBar, int progress, boolean fromUser){

        if(fromUser) {
            int r = Color.red(colour);
            int g = Color.green(colour);
            int b = Color.blue(colour);

            // Left unchanged only for the luminosity slider, which has no assignment of its own
            // below.
            SliderType slider = SliderType.LUMINOSITY;

            switch (seekBar.getId()) {

                case R.id.preceise_picker_red_slider:
                    // Progress 0..100 is scaled to a channel 0..255: 100 gives 255, and 50 gives
                    // 127 after truncation.
                    colour = Color.rgb((int)(progress * 2.55f), g, b);
                    slider = SliderType.RED;
                    this.colourHSL = AppGlobals.colorToHsl(colour);
                    break;

                case R.id.preceise_picker_green_slider:
                    colour = Color.rgb(r, (int)(progress * 2.55f), b);
                    slider = SliderType.GREEN;
                    this.colourHSL = AppGlobals.colorToHsl(colour);
                    break;

                case R.id.preceise_picker_blue_slider:
                    colour = Color.rgb(r, g, (int)(progress * 2.55f));
                    slider = SliderType.BLUE;
                    this.colourHSL = AppGlobals.colorToHsl(colour);
                    break;

                case R.id.preceise_picker_hue_slider:
                    // Progress 0..100 is scaled to degrees: 50 gives hue 180.
                    colourHSL[0] = progress * 3.6f;
                    colour = AppGlobals.hslArrayToColor(colourHSL);
                    slider = SliderType.HUE;
                    break;

                case R.id.preceise_picker_hue_slider_1:
                    colourHSL[0] = progress * 3.6f;
                    colour = AppGlobals.hslArrayToColor(colourHSL);
                    slider = SliderType.HUE;
                    break;

                case R.id.preceise_picker_luminosity_slider:
                    colourHSL[2] = ((float) progress) / 100;
                    colour = AppGlobals.hslArrayToColor(colourHSL);
                    break;

                case R.id.preceise_picker_saturation_slider:
                    colourHSL[1] = ((float) progress) / 100;
                    colour = AppGlobals.hslArrayToColor(colourHSL);
                    slider = SliderType.SATURATION;
                    break;

                default: break;
            }

            refreshControls(slider);
            notifyColourListener(false);
        }
    }

    /** Tells the listener of a change the user makes: a preview while it goes on, the colour once it ends. */
    private void notifyColourListener(boolean done) {
        // The listener gets the picker's own colourHSL array, not a copy.
        if (colourChangedListener == null)
            return;
        if (done)
            colourChangedListener.onColourChanged(colourHSL);
        else
            colourChangedListener.onColourPreview(colourHSL);
    }

    void onValueChanged(float newValue) {
    }

    /**
     * Returns the internal array itself: hue, saturation and luminosity edits change it in place,
     * while RGB edits and setColour replace it with a new array.
     */
    public float[] getColourHSL(){

        return this.colourHSL;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Switch to a horizontal layout on short screens
        if (newConfig.screenHeightDp < 600) {

            ((LinearLayout)findViewById(R.id.preceise_colour_picker_base_layout)).setOrientation(LinearLayout.HORIZONTAL);

            // Only one of the two hue sliders is shown at a time, matching the layout orientation.
            if(hueSlider!=null)
                hueSlider.setVisibility(GONE);

            if(hueSliderSecondary!=null)
                hueSliderSecondary.setVisibility(VISIBLE);

            if(findViewById(R.id.preceise_colour_picker_padding_layout)!=null)
                findViewById(R.id.preceise_colour_picker_padding_layout).setVisibility(VISIBLE);


        } else {

            ((LinearLayout)findViewById(R.id.preceise_colour_picker_base_layout)).setOrientation(LinearLayout.VERTICAL);

            if(hueSlider!=null)
                hueSlider.setVisibility(VISIBLE);

            if(hueSliderSecondary!=null)
                hueSliderSecondary.setVisibility(GONE);

            if(findViewById(R.id.preceise_colour_picker_padding_layout)!=null)
                findViewById(R.id.preceise_colour_picker_padding_layout).setVisibility(GONE);

        }


    }

    /**
     * Once layout has given the views real sizes, the sizes are read again and the controls
     * refreshed, so the selectors move from their pre-layout positions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        AppGlobals.logDebug("onMeasure");

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(mainPickerSize <= 0 || selectorHalfSize <= 0 || huePickerHeight <= 0)
        {
            AppGlobals.logDebug("onMeasure2");
            if(mainSelector!=null)
                selectorHalfSize = mainSelector.getWidth()/2;

            if(findViewById(R.id.preceise_colour_picker_main)!=null) {

                mainPickerSize = findViewById(R.id.preceise_colour_picker_main).getWidth();

            }

            if(findViewById(R.id.precise_hue_chooser_layout)!=null){
                huePickerHeight = findViewById(R.id.precise_hue_chooser_layout).getHeight();
            }


        }

        refreshControls(null);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()){
            case R.id.preceise_colour_picker_main:

                // Touches outside the square are clamped to its edges: with size 200, a touch at
                // (-20, 300) is treated as (0, 200) and gives luminosity 0 and saturation 0.
                float x = Math.min(mainPickerSize, Math.max(0,event.getX()));
                float y = Math.min(mainPickerSize, Math.max(0,event.getY()));

                colourHSL[2] = x/mainPickerSize;

                // Inverted so the top edge means full saturation: with size 200, y 150 gives
                // (200-150)/200 = 0.25.
                colourHSL[1] = (mainPickerSize - y) / mainPickerSize;

                AppGlobals.logWarning("onTouch: event.getX()/event.getY(): " + event.getX() + " / " + event.getY());
                AppGlobals.logWarning("onTouch: mainPickerSize: " + mainPickerSize);
                AppGlobals.logDebug("onTouch: preceise_colour_picker_main: " + colourHSL[0] + " / " + colourHSL[1] + " / " + colourHSL[2]);

                // Hue is unchanged by this touch; only saturation and luminosity were set above.
                colour = AppGlobals.hslArrayToColor(colourHSL);

                refreshControls(null);
                // Down and move events send previews; only up or cancel sends the final colour.
                notifyColourListener(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);

                // Consuming the down event is what keeps the move and up events coming to this
                // listener.
                return true;
            case R.id.precise_hue_chooser:

                float h = Math.min(huePickerHeight, Math.max(0,event.getY()));

                // The clamped touch height maps to 0..360 degrees: height 300 and y 75 give hue
                // 90.
                this.colourHSL[0] = (h/huePickerHeight)*360;

                AppGlobals.logWarning("onTouch: event.getX()/event.getY(): " + event.getX() + " / " + event.getY());
                AppGlobals.logWarning("onTouch: verticalPickerHeight: " + huePickerHeight);
                AppGlobals.logDebug("onTouch: precise_hue_chooser: " + colourHSL[0] + " / " + colourHSL[1] + " / " + colourHSL[2]);

                colour = AppGlobals.hslArrayToColor(colourHSL);

                refreshControls(null);
                notifyColourListener(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);

                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the colour from code and refreshes every control, but does not notify the listener.
     */
    public void setColour(int color){
        this.colour = color;
        this.colourHSL = AppGlobals.colorToHsl(color);
        refreshControls(null);
    }

    public void setOnColourChangedListener(ColourChangedListener l){
        this.colourChangedListener = l;
    }

}
