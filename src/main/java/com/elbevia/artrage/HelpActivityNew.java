/*
 * Shows the help as swipeable pages in a ViewPager, one fragment per page, with each page's layout
 * chosen by screen width. The pager adapter measures the current width in dp on each getItem call
 * and maps it to size class 1, 2 or 3. It passes the class to the fragment constructor, which also
 * stores it in the fragment's arguments so a rebuilt fragment reads the same class back in
 * onCreateView. The page count comes from the help_titles string array, while getItem knows four
 * positions. On a configuration change the activity re-attaches the same adapter so the pages are
 * rebuilt for the new width. The colour page draws a curved label into a static bitmap once and
 * reuses it on later pages.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elbevia.artrage.playstore.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HelpActivityNew extends FragmentActivity {
    /**
     * Created in onCreate and re-attached by onConfigurationChanged to rebuild the pages after a
     * rotation.
     */
    HelpPagerAdapter pagerAdapter;
    ViewPager pager;
    Display display;
    /**
     * Fetched on the first tap of the online menu action and kept for later taps.
     */
    private FirebaseAnalytics analytics;

    /***
     * Metallic label bitmap; drawn once and shared by every HelpColourFragment instance,
     * since the fragments get recreated when rotating the device etc.
     */
    static Bitmap metallicBitmap;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-attach the adapter so the pages are recreated, keeping the current page
        if (pagerAdapter != null && pager != null) {
            // Replacing the adapter moves the pager back to its first page, so the position is
            // read first and restored after the new pages are built.
            int oldPosition = pager.getCurrentItem();

            // Re-attaching rebuilds every fragment, and getItem() works out the size class again from
            // the new width. For example, 1280x800 px at density 2 is 640 dp wide (class 2), but
            // after rotating it is 400 dp (class 1).
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(oldPosition);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.help);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View homeButtonView = findViewById(android.R.id.home);
            if(homeButtonView != null) {
                // Adds right padding, sized from the seekbar_padding dimension, to the home view;
                // this is skipped when there is no action bar or it has no home view.
                int rightInset = (int) getResources().getDimension(R.dimen.seekbar_padding);
                homeButtonView.setPadding(0, 0, rightInset, 0);
            }
        }

        // Records the general help page as the current help page; commit writes it synchronously
        // before the pager is built.
        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
        editor.putInt("HELP_PAGE", R.id.help_button_general);
        editor.commit();

        Drawable undoDrawable = getResources().getDrawable(R.drawable.ic_undo);
        undoDrawable.setAlpha(255);

        Drawable redoDrawable = getResources().getDrawable(R.drawable.ic_redo);
        redoDrawable.setAlpha(255);

        display = getWindowManager().getDefaultDisplay();
        setContentView(R.layout.help_page_new);
        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.help_pager);

        if (pagerAdapter != null) {
            pager.setAdapter(pagerAdapter);
            // Keeps one page on each side of the current one alive, so swiping to a neighbour
            // shows it without inflating it again.
            pager.setOffscreenPageLimit(1);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the help_actions menu, whose online action is handled in onOptionsItemSelected
        // together with the home button.
        inflater.inflate(R.menu.help_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The online action logs a select-content analytics event and then opens the website in a
        // browser. If no app can open the link, a toast is shown instead. The home button goes
        // back, and every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.ar_online_action:
                try {
                    if (analytics == null) {
                        // getInstance is called only while the field is still null; later taps
                        // reuse the stored instance.
                        analytics = FirebaseAnalytics.getInstance(this);
                    }
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ArtRage Online Button");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Taking user to ArtRage website");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AR ONLINE");
                        if (analytics != null)
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }

                    // An ActivityNotFoundException from startActivity means no installed app can
                    // view the link; the catch below turns it into a toast.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paintapp.example"));
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
                }
                catch (java.lang.Error e) {
                }
                // Returns true whether or not the browser opened, so the menu treats the item as
                // handled in both cases.
                return true;

            case android.R.id.home:
                // The up arrow acts like the back key and closes this screen.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class HelpGeneralFragment extends Fragment {
        /**
         * Size class 1, 2 or 3, picking the small, medium or full layout; it stays 1 when no class
         * is given.
         */
        int sizeClass = 1;

        /** Used when the system restores the page; its size class comes back with its arguments. */
        public HelpGeneralFragment() {
        }

        /**
         * Writes the class to the arguments as well as the field, because the framework rebuilds
         * fragments through the no-argument constructor and only the arguments bundle carries the
         * class across.
         */
        @SuppressLint("ValidFragment")
        public HelpGeneralFragment(int sizeClass) {
            super();
            this.sizeClass = sizeClass;
            setArguments(new Bundle());
            getArguments().putInt("sizeClass", sizeClass);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View thisView;
            // The class saved in the arguments wins, and the field is used only if the key is
            // missing, so a rebuilt page gets the class it was created with.
            sizeClass = getArguments().getInt("sizeClass", sizeClass);

            // Class 3 inflates the full layout and 2 the medium one; 1 or any other value gets the
            // small layout.
            switch (sizeClass) {
                case 3:
                    thisView = inflater.inflate(R.layout.help_general, container, false);
                    break;
                case 2:
                    thisView = inflater.inflate(R.layout.help_general_medium, container, false);
                    break;
                case 1:
                default:
                    thisView = inflater.inflate(R.layout.help_general_small, container, false);
                    break;
            }

            return thisView;
        }
    }

    public static class HelpToolsFragment extends Fragment {
        int sizeClass = 1;

        /** Used when the system restores the page; its size class comes back with its arguments. */
        public HelpToolsFragment() {
        }

        @SuppressLint("ValidFragment")
        public HelpToolsFragment(int sizeClass) {
            super();
            this.sizeClass = sizeClass;
            setArguments(new Bundle());
            getArguments().putInt("sizeClass", sizeClass);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View thisView;
            sizeClass = getArguments().getInt("sizeClass", sizeClass);

            // Class 3 maps to the full tools layout, 2 to the medium one and 1 to the small one.
            switch (sizeClass) {
                case 3:
                    thisView = inflater.inflate(R.layout.help_tools, container, false);
                    break;
                case 2:
                    thisView = inflater.inflate(R.layout.help_tools_medium, container, false);
                    break;
                case 1:
                    thisView = inflater.inflate(R.layout.help_tools_small, container, false);
                    break;
                default:
                    thisView = inflater.inflate(R.layout.help_general_small, container, false);
                    break;
            }

            return thisView;
        }
    }

    public static class HelpColourFragment extends Fragment {
        int sizeClass = 1;

        /** Used when the system restores the page; its size class comes back with its arguments. */
        public HelpColourFragment() {
        }

        @SuppressLint("ValidFragment")
        public HelpColourFragment(int sizeClass) {
            super();
            this.sizeClass = sizeClass;
            setArguments(new Bundle());
            getArguments().putInt("sizeClass", sizeClass);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View thisView;
            // Class 3 gives the full colour layout and 2 the medium one; anything else gets the
            // small one.
            sizeClass = getArguments().getInt("sizeClass", sizeClass);

            switch (sizeClass) {
                case 3:
                    thisView = inflater.inflate(R.layout.help_colour, container, false);
                    break;
                case 2:
                    thisView = inflater.inflate(R.layout.help_colour_medium, container, false);
                    break;
                case 1:
                default:
                    thisView = inflater.inflate(R.layout.help_colour_small, container, false);
                    break;
            }

            // If the inflated layout has no metallic label view, no bitmap is drawn or set.
            ImageView metallicImageView = (ImageView) thisView.findViewById(R.id.metallic_text_help);
            if (metallicImageView != null) {
                // Draw the label along an arc only once, then reuse it
                if (metallicBitmap == null) {
                    // The arc radius is 95 times the app's UI scale; at a scale of 2, ovalWidth is
                    // 190, the oval is 380x380 px and the bitmap is 190x190 px.
                    final int ovalWidth = (int) (95 * MainActivity.uiScale);
                    final RectF oval = new RectF(0, 0, ovalWidth * 2, ovalWidth * 2);
                    Path arcPath = new Path();
                    float angle = 90;
                    float startingAngle = -180;
                    // Android measures angles clockwise from 3 o'clock, so starting at -180 and
                    // sweeping 90 degrees traces the upper-left quarter from the left edge to the
                    // top, which fits inside the ovalWidth square bitmap.
                    arcPath.addArc(oval, startingAngle, angle);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(this.getResources().getColor(R.color.text_dark));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Below API 26 the text is drawn 20% wider.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        paint.setTextScaleX(1.2f);
                    }

                    // The static field holds this bitmap for the rest of the process, so a later
                    // change to uiScale or the text size does not redraw it.
                    metallicBitmap = Bitmap.createBitmap(ovalWidth, ovalWidth, Bitmap.Config.ARGB_8888);
                    metallicBitmap.eraseColor(Color.TRANSPARENT);
                    Canvas canvas = new Canvas(metallicBitmap);
                    String metallicText = getResources().getString(R.string.metallic) + " 0%";
                    // The text is centred along the arc, and the positive offset of 1.4 text
                    // heights pushes it to the right of the path's direction, toward the oval's
                    // centre, keeping the glyphs inside the bitmap.
                    canvas.drawTextOnPath(metallicText, arcPath, 0, getResources().getDimension(R.dimen.medium_textsize) * 1.4f, paint);
                }

                metallicImageView.setImageBitmap(metallicBitmap);
            }

            return thisView;
        }
    }

    public static class HelpFilesFragment extends Fragment {
        int sizeClass = 1;

        /** Used when the system restores the page; its size class comes back with its arguments. */
        public HelpFilesFragment() {
        }

        @SuppressLint("ValidFragment")
        public HelpFilesFragment(int sizeClass) {
            super();
            this.sizeClass = sizeClass;
            setArguments(new Bundle());
            getArguments().putInt("sizeClass", sizeClass);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View thisView;
            sizeClass = getArguments().getInt("sizeClass", sizeClass);

            switch (sizeClass) {
                case 3:
                    thisView = inflater.inflate(R.layout.help_files, container, false);
                    break;
                case 2:
                    thisView = inflater.inflate(R.layout.help_files_medium, container, false);
                    break;
                case 1:
                default:
                    thisView = inflater.inflate(R.layout.help_files_small, container, false);
                    break;
            }

            return thisView;
        }
    }

    public class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count follows the length of the help_titles array; getItem maps positions 0 to 3
            // and returns a general page for any other position.
            return getResources().getStringArray(R.array.help_titles).length;
        }

        /* Return the fragment for the selected tab */
        @Override
        public Fragment getItem(int position) {

            DisplayMetrics metrics=getResources().getDisplayMetrics();
            // Uses the current width rather than the shorter side, so rotating the device can
            // change the class.
            int dpWidth = (int) (metrics.widthPixels / metrics.density);
            int sizeClass = 1;
            // Above 1200 dp gives class 3 and above 600 dp gives class 2, otherwise 1; for example
            // 2560 px at density 2 is 1280 dp, class 3, while exactly 600 dp stays class 1.
            if (dpWidth > 1200) {
                sizeClass = 3;
            }
            else if (dpWidth > 600) {
                sizeClass = 2;
            }

            // Builds a new fragment on each call; FragmentStatePagerAdapter calls this only when
            // it holds no fragment for that position.
            switch (position) {
                case 0:  return new HelpGeneralFragment(sizeClass);
                case 1:  return new HelpToolsFragment(sizeClass);
                case 2:  return new HelpColourFragment(sizeClass);
                case 3:  return new HelpFilesFragment(sizeClass);
                default: return new HelpGeneralFragment(sizeClass); // Unknown tab position
            }
        }
    }
}
