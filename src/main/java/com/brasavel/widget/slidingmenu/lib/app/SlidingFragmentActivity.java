/*
 * Places a SlidingMenu between the activity window and the layout it is given. Every
 * setContentView overload leads into the three-argument one, which swaps the view into the sliding
 * content and attaches the SlidingMenu to the window only on the first call. The SlidingMenu is
 * created in onCreate, so setContentView and setBehindContentView must come after super.onCreate.
 */
package com.brasavel.widget.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brasavel.widget.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose content sits on a {@link SlidingMenu}: setContentView fills the sliding
 * content, setBehindContentView the menu behind it.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated without a parent and then passed on as a plain view.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The given params are not used; setContent always gives the view MATCH_PARENT in both
        // directions.
        mSlidingMenu.setContent(view);
        // Later calls only replace the sliding content; the window keeps the same SlidingMenu.
        if (!mAttached) {
            mAttached = true;
            super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(layoutResID);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }
}
