/*
 * Shows a splash logo that fades out and then moves the controller to the content state.
 * onCreateView inflates the layout and keeps the logo view, onActivityCreated arms a one-shot
 * flag, and init starts the fade. When the fade ends, the flag lets the state switch happen once.
 */
package com.velbetra.htmlbook.view.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.htmlbook.R;
import com.velbetra.htmlbook.view.base.BaseFragment;
import com.velbetra.htmlbook.viewstate.ViewStateEnum;

public class SplashViewFragment extends BaseFragment {

    private TextView messageTextView;
    private ImageView logoImageView;
    private FrameLayout leftStroke, rightStroke;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_layout, null);
        logoImageView = view.findViewById(R.id.logoImageView);
        return view;
    }


    /**
     * Set true in onActivityCreated and cleared after the first switch, so later animation ends
     * leave the state alone.
     */
    private boolean isAnimationFirstStarted;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
        isAnimationFirstStarted = true;
    }


    @Override
    public void init() {
        startAnimation();
    }

    private void startAnimation() {

        logoImageView.setVisibility(View.VISIBLE);
        // Resets the logo to fully opaque so every run fades from 1 to 0.
        logoImageView.setAlpha(1f);
        // Waits 750 ms, then fades for 2000 ms, so the logo is gone about 2.75 s after init.
        logoImageView.animate()
                .alpha(0)
                .setStartDelay(750)
                .setDuration(2000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animationEnded();
                    }
                })
                .start();
    }

    private void animationEnded() {
        tryOpenMenu();
    }

    // Switches to the content state only once, on the first finished animation.
    private void tryOpenMenu() {
        if(isAnimationFirstStarted) {
            controller.setState(ViewStateEnum.CONTENT);
            isAnimationFirstStarted = false;
        }
    }

}
