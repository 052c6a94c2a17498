/*
 * Shakes one image view side to side until stop() clears the animation.
 */
package com.lorvemex.suryafm;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class ShakeAnimator {

    private static TranslateAnimation shakeAnimation;
    private ImageView imageView;

    public ShakeAnimator(ImageView imageView) {
        this.imageView = imageView;
    }


    public void stop() {
        imageView.clearAnimation();
    }

    public void start() {
        // Moves from 50 px left to 50 px right of its place over 800 ms, then reverses and repeats
        // without end; each start replaces the shared static animation.
        shakeAnimation = new TranslateAnimation(-50f, 50f, 0.0f, 0.0f);
        shakeAnimation.setDuration(800);

        shakeAnimation.setFillAfter(true);

        shakeAnimation.setRepeatMode(Animation.REVERSE);
        shakeAnimation.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(shakeAnimation);
    }
}
