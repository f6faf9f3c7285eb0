/*
 * Lazy-loading base fragment: prepareFetchData calls fetchData through onVisible only after
 * onActivityCreated has run and the fragment is marked visible to the user, and it calls
 * onInvisible otherwise. onPause forces the hint to false, and each later switch of the hint to
 * true runs fetchData again.
 */
package com.brasavel.capsule.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected boolean isVisibleToUser; // true时显示在界面上
    protected boolean isViewInitiated; // true时表示已初始化了界面

    public boolean isViewInitiated() {
        return isViewInitiated;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Never reset to false, so after the first onActivityCreated every visibility change
        // reaches onVisible or onInvisible.
        isViewInitiated = true;
        prepareFetchData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        prepareFetchData();
    }

    private void prepareFetchData() {
        if (isViewInitiated) {
            if (isVisibleToUser) {
                onVisible();
            } else {
                onInvisible();
            }
        }
    }

    protected void onVisible() {
        fetchData();
    }

    protected abstract void fetchData();

    protected void onInvisible() {
    }

    @Override
    public void onPause() {
        super.onPause();
        setUserVisibleHint(false);
    }

}
