/*
 * Runs the intro walkthrough. onCreate lists four page layouts in display order and hands them,
 * with a completion callback, to PagerWithIndicator, which becomes the whole content view. The
 * callback closes this activity when it is invoked. A click on the view with the intro_page_layout
 * id moves the pager one page forward.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.List;

public class IntroPagerActivity extends Activity {
    PagerWithIndicator pager;
    /**
     * The order of this list is the order of the intro pages.
     */
    List<Integer> pageLayouts = new ArrayList<>();

    /**
     * Passed to the pager; its onComplete finishes this activity.
     */
    private Callback finishCallback;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.intro_page_layout:
                if (pager != null) {
                    // Moves from the current page to the next one.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageLayouts.add(R.layout.intro_fragment_tools_view);
        pageLayouts.add(R.layout.intro_fragment_colour_view);
        pageLayouts.add(R.layout.intro_fragment_images_view);
        pageLayouts.add(R.layout.intro_fragment_menu_view);
        finishCallback = new Callback() {
            @Override
            public void onComplete() {
                IntroPagerActivity.this.finish();
            }
        };
        // The page list must be filled before this call, since the pager is built from it.
        pager = new PagerWithIndicator(this, pageLayouts, finishCallback);


        setContentView(pager);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            int action = event.getAction();
            if(action == KeyEvent.ACTION_UP) {

            }
        }

        // Every key event, including back and menu, reaches the superclass, so default key
        // handling still applies.
        return super.onKeyUp(keyCode,event);
    }

}
