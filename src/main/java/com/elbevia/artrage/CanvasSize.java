/*
 * Describes a named canvas size and turns it into text. toString packs the fields into a
 * semicolon-separated string, and toStringSet does the same for a list. parseList builds the
 * standard sizes from their names, fitted to the screen aspect ratio read from AppGlobals.display.
 * NameComparator orders sizes by name, ignoring case.
 */
package com.elbevia.artrage;

import android.graphics.Point;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CanvasSize 
{
    private final String separator = ";";
    
    /** All canvas sizes have a name */
    private String name = "";

    /** Width of the canvas */
    private int width = 0;

    /** Height of the canvas */
    private int height = 0;

    private String tag = "";

    private boolean landscape = false;

    public CanvasSize(String _name, int _width, int _height, String _tag, boolean _isLandscapeDependant)
    {
        name = _name;
        width = _width;
        height = _height;
        tag = _tag;
        landscape = _isLandscapeDependant;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "A;1024;576;;1" for an empty tag with the landscape flag set.
        return name + separator + width + separator + height + separator + tag + separator + (landscape ? "1" : "0");
    }

    public static Set<String> toStringSet(List<CanvasSize> sizes)
    {
        // Equal strings collapse into one entry, and a null list gives an empty set.
        Set<String> strings = new HashSet<String>();

        if (sizes != null)
        {
            for (CanvasSize size : sizes)
            {
                strings.add(size.toString());
            }
        }

        return strings;
    }

    public static List<CanvasSize> parseList(String[] sizes)
    {
        List<CanvasSize> standardSizes = new ArrayList<CanvasSize>();
        
        int width = 0, height = 0;
        
        // get the screen size in pixels
        Point screenDim = new Point();
        if (AppGlobals.display != null)
        {
            AppGlobals.display.getSize(screenDim);
            if (Build.VERSION.SDK_INT >= 19 && AppGlobals.useRealSize)
            {
                AppGlobals.display.getRealSize(screenDim);
            }
        }

        // scale factor that maps the long screen side onto 2048
        float screenDpi = (float) Math.max(screenDim.x, screenDim.y) / 2048;

        // This is the short side scaled so that the long side equals 2048. For example, 1920x1080
        // gives screenDpi 0.9375, and 1080/0.9375 = 1152. With no display, both sides are 0, the
        // division is 0/0 = NaN, and the int casts below give 0.
        float screenShortDim = (float) Math.min(screenDim.x, screenDim.y) / screenDpi;

        for (int i = 0; i < sizes.length; ++i)
        {
            // Indices 0 to 5 give landscape half, landscape full, portrait half, portrait full,
            // square half and square full. For 1152, that is 1024x576, 2048x1152, 576x1024,
            // 1152x2048, 576x576 and 1152x1152. Any name past index 5 repeats the previous width
            // and height.
            switch (i) 
            {
                case 0:
                    width = 1024;
                    height = (int) (screenShortDim / 2);
                    break;
                case 1:
                    width = 2048;
                    height = (int) screenShortDim;
                    break;
                case 2:
                    width = (int) (screenShortDim / 2);
                    height = 1024;
                    break;
                case 3:
                    width = (int) screenShortDim;
                    height = 2048;
                    break;
                case 4:
                    width = (int) (screenShortDim / 2);
                    height = (int) (screenShortDim / 2);
                    break;
                case 5:
                    width = (int) screenShortDim;
                    height = (int) screenShortDim;
                    break;
            }
            
            standardSizes.add(new CanvasSize(sizes[i], width, height, "", true));
        }
        
        return standardSizes;
    }

    public static class NameComparator implements Comparator<CanvasSize>
    {
        @Override
        public int compare(CanvasSize a, CanvasSize b)
        {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }
}
