/*
 * Holds process-wide static state and helper routines for a painting app: the display, the
 * paintings folder and gallery list, the open file, a memory-bounded bitmap cache and the shared
 * preferences. File helpers do several jobs: they build export names with a free three-digit
 * suffix, copy, move, zip and unzip files and folders, and ask the media scanner to index the
 * paths they change. reloadPaintings walks the paintings folder into PreviewFile entries, and
 * sortGallery reorders them and stores the chosen order in prefs. So prefs must be loaded, for
 * example by applyLocale, before sorting or cleaning presets. Colour helpers convert between
 * packed RGB colours and HSL, and the array forms give hue in degrees.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/* Utility functions */

public class AppGlobals {

    static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Returns the display size in pixels, or (0,0) while no display has been set through
     * setDisplay. getSize gives the area available to the app. On API 19 or later with useRealSize
     * set, getRealSize overwrites it with the full physical size. The annotation silences the lint
     * check for getRealSize, which the SDK test guards.
     */
    @SuppressLint("NewApi")
    static Point fetchScreenSize(){
        Point result;
        result = new Point();
        if (display != null)
        {
            display.getSize(result);
            if (Build.VERSION.SDK_INT >= 19 && useRealSize)
            {
                display.getRealSize(result);
            }
        }
        return result;
    }

    /**
     * Maps a tool id to a fixed English name. Any id not listed, such as 4903, falls through to
     * the default "Oil Brush". getToolLabel is the localised counterpart for the same ids.
     */
    public static String toolName(int tool){
        String result = "Oil Brush";
        switch (tool){
            case 4901: result = "Pencil"; break;
            case 4902: result = "Crayon"; break;
            case 4904: result = "Pen"; break;
            case 4905: result = "Knife"; break;
            case 4906: result = "Eraser"; break;
            case 4908: result = "Tube"; break;
            case 4909: result = "Sampler"; break;
            case 4913: result = "Glitter"; break;
            case 4914: result = "Airbrush"; break;
            case 4915: result = "Roller"; break;
            case 4916: result = "Watercolor"; break;
            case 4917: result = "Ink Pen"; break;
            case 4918: result = "Gloop Pen"; break;
            case 4921: result = "Fill"; break;
        }
        return result;
    }

    /**
     * Takes the extension, with its dot, from the last dot of the file name only, so dots in
     * parent folders are ignored: "a.b/name" gives "" and "pic.tar.gz" gives ".gz". A name whose
     * only dot is its first character, such as ".hidden", gives "" because posExt must be above 0.
     */
    static String getFileExtension(String absolutePath){
        File tmpFile = new File(absolutePath);
        String tmpName = tmpFile.getName();
        int posExt = tmpName.lastIndexOf(".");
        String tmpExtension = "";
        if(posExt > 0 && posExt < tmpName.length())
        {
            tmpExtension = tmpName.substring(posExt);
        }
        return tmpExtension;
    }

    /**
     * Uses the same extension rule as getFileExtension, but takes the name from the provider's
     * display-name column, because a content Uri carries no usable file name of its own. Returns
     * "" when the provider returns no cursor.
     */
    static String getUriExtension(Context context, Uri uri){
        // query the content provider for the file's display name and size
        Cursor returnCursor =
                context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if(returnCursor == null){
            logDebug("checkUriFileForExtension - NO returnCursor");
            return "";
        }
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        // Only the first row is read. The cursor is closed before the name is parsed, so nothing
        // below depends on it.
        returnCursor.moveToFirst();
        String tmpExtension = "";
        String fileName = returnCursor.getString(nameIndex);
        returnCursor.close();
        int posExt = fileName.lastIndexOf(".");
        if(posExt > 0 && posExt < fileName.length())
        {
            tmpExtension = fileName.substring(posExt);
        }
        return tmpExtension;
    }

