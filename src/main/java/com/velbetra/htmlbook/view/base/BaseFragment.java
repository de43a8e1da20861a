package com.velbetra.htmlbook.view.base;

import android.app.Fragment;

import com.velbetra.htmlbook.viewstate.ViewStateController;

/**
 * A screen that holds its activity's state controller and calls init() each time it comes to the
 * front.
 */
public abstract class BaseFragment extends Fragment {

    protected ViewStateController controller;

    public void setController(ViewStateController controller) {
        this.controller = controller;
    }

    public abstract void init();

    @Override
    public void onResume() {
        super.onResume();
        init();
    }
}