    //Returns path of new image in pictures folder
    public static String newImagePath(boolean isJpeg){
        // The Pictures folder is created if missing so the returned path can be written straight
        // away. Example: with Img_001.jpg already there, nextAvailableName gives Img_002 and the
        // result ends in /Img_002.jpg.
        File fileDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)+"/");
        // Make sure the Pictures directory exists.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        String fileName = AppGlobals.nextAvailableName("Img", isJpeg, false); //returns the name with a free _000 suffix

        return fileDir.getAbsolutePath() +"/"+ fileName + (isJpeg? ".jpg" : ".png");
    }

    //Returns path of bitmap export in pictures folder
    public static String getExportPath(String paintingName, boolean isJpeg){
        String exportPath = "";
        File fileDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)+"/");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        //remove extension if existing
        if(paintingName.length()>=4&&paintingName.substring(paintingName.length()-4,paintingName.length()).compareToIgnoreCase(".ptg")==0 ){
            paintingName = paintingName.substring(0, paintingName.length()-4);
        }

        //make sure the painting name has a suffix
        String fileName = AppGlobals.nextAvailableName(paintingName, isJpeg, false); //returns the name with a free _000 suffix
        // nextAvailableName checked for clashes in this same Pictures folder, with the same
        // extension, so the suffix is free here.
        exportPath = fileDir.getAbsolutePath() +"/"+ fileName + (isJpeg? ".jpg" : ".png");

        return exportPath;
    }

    // Does nothing with the given path; always returns an empty string.
    public static String stubPath(String exportPath){
        File exportFile = new File(exportPath);
        return "";
    }

    /**
     * Works like getExportPath, but the file goes in the Shared subfolder under MainActivity's
     * base folder. inSharedFolder is true so that nextAvailableName looks for clashes in that
     * folder rather than in Pictures.
     */
    public static String getSharedExportPath(String paintingName, boolean isJpeg){
        String exportPath = "";
        File fileDir = new File(MainActivity.getBaseFolder()+"/ArtRage/Shared/");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        //remove extension if existing
        if(paintingName.length()>=4&&paintingName.substring(paintingName.length()-4,paintingName.length()).compareToIgnoreCase(".ptg")==0 ){
            paintingName = paintingName.substring(0, paintingName.length()-4);
        }

        //make sure the painting name has a suffix
        String fileName = AppGlobals.nextAvailableName(paintingName, isJpeg, true); //returns the name with a free _000 suffix
        exportPath = fileDir.getAbsolutePath() +"/"+ fileName + (isJpeg? ".jpg" : ".png");
        return exportPath;
    }

    /**
     * Picks a string resource for the same ids as toolName and falls back to the oil tool string.
     * The string is read through the context's current resources, so it follows the language set
     * by applyLocale.
     */
    static String getToolLabel(int toolId, Context context){
        int strId = R.string.oil_tool;
        switch (toolId){
            case 4901: strId=R.string.pencil_tool; break;
            case 4902: strId=R.string.crayon_tool; break;
            case 4904: strId=R.string.pen_tool; break;
            case 4905: strId=R.string.knife_tool; break;
            case 4906: strId=R.string.eraser_tool; break;
            case 4908: strId=R.string.tube_tool; break;
            case 4909: strId=R.string.sampler_tool; break;
            case 4913: strId=R.string.glitter_tool; break;
            case 4914: strId=R.string.airbrush_tool; break;
            case 4915: strId=R.string.roller_tool; break;
            case 4916: strId=R.string.watercolour_tool; break;
            case 4917: strId=R.string.ink_tool; break;
            case 4918: strId=R.string.gloop_tool; break;
            case 4921: strId=R.string.fill_tool; break;
        }

        return context.getResources().getString(strId);
    }

    /**
     * Finds a free painting file name in paintingsDir. It tries the localised untitled string plus
     * .ptg first, then untitled1, untitled2 and so on. Example: with "Untitled", and Untitled.ptg
     * and Untitled1.ptg present, it returns "Untitled2.ptg". Paths are built by plain
     * concatenation, so paintingsDir must end with a separator. Only the name is returned and no
     * file is created, so two calls before a save give the same name.
     */
    public static String newPaintingName(Context con){
        String lastKnownDir = AppGlobals.paintingsDir;
        String newDirStr = lastKnownDir;
        File newDir = new File(newDirStr);
        // mkdir creates a single level. If the folder still does not exist, the loop sees no files
        // and the first candidate is returned.
        if(!newDir.exists()) newDir.mkdir();
        File newPaintingFile = new File(newDirStr+ (String) con.getText(R.string.untitled)+".ptg");
        int c=1;
        while(newPaintingFile.exists()){
            newPaintingFile = new File(newDirStr+ (String) con.getText(R.string.untitled)+c+".ptg");
            c++;
        }
        return newPaintingFile.getName();
    }

    /**
     * Runs the same search as newPaintingName in a folder the caller chooses. The separator is
     * appended here, so baseDir needs no trailing one.
     */
    public static String newPaintingNameIn(Context con, File baseDir){
        String lastKnownDir = baseDir.getAbsolutePath() + File.separator;
        String newDirStr = lastKnownDir;
        if(!baseDir.exists()) baseDir.mkdir();
        File newPaintingFile = new File(newDirStr+ (String) con.getText(R.string.untitled)+".ptg");
        int c=1;
        while(newPaintingFile.exists()){
            newPaintingFile = new File(newDirStr+ (String) con.getText(R.string.untitled)+c+".ptg");
            c++;
        }
        return newPaintingFile.getName();
    }


    static boolean hasPrsFiles(){
        String[] target = new File(MainActivity.getToolPresetsFolder()).list();
        // A plain list() first lets the method return early, without the recursive walk, when the
        // presets folder is missing or empty.
        if(target==null || target.length ==0) return false;
        List<File> allPrs = listAllFiles(MainActivity.getToolPresetsFolder());
        if(allPrs.size()==0) return false;
        boolean has = false;
        // Returns true at the first regular file, in the folder or any subfolder, whose extension
        // is .prs in any letter case.
        for(File f : allPrs){
            if(f.isFile()&&AppGlobals.getFileExtension(f.getAbsolutePath()).equalsIgnoreCase(".prs")){
                has=true;
                break;
            }
        }
        return has;
    }


    /**
     * Converts an HSL color value to RGB.
     * Assumes h, s, and l are contained in the set [0, 1] and
     * returns a color whose r, g, and b are in the set [0, 255].
     *
     */
    static int hslToColor(float h1, float s, float l){
        // q and p are the upper and lower channel levels for this lightness. Each channel samples
        // hueToRgb at the hue shifted by a third of a turn. Example: h 0, s 1, l 0.5 gives q 1 and
        // p 0, so red is 1, green 0 and blue 0: pure red.
        float r, g, b;

        if (s == 0) {
            r = g = b = l; // achromatic
        } else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRgb(p, q, h1 + 1f/3f);
            g = hueToRgb(p, q, h1);
            b = hueToRgb(p, q, h1 - 1f/3f);
        }

        // Channels are scaled by 255 and truncated, so 0.999 becomes 254. hslArrayToColor rounds
        // instead.
        return Color.rgb((int) (r * 0xFF), (int) (g * 0xFF), (int) (b * 0xFF));
    }

    /**
     * Takes hue in degrees, as colorToHsl produces, so the pair can round-trip a colour. Rounding
     * avoids the downward bias that truncation in hslToColor has.
     */
    static int hslArrayToColor(float[] hsl){

        //set hue range back to 1f
        float h1 = hsl[0]/360;
        float s = hsl[1];
        float l = hsl[2];
        float r, g, b;

        if (s == 0) {
            r = g = b = l; // achromatic
        } else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRgb(p, q, h1 + 1f/3f);
            g = hueToRgb(p, q, h1);
            b = hueToRgb(p, q, h1 - 1f/3f);
        }

        return Color.rgb(Math.round(r * 255),Math.round(g * 255),Math.round(b * 255));
    }

    /**
     * Converts an RGB color value to HSL.
     * Assumes r, g, and b are contained in the set [0, 255] and
     * returns hue in the set [0, 360] and saturation and lightness in the set [0, 1].
     *
     * @param red   the red component of the color
     * @param green   the green component of the color
     * @param blue   the blue component of the color
     * @return an array containing hue, saturation and lightness values.
     */
    private static float[] rgbToHsl(float red, float green, float blue) {
        // Channels are normalised to 0..1 so the HSL formulas below work on fractions.
        float r = red / 255f;
        float g = green / 255f;
        float b = blue / 255f;

        float max = (r > g && r > b) ? r : (g > b) ? g : b;
        float min = (r < g && r < b) ? r : (g < b) ? g : b;

        float h, s, l;
        // Lightness is the mid-point of the largest and smallest channel. h and s share that value
        // only until they are reassigned below.
        h = s = l = (max + min) / 2f;

        if (max == min) {
            h = s = 0f; // achromatic
        } else {
            float d = max - min;
            // The range d is divided by max+min in the darker half and by 2-max-min in the lighter
            // half, which keeps saturation within 0..1.
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);

            // The largest channel picks the hue sector base (0, 2 or 4 sixths), and the difference
            // of the other two over d places the hue inside it. Example: pure green (0,255,0)
            // gives d 1 and h = (0-0)/1+2 = 2, which becomes 2/6*360 = 120 degrees.
            if (max == b) {
                h = (r - g) / d + 4f;
            } else if (max == g) {
                h = (b - r) / d + 2f;
            } else if (max == r) {
                // Adding 6 when green is below blue keeps hues in the red sector positive.
                // Example: (255,0,128) gives h = -0.502+6 = 5.498, about 330 degrees.
                h = (g - b) / d + (g < b ? 6f : 0f);
            }

            h = h / 6f;
        }

        return new float[]{ h*360f, s, l };
    }

    /**
     * Gives one channel of the HSL hue wheel. t is wrapped into 0..1 once, which is enough for the
     * ±1/3 offsets the callers add to a hue in 0..1. The value rises from p to q over the first
     * sixth, holds q until one half, falls back to p by two thirds and stays at p after that.
     */
    private static float hueToRgb(float p, float q, float t) {
        if (t < 0) t += 1f;
        if (t > 1) t -= 1f;
        if (t < 1f/6f) return p + (q - p) * 6f * t;
        if (t < 1f/2f) return q;
        if (t < 2f/3f) return p + (q - p) * (2f/3f - t) * 6f;
        return p;
    }

    /**
     * Alpha is ignored. Hue comes back in degrees, the unit hslArrayToColor expects.
     */
    static float[] colorToHsl(int color){
        return rgbToHsl(Color.red(color), Color.green(color),Color.blue(color));
    }


    /**
     * Zero-pads using a DecimalFormat pattern of digits zeros: padNumber(7,3) gives "007". Numbers
     * longer than the pattern are printed in full, so 1234 gives "1234". The format uses the
     * default locale's digit symbols, which applyLocale can change.
     */
    static String padNumber(int num, int digits){
        char[] array = new char[digits];
        Arrays.fill(array, '0');
        DecimalFormat df = new DecimalFormat(new String(array));

        return df.format(num);
    }

    //extension is compared case-insensitively
    static boolean hasExtension(String path, String extension){
        boolean result = false;
        // A null path, a null extension or an empty path gives false.
        if(path!= null&&extension!= null&&path.compareToIgnoreCase("")!=0){
            File file = new File(path);
            String fileName = new File(path).getName();
            int posExt = fileName.lastIndexOf(".");
            // The extension is compared without its dot: hasExtension("a/b.PNG","png") is true. A
            // single-character extension fails the bound, because for "x.c" posExt is 1, which is
            // not below 3-2. A leading dot fails as well.
            if(posExt > 0 && posExt < fileName.length() -2)
            {
                String fileExt = fileName.substring(posExt+1);
                if(fileExt.compareToIgnoreCase(extension)==0) result=true;
            }
        }
        return result;
    }


    /**
     * Accepts a code that equals any supported entry, ignoring case. Otherwise it builds a
     * language-only Locale from the text and compares it with the listed constants, so "de" is
     * accepted even when supportedLocales lacks it.
     */
    private static boolean isSupportedLocale(String localeText, String[] supportedLocales){
        //usually: en, de etc
        for(String sl : supportedLocales){
            if(localeText.equalsIgnoreCase(sl)) return true;
        }
        //exceptions for some well-known locales
        Locale localeObject = new Locale(localeText);
        if(Locale.SIMPLIFIED_CHINESE.equals(localeObject)) return true;
        if(Locale.TRADITIONAL_CHINESE.equals(localeObject)) return true;
        if(Locale.GERMAN.equals(localeObject)) return true;
        if(Locale.ENGLISH.equals(localeObject)) return true;
        if(Locale.FRENCH.equals(localeObject)) return true;
        if(Locale.JAPANESE.equals(localeObject)) return true;
        if(Locale.KOREAN.equals(localeObject)) return true;
        //fallback
        return false;
    }

    /** Returns a list of all the files in a directory and its subdirectories */
    public static List<File> listAllFiles(String folderPath) {
        File dir = new File(folderPath);
        List<File> fileList = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list.
        // Folders are included, each before its contents, so callers filter with isFile or
        // isDirectory.
        File[] filesList = dir.listFiles();
        if(filesList!=null){
            for (File file : filesList) {
                fileList.add(file);
                if (file.isDirectory()) {
                    fileList.addAll(listAllFiles(file.getAbsolutePath()));
                }
            }
        }
        return fileList;
    }

    /**
     * Walks folders like listAllFiles but keeps only regular files whose path ends in .ptg in any
     * letter case. Folders themselves are never added, only searched.
     */
    public static List<File> listPaintingFiles(String folderPath) {
        File dir = new File(folderPath);
        List<File> fileList = new ArrayList<>();
        File[] filesList = dir.listFiles();
        if(filesList!=null){
            for (File file : filesList) {
                //check for painting file: ".ptg"
                if(file.isFile()&&(file.getPath().endsWith(".ptg")
                        || file.getPath().endsWith(".Ptg")
                        || file.getPath().endsWith(".pTg")
                        || file.getPath().endsWith(".ptG")
                        || file.getPath().endsWith(".PTg")
                        || file.getPath().endsWith(".pTG")
                        || file.getPath().endsWith(".PtG")
                        || file.getPath().endsWith(".PTG")
                )){
                    fileList.add(file);
                }
                else if (file.isDirectory()) {
                    fileList.addAll(listPaintingFiles(file.getAbsolutePath()));
                }
            }
        }
        return fileList;
    }

    /**
     * Dumps every file and folder under path through logDebug, each with its last-modified time
     * formatted as day-month-year and time.
     */
    static void logAllFiles(String path){
        logDebug("==================logAllFilesInclSubfolders==================");
        for(File f : listAllFiles(path)){
            if(f!=null){
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                String dateString = sdf.format(f.lastModified());
                logDebug(f.getAbsolutePath()+" ("+dateString+")");
            }
        }
        logDebug("=============================================================");
    }

    /**
     * Copies as1 and then as2 into a new array of the combined length. An index i past as1 reads
     * as2[i - as1.length]. Example: {a,b} + {c} gives {a,b,c}.
     */
    public static String[] concatArrays(String[] as1, String[] as2) {
        String[] result = new String[as1.length+as2.length];
        for(int i=0,size=result.length;i<size;i++){
            if(i<as1.length){
                result[i]=as1[i];
            }else{
                result[i]=as2[i-as1.length];
            }
        }
        return result;
    }

    //move if has extension
    public static void moveFilesByExtension(String dirFrom, String dirTo, String extension, Context context){
        File filesFolder = new File(dirFrom);
        File destinationFolder = new File(dirTo);
        if(!destinationFolder.exists()) destinationFolder.mkdirs();
        File[] filesList = filesFolder.listFiles();
        if(filesList==null) return;
        //move matching files, recursing into subfolders
        for(File f : filesList){
            if(f.isDirectory()){
                // Example: dirFrom /a and subfolder /a/x give the relative path /x, so the
                // recursion targets dirTo + "/" + "/x". File collapses the doubled separator.
                String relativeDirectoryPath = f.getAbsolutePath().replace(dirFrom, "");
                moveFilesByExtension(f.getAbsolutePath(), dirTo+File.separator+relativeDirectoryPath, extension, context);
            }else if(hasExtension(f.getName(), extension)){
                //copy only files matching extension
                File newFile = new File(destinationFolder.getAbsolutePath()+File.separator+f.getName());
                boolean result = copyFile(f, newFile);
                if(result && !isSamePath(f, newFile)) f.delete();
            }
        }
        // Both folders are rescanned at every level so media listings show both the removals and
        // the additions.
        AppGlobals.scanMediaFile(filesFolder.getAbsolutePath(), context);
        AppGlobals.scanMediaFile(destinationFolder.getAbsolutePath(), context);
    }

    //move only files in top folder, not sub folders
    public static void moveTopFiles(String dirFrom, String dirTo, String extension, Context context){
        File filesFolder = new File(dirFrom);
        File destinationFolder = new File(dirTo);
        if(!destinationFolder.exists()) destinationFolder.mkdirs();
        File[] filesList = filesFolder.listFiles();
        if(filesList==null) return;
        for(File f : filesList){
            if(hasExtension(f.getName(), extension)){
                File newFile = new File(destinationFolder.getAbsolutePath()+File.separator+f.getName());
                boolean result = copyFile(f, newFile);
                if(result && !isSamePath(f, newFile)){
                    f.delete();
                    // The old path is evicted from the bitmap cache only when png files are moved.
                    // Moves of other extensions leave cache entries untouched.
                    if(extension.compareToIgnoreCase("png")==0){
                        //the absolute path is the cache key
                        AppGlobals.removeCachedBitmap(f.getAbsolutePath());
                    }
                }
            }
        }
        scanMediaFile(filesFolder.getAbsolutePath(), context);
        scanMediaFile(destinationFolder.getAbsolutePath(), context);
    }



    /**
     * Returns a new bitmap with b drawn over the transparent_bkg drawable, tiled to b's size, so
     * transparent areas show that pattern. A null bitmap, or one under 2 pixels wide or high,
     * gives a fully transparent 10x10 ARGB_8888 bitmap instead. The result uses b's config, and b
     * is not modified.
     */
    public static Bitmap withTransparentBackground(Bitmap b, Context context){
        Bitmap resultBitmap;
        if(b== null){
            resultBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            resultBitmap.eraseColor(0x00000000);
            return resultBitmap;
        }else if(b.getWidth()<2||b.getHeight()<2){
            resultBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            resultBitmap.eraseColor(0x00000000);
            return resultBitmap;
        }else{
            Bitmap result = BitmapFactory.decodeResource(context.getResources(), R.drawable.transparent_bkg);

            BitmapDrawable bdrawable = new BitmapDrawable(result);
            // Repeating on both axes tiles the small resource across the bounds instead of
            // stretching it.
            bdrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bdrawable.setBounds( 0, 0, b.getWidth(), b.getHeight());
            resultBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());

            Canvas c= new Canvas(resultBitmap);
            bdrawable.draw(c);
            // b is drawn second so it lies on top. A null paint draws it as it is, blended by its
            // own alpha.
            c.drawBitmap(b, 0, 0, null);
        }
        return resultBitmap;
    }

    /**
     * Does nothing before the cache exists. Unlike getCachedBitmap, it does not create the cache.
     */
    static void removeCachedBitmap(String file){
        if(bitmapCache !=null){
            bitmapCache.remove(file);
        }
    }

    //trace logging, currently disabled
    public static void logTrace(String msg){
    }

    //message logging, currently disabled
    public static void logMessage(String msg){
    }

    //warning logging, currently disabled
    public static void logWarning(String msg){
    }

    /**
     * Removes a trailing .ptg in any case: "Cat.Ptg" gives "Cat". The test is strictly longer than
     * 4, so a bare ".ptg" comes back unchanged, whereas getExportPath's >= 4 test empties it.
     */
    static String stripPtgExtension(String name){
        String result = name;
        if(name.length()>4&&name.substring(name.length()-4,name.length()).compareToIgnoreCase(".ptg")==0 ){
            result = name.substring(0,name.length()-4);
        }
        return result;
    }

    //debug logging, currently disabled
    public static void logDebug(String msg){
    }

    /**
     * Set by setDisplay. fetchScreenSize copes with null, but getRotationDegrees dereferences it
     * and needs it set first.
     */
    static Display display;
    /**
     * Starts as a fixed internal path, which setDefaultPaintingsDir replaces.
     */
    static String defaultPaintingsDir = "/data/user/0/com.example.artrage.playstore/files/Paintings/";
    /**
     * Empty until setPaintingsFolder is called. newPaintingName appends names to it directly, so
     * it is expected to end with a separator. reloadPaintings and listPaintingFolders walk it.
     */
    static String paintingsDir = "";
    /**
     * The open painting. The getCurrentFile accessors return "" while it is null.
     */
    static File currentFile;
    static String filesDir = "/data/user/0/com.example.artrage.playstore/files/";
    static String pendingPath = "";

    /**
     * reloadPaintings replaces this with a new list rather than clearing it, so any reference
     * taken earlier keeps the old entries. sortGallery reorders it in place.
     */
    static List<PreviewFile> paintings = new ArrayList<>();

    static float scale = 1f;

    /**
     * Loaded lazily by applyLocale. sortGallery and cleanToolPresets use it without a null check,
     * so it must be loaded before they run.
     */
    static SharedPreferences prefs;

    /**
     * Read by fetchScreenSize to choose the full physical size on API 19 and later.
     */
    static boolean useRealSize = false;
    static int firstToolId = 4900;
    static boolean defaultEnabled = true;
    static boolean verbose = false;
    static boolean dirty = false;
    //samples pop-up opened short, over the lower part of a tall display (MainView.showPopUp1)
    static boolean compactSamplesPopup = false;


    static void setPaintingsFolder(String s) {
        paintingsDir = s;
    }
    static void setDefaultPaintingsDir(String s) { defaultPaintingsDir=s;}
    static void setFilesDir(String s) {
        filesDir = s;
    }
    /**
     * Creates the cache on first use. Returns null on a miss.
     */
    static Bitmap getCachedBitmap(String file){
        if( bitmapCache ==null){
            initBitmapCache();
        }
        return bitmapCache.get(file);
    }
    /**
     * Only the first bitmap stored under a key is kept. A later call with the same key is ignored
     * until the entry is evicted or removed with removeCachedBitmap. Null keys or bitmaps are
     * skipped, since LruCache rejects null.
     */
    static void cacheBitmap(String file, Bitmap bmp){
        if(getCachedBitmap(file)==null){
            if(bitmapCache ==null)initBitmapCache();
            if(bitmapCache !=null&& file!=null&&bmp!=null){
                bitmapCache.put(file, bmp);
            }
        }
    }
    /**
     * The budget is in kilobytes, taken from the VM's maximum heap. Example: a 256 MB heap gives
     * maxMemory 262144 KB and a cache of 32768 KB. The null check makes repeated calls harmless.
     */
    static void initBitmapCache(){
        if( bitmapCache ==null){
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                // Each entry is charged its byte count in KB, the unit of cacheSize. Example: a
                // 512x512 ARGB_8888 bitmap is 1048576 bytes, so it costs 1024.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    private static LruCache<String, Bitmap> bitmapCache;

    protected static int rotationDegrees = 0;

    public static void setDisplay(Display d){
        AppGlobals.display = d;
    }

    /**
     * Reads USER_LOCALE from the default shared preferences, loading prefs if needed, and applies
     * it as the process default locale and to this context's resources. "zhs" and "zht" map to the
     * Simplified and Traditional Chinese locales. "auto", "0" or an unset value use the system
     * language, or English when that language is not supported.
     */
    public static void applyLocale(Context context, String[] supportedLocales){
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if(prefs != null){
            String localeText = prefs.getString("USER_LOCALE", "");
            context.getResources();
            // The system locale comes from Resources.getSystem, so an override already applied to
            // the app's own resources does not affect the automatic choice.
            Locale systemLocale = Resources.getSystem().getConfiguration().locale;
            Locale newLocale = new Locale(localeText);
            if(localeText.compareTo("zhs")==0){
                newLocale = Locale.SIMPLIFIED_CHINESE;
            }else if(localeText.compareTo("zht")==0){
                newLocale = Locale.TRADITIONAL_CHINESE;
            }
            //automatic: use the system language, falling back to english
            if(localeText.compareToIgnoreCase("auto")==0 || localeText.compareToIgnoreCase("0")==0
                    || localeText.compareToIgnoreCase("")==0){
                localeText = systemLocale.getLanguage();
                newLocale = new Locale(localeText);
                if(!isSupportedLocale(localeText, supportedLocales)){
                    localeText = "en";
                    newLocale = new Locale("en");
                }
            }
            // The check uses localeText, not newLocale, so "zhs" passes only when supportedLocales
            // lists it. An unsupported stored value leaves the current locale as it is.
            if(!isSupportedLocale(localeText, supportedLocales)) return;
            logMessage("setting language: " + newLocale.getDisplayName());
            Locale.setDefault(newLocale);
            Configuration config = new Configuration();
            config.locale = newLocale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    //returns the name with a _000 suffix that is not used yet in the target folder
    public static String nextAvailableName(String name, boolean isJpeg, boolean inSharedFolder){
        int c = 1;
        if(name.length() >= 4){
            char digit1 = name.charAt(name.length()-3);
            char digit2 = name.charAt(name.length()-2);
            char digit3 = name.charAt(name.length()-1);
            //name already ends with _000: continue counting from there
            if(name.charAt(name.length()-4)=='_' && digit1>='0' && digit1<='9' && digit2>='0' && digit2<='9'
                    && digit3>='0' && digit3<='9'){
                try {
                    c = 1 + Integer.parseInt(name.substring(name.length()-3, name.length()));
                }catch (NumberFormatException e){
                    logDebug("Couldnt convert number here");
                }
            }
        }
        if(inSharedFolder){
            while(new File(MainActivity.getBaseFolder()+File.separator+"ArtRage"+File.separator+"Shared"+File.separator
                    +name+"_"+padNumber(c, 3)+(isJpeg? ".jpg" : ".png")).exists()){
                c++;
            }
        }else{
            while(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator
                    +name+"_"+padNumber(c, 3)+(isJpeg? ".jpg" : ".png")).exists()){
                c++;
            }
        }
        // padNumber never truncates, so a counter past 999 gives four digits, for example
        // "Img_1000".
        return name+"_"+padNumber(c, 3);
    }

    //maps the display rotation to an ActivityInfo screen orientation
    static int getRotationDegrees(Context context){
        // On natural-portrait devices, rot steps back one quarter turn (0 wraps to 3) so the same
        // table serves both kinds of device. Example: a portrait-natural phone at ROTATION_0
        // becomes 3, which gives SCREEN_ORIENTATION_PORTRAIT. A landscape-natural tablet at
        // ROTATION_0 gives SCREEN_ORIENTATION_LANDSCAPE. result keeps the raw rotation only when
        // rot matches no case. display must be set first.
        int rot = display.getRotation();
        int result = display.getRotation();
        if(getOrientation(context)==Configuration.ORIENTATION_PORTRAIT){
            rot--;
            if(rot<0){
                rot = 3;
            }
        }

        switch(rot) {
            case Surface.ROTATION_0:
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }

        return result;
    }

    /**
     * Drops the last four characters, taken as a .ptg-style extension: "Cat.ptg" gives "Cat". A
     * name shorter than four characters is returned whole.
     */
    static String getCurrentFileBaseName(){
        if(currentFile == null) return "";
        if(currentFile.getName().length() < 4) return currentFile.getName();
        return currentFile.getName().substring(0, currentFile.getName().length()-4);
    }

    static String getCurrentFileName(){
        if(currentFile == null) return "";
        return currentFile.getName();
    }

    static String getCurrentFilePath(){
        if(currentFile == null) return "";
        return currentFile.getAbsolutePath();
    }

    static String getCurrentFileSubfolder(){
        if(currentFile == null) return "";
        return PreviewFile.subfolderOf(currentFile);
    }

    //returns the device's natural orientation (landscape if it is landscape at rotation 0)
    static int getOrientation(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Landscape reported at 0 or 180 degrees, or portrait at 90 or 270, means the device is
        // landscape when unrotated. Every other pairing, including a square or undefined
        // orientation, counts as natural portrait.
        if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)){
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Strips every leading and trailing separator: "/a/b/" becomes "a/b", and a string made only
     * of separators becomes "".
     */
    protected static String trimSeparators(String dir){
        while(dir.startsWith(File.separator)) dir = dir.substring(File.separator.length(), dir.length());
        while(dir.endsWith(File.separator)) dir = dir.substring(0, dir.length()-File.separator.length());
        return dir;
    }

    /**
     * Copies src into dst recursively. Each missing destination folder is made with mkdir, one
     * level at a time, and this works because the recursion creates parents before children.
     * Existing files are overwritten only when overrideExisting is true. A missing src, or a src
     * equal to dst ignoring case, does nothing. An IOException propagates and leaves files copied
     * so far in place.
     */
    static void copyDirectory(File src, File dst, boolean overrideExisting) throws IOException {
	    if(!src.exists()) return;
        logDebug("copyDirectory: "+src.getAbsolutePath()+" ---to--- "+dst.getAbsolutePath());
        if(src.getAbsolutePath().compareToIgnoreCase(dst.getAbsolutePath())==0){
            return;
        }
        if (src.isDirectory()) {
            if(!dst.exists()){
                dst.mkdir();
            }
            String files[] = src.list();
            if(files==null) return;
            for (String file : files) {
                File src1 = new File(src, file);
                File dst1 = new File(dst, file);
                copyDirectory(src1, dst1, overrideExisting);
            }
        } else {
            if (dst.exists()&&!overrideExisting){
                return;
            }
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

        }
    }

    /**
     * Copies a content Uri into foldername under MainActivity's base folder and keeps the
     * provider's display name. On a clash, _1, _2 and so on are inserted before the extension:
     * with photo.jpg present the copy becomes photo_1.jpg, then photo_2.jpg. Returns the new path,
     * or "" when there is no cursor or the copy throws. In the throw case the partial file is
     * deleted.
     */
    static String copyUriToInternal(Context context, Uri uri, String foldername, String subfolder){
        // query the content provider for the file's display name and size
        Cursor returnCursor =
                context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if(returnCursor == null){
            logDebug("copyFileToInternalStorage - NO returnCursor");
            return "";
        }
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        // getName keeps only the last path segment of the display name, so the copy lands directly
        // in the target folder.
        String filename = new File(returnCursor.getString(nameIndex)).getName();
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        String tmpExtension = "";
        int posExt = filename.lastIndexOf(".");
        // Unlike getFileExtension, a leading dot counts. A name with no dot gets "", so the suffix
        // goes at the end: "notes" becomes "notes_1".
        if(posExt >= 0) tmpExtension = filename.substring(posExt);

        File destinationFile;
        File tmpFolder = new File(MainActivity.getBaseFolder()+"/"+foldername);
        if(!tmpFolder.exists()) tmpFolder.mkdir();

        destinationFile = new File(MainActivity.getBaseFolder()+"/"+foldername+"/" + filename);
        int c=1;
        while(destinationFile.exists()){
            String suffix = "_" + c;
            File destinationFileNew = new File(MainActivity.getBaseFolder()+"/"+foldername+"/" +
                    filename.substring(0, filename.length()-tmpExtension.length())
                    +suffix+tmpExtension);
            c++;
            destinationFile = destinationFileNew;
        }
        if(destinationFile.exists()) return "";

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(destinationFile);
            int read = 0;
            int maxBufferSize = 1024;
            byte[] buffers = new byte[maxBufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();
        }catch (Exception e){
            Log.e("Exception", e.getMessage());
            destinationFile.delete();
            return "";
        }
        return destinationFile.getPath();
    }

    /**
     * Extracts destFolder/zipFileName into destFolder itself, creating folders as needed and
     * overwriting existing files. Returns false on any IOException, and entries written before the
     * failure stay on disk.
     */
    static boolean unzip(String destFolder, String zipFileName){
        try {
            int bufferSize = 1024;
            FileInputStream fis = new FileInputStream(destFolder+ File.separator +zipFileName);
            ZipInputStream zipfile = new ZipInputStream(new BufferedInputStream(fis));
            try {
            ZipEntry zentry = null;
            byte[] buffer = new byte[bufferSize];
            // The trailing separator makes the prefix test match whole folder names, so a sibling
            // such as dest2 does not count as inside dest.
            String destCanonical = new File(destFolder).getCanonicalPath() + File.separator;
            while ((zentry = zipfile.getNextEntry()) != null) {
                String entryName = zentry.getName();
                //skip entries that would end up outside the destination folder
                if (!new File(destFolder + File.separator + entryName).getCanonicalPath().startsWith(destCanonical)) {
                    logDebug("unpackZip skipped: "+entryName);
                    continue;
                }
                if (zentry.isDirectory()) {
                    logDebug("unpackZip Directory: "+entryName);
                    File newFolder = new File(destFolder+ File.separator +entryName);
                    newFolder.mkdirs();
                } else {
                    logDebug("unpackZip File     : "+entryName);
                    File tmpDstFile = new File(destFolder + File.separator + entryName);
                    File tmpDstFolder = new File(tmpDstFile.getParent());
                    if (!tmpDstFolder.exists()) {
                        tmpDstFolder.mkdirs();
                    }

                    FileOutputStream fout = new FileOutputStream(destFolder+ File.separator +entryName);
                    try {
                        int size;
                        while ((size = zipfile.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    } finally {
                        fout.close();
                    }
                    // Each file entry is closed after it is copied, before the next entry is read.
                    zipfile.closeEntry();
                }
            }
            } finally {
                zipfile.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes sourcePath into a new zip at destfile, with entries rooted at the source folder's own
     * name. Example: zipping /x/pics holding a.png gives the entry "pics/a.png". The stream is
     * closed even when adding fails.
     */
    static void zipDirectory(String sourcePath,String destfile) throws IOException {
        FileOutputStream fos = new FileOutputStream(destfile);
        ZipOutputStream zipOut = new ZipOutputStream(fos);

        try {
            addDirToZip("", sourcePath, zipOut);
            zipOut.flush();
        } finally {
            zipOut.close();
        }
    }

    /**
     * Works as a recursion pair with addToZip. Each child of srcDir is added under
     * parentZipDirToAppend plus this folder's name, and subfolders come back here with that longer
     * prefix. An empty folder becomes a single entry ending in "/". An empty top folder gives
     * "/name/", because its prefix is empty.
     */
    static void addDirToZip(String parentZipDirToAppend, String srcDir, ZipOutputStream zipOut) throws IOException {
        File fileToZip = new File(srcDir);
        if (fileToZip.list().length == 0) {
            System.out.println(fileToZip.getName());
            addToZip(parentZipDirToAppend, srcDir, zipOut, true);
        }else {
            String[] children = fileToZip.list();
            for (String childFile : children) {
                String parentZipDir = "";
                if (parentZipDirToAppend.equals("")) {
                    parentZipDir = fileToZip.getName();
                } else {
                    parentZipDir = parentZipDirToAppend+"/"+fileToZip.getName();
                }
                addToZip(parentZipDir, srcDir + "/" + childFile, zipOut, false);
            }
        }
    }

    /**
     * Handles three cases: an empty-folder entry, a folder passed back to addDirToZip, or a file
     * streamed in 1 KB chunks. The file entry is not closed here, because the next putNextEntry or
     * closing the stream ends it.
     */
    static void addToZip(String parentZipDirToAppend, String filePath, ZipOutputStream zipOut, boolean emptyFolder) throws IOException {
        File fileToZip = new File(filePath);

        if(emptyFolder){
            zipOut.putNextEntry(new ZipEntry(parentZipDirToAppend +"/"+fileToZip.getName() + "/"));
        }else if (fileToZip.isDirectory()) {
            addDirToZip(parentZipDirToAppend, filePath, zipOut);
        } else{
            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(filePath);
            try {
                zipOut.putNextEntry(new ZipEntry(parentZipDirToAppend +"/"+ fileToZip.getName()));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, length);
                }
            } finally {
                fis.close();
            }
        }

    }


    /**
     * Deletes everything inside dirpath but keeps the folder itself, emptying subfolders depth
     * first before deleting them. When dirpath is not an existing directory, it is created
     * instead.
     */
    public static void clearDirectory(String dirpath){
        File dir = new File(dirpath);
        if(dir.isDirectory() && dir.exists()){
            String[] children = dir.list();
            if(children!=null){
                for (int i = 0; i < children.length; i++) {
                    File newFile = new File(dir, children[i]);
                    if (newFile.isDirectory()) {
                        clearDirectory(dirpath + File.separator + children[i]);
                    }else{
                        newFile = new File(dir, children[i]);
                    }
                    newFile.delete();
                }
            }
        }else{
            // if the directory does not exist, create it
            dir.mkdirs();
        }
    }

    //remove empty leaf folders
    public static void deleteEmptyFolders(File folder){
        File[] files = folder.listFiles(); //null if security restricted
        // Removes only folders that are empty when visited. A parent whose last subfolder is
        // removed here stays, because its listing was taken before.
        if(files.length==0){
            if(folder.delete()){
                System.out.println("Folder Name :: " +folder.getAbsolutePath() + " is deleted.");
            }
        }else{
            for(int i=0;i<files.length;i++) {
                File file = files[i];
                if(file.isDirectory()) {
                    deleteEmptyFolders(file);
                }
            }
        }

    }

    /**
     * Deletes children first because File.delete fails on a non-empty folder. The result reports
     * only whether the top item was deleted. For a plain file listFiles is null, so the file is
     * deleted directly.
     */
    static boolean deleteRecursive (File fileOrDirectory){
        File[] children = fileOrDirectory.listFiles();
        if(children!=null){
            for (File child : children){
                deleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }


    /**
     * Copies src to dst byte for byte and creates dst's parent folders. Returns false for null
     * arguments, a missing src or an I/O error. Returns true after a copy, or when isSamePath says
     * both name the same file, in which case nothing is written.
     */
    public static boolean copyFile(File src, File dst){
        if(src==null||dst==null) return false;
        try {
            if(!src.exists()) return false;
            File parent = new File(dst.getParent());
            if(!new File(dst.getParent()).exists()){
                new File(dst.getParent()).mkdirs();
            }
            if(!dst.getParentFile().mkdirs()){
                logDebug("Util.copyFile(): COULD NOT CREATE PARENT DIR");
            }
            // This check must come before dst is opened, because opening the output stream would
            // truncate the source before it is read.
            if(AppGlobals.isSamePath(src,dst)){
                logDebug("COPY FILE - SRC AND DST SHOULD NOT BE THE SAME!!!!!!!");
                return true;
            }


            if(!dst.exists()) dst.createNewFile();

            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    logDebug("Util - copyFile should scan media!!!!");
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            logMessage("copyFile successful: "+ dst.getName());
            return true;
        }catch(FileNotFoundException ex){
            ex.printStackTrace();
            return false;
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the media scanner to index path asynchronously, and the callback only logs. An empty
     * path is ignored. An IllegalStateException from scanFile is printed rather than thrown.
     */
    public static void scanMediaFile(String path, Context con) {
        if(path.compareTo("")!=0){
            try{
                MediaScannerConnection.scanFile(con,
                        new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                logMessage("Finished scanning " + path);
                            }
                        });
            }catch(java.lang.IllegalStateException ise){
                ise.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds paintings from every .ptg under paintingsDir. The list comes back in file-system
     * order until sortGallery runs.
     */
    static void reloadPaintings() {
        List<File> paintingFiles = listPaintingFiles(paintingsDir);
        paintings = new ArrayList<>();
        for(File f :paintingFiles){
            if(f==null||!f.exists()) continue;
            // Zero-length files are deleted from disk as well as skipped, so they never reach the
            // gallery.
            if(f.length()<=0){
                //remove empty files
                f.delete();
                continue;
            }
            paintings.add(new PreviewFile(f));
        }
    }

    /**
     * Sorts in two passes and relies on Collections.sort being stable. The first pass groups by
     * subfolder. The second orders within each subfolder while comparing different subfolders as
     * equal, which keeps the grouping. Case 1 orders by base name and case 2 by last-modified,
     * newest first. Other values leave the order unchanged but are still saved.
     */
    static void sortGallery(int sortType, boolean force) {
        switch (sortType) {
            case 1:
                try {
                    Collections.sort(paintings, new TitleComparator());
                    Collections.sort(paintings, new ExtensionComparator());
                }
                catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().log("EXCEPTION: Util - sortBy - IllegalArgumentException with case 1");
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Collections.sort(paintings, new TitleComparator());
                    Collections.sort(paintings, new SizeComparator());
                }
                catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().log("Exception: Util - sortBy - IllegalArgumentException with case 2");
                    e.printStackTrace();
                }
                break;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SORT_GALLERY_BY", sortType);
        // commit writes synchronously, so the choice is stored before the method returns.
        editor.commit();
    }

    /**
     * Orders by subfolder only, ignoring case. sortGallery uses it as the grouping pass.
     */
    public static class TitleComparator implements Comparator<PreviewFile> {

        @Override
        public int compare(PreviewFile o1, PreviewFile o2) {
            return o1.getSubfolder().compareToIgnoreCase(o2.getSubfolder());
        }
    }
    /**
     * Orders by base name within the same subfolder and returns 0 across subfolders, so it only
     * gives a full order after TitleComparator has grouped the list.
     */
    private static class ExtensionComparator implements Comparator<PreviewFile> {

        @Override
        public int compare(PreviewFile o1, PreviewFile o2) {
            if(o1.getSubfolder().compareToIgnoreCase(o2.getSubfolder())==0){
                return o1.getBaseName().compareToIgnoreCase(o2.getBaseName());
            }
            return 0;
        }
    }

    /**
     * Case-insensitive string order, so "apple" sorts before "Banana".
     */
    public static class StringComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    }
    /**
     * Within one subfolder the newer last-modified time comes first. A non-positive time on either
     * side, or two different subfolders, compare as equal. Example: 2000 against 1000 gives a
     * positive difference, so -1, and the newer one sorts first.
     */
    private static class SizeComparator implements Comparator<PreviewFile> {
        @Override
        public int compare(PreviewFile o1, PreviewFile o2) {
            if(o1.getSubfolder().compareToIgnoreCase(o2.getSubfolder())==0){
                if(o1.getLastModified() <= 0 || o2.getLastModified() <= 0){
                    return 0;
                }else{
                    if (o1.getLastModified()-o2.getLastModified()< 0) {
                        return 1;
                    } else if (o1.getLastModified()-o2.getLastModified() > 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Returns every folder under paintingsDir as a path relative to it without outer separators,
     * with "" for the root first. Example: paintingsDir /p/ holding /p/a/b gives "", "a", "a/b".
     * The order follows listAllFiles, parents before their children.
     */
    public static List<String> listPaintingFolders(){
        int basePathLength = new File(paintingsDir).getAbsolutePath().length();

        List<File> paintingFolders = listAllFiles(paintingsDir);
        List<String> subfolders = new ArrayList<>();
        if(paintingFolders!=null) {
            for (File f : paintingFolders) {
                if (!f.isDirectory()) continue;
                // basePathLength comes from getAbsolutePath, which drops the trailing separator,
                // so the cut leaves "/a" and trimSeparators makes it "a".
                String subfolder = trimSeparators(f.getAbsolutePath().substring(basePathLength, f.getAbsolutePath().length()));
                subfolders.add(subfolder);
            }
        }
        //add root:
        subfolders.add(0,"");
        return subfolders;
    }

    /**
     * Treats two paths as the same file if they match ignoring case. They also match when both
     * start with one of the listed storage prefixes and the remainders match ignoring case, so
     * /sdcard/x and /storage/emulated/0/x count as one.
     */
    private static boolean isSamePath(File src, File dst){
        if(src.getAbsolutePath().compareToIgnoreCase(dst.getAbsolutePath())==0) return true;
        String srcPath = src.getAbsolutePath();
        String dstPath = dst.getAbsolutePath();
        String srcStripped = srcPath;
        String dstStripped = dstPath;
        //ignore these differences
        if(srcStripped.startsWith("/sdcard/")) srcStripped = srcStripped.replaceFirst("/sdcard/", "");
        if(srcStripped.startsWith("/storage/sdcard0/")) srcStripped = srcStripped.replaceFirst("/storage/sdcard0/", "");
        if(srcStripped.startsWith("/storage/emulated/0/")) srcStripped = srcStripped.replaceFirst("/storage/emulated/0/", "");
        if(srcStripped.startsWith("/storage/emulated/legacy/")) srcStripped = srcStripped.replaceFirst("/storage/emulated/legacy/", "");
        if(dstStripped.startsWith("/sdcard/")) dstStripped = dstStripped.replaceFirst("/sdcard/", "");
        if(dstStripped.startsWith("/storage/sdcard0/")) dstStripped = dstStripped.replaceFirst("/storage/sdcard0/", "");
        if(dstStripped.startsWith("/storage/emulated/0/")) dstStripped = dstStripped.replaceFirst("/storage/emulated/0/", "");
        if(dstStripped.startsWith("/storage/emulated/legacy/")) dstStripped = dstStripped.replaceFirst("/storage/emulated/legacy/", "");
        //reference comparison: only true when a prefix was actually stripped
        if(  srcStripped != srcPath
                && dstStripped != dstPath
                && srcStripped.compareToIgnoreCase(dstStripped)==0){
            return true;
        }
        return false;
    }

    /**
     * Runs for each key TOOL_PRESET_GROUPS_4900 through TOOL_PRESET_GROUPS_4923. It drops entries
     * whose path, the text before the first ";", names a missing file, and keeps entries with an
     * empty path. The filtered set is written back even when nothing changed.
     */
    static void cleanToolPresets(){
        for(int i=4900; i<=4923; i++){
            Set<String> settings = prefs.getStringSet("TOOL_PRESET_GROUPS_" +i, new HashSet<String>());
            Set<String> validated = new HashSet<>();
            SharedPreferences.Editor editor = prefs.edit();
            if(settings!=null){
                for(String s : settings){
                    // Every stored entry must contain ";", because indexOf would return -1 and
                    // substring would throw.
                    String path = s.substring(0,s.indexOf(";"));
                    if(path.equalsIgnoreCase("")) {
                        validated.add(s);
                        continue;
                    }
                    File prsFile = new File(path);
                    if(!prsFile.exists()) {
                        logDebug("Preset Group Setting removed: "+s);
                        continue;
                    }
                    validated.add(s);
                }
                if(editor!=null){
                    // A fresh HashSet is stored rather than the one getStringSet returned, since
                    // that returned set must not be modified.
                    editor.putStringSet("TOOL_PRESET_GROUPS_" +i, validated);
                    editor.commit();
                }
            }
        }
    }

}
