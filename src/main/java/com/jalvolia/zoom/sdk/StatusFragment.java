/*
 * Base fragment for the result status screen. onCreateView inflates an icon, an icon label and two
 * text lines, applies typefaces and the results foreground color, cross-fades the activity
 * background to the results background over 700 ms, and once laid out grows the status content to
 * 110%. showIcon, setIconText and hideViews choose what appears. On API 21 and above, onStart
 * swaps in the animated vector icon loaded by showIcon and starts the text animations, so showIcon
 * has to run before onStart for the icon to animate.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

abstract class StatusFragment extends Fragment {
    /**
     * The capture fragment found by the tag "Zoom"; when present, its oval view's background is
     * the starting layer of the cross-fade.
     */
    protected ZoomFragment resultsFragment;
    private ImageView accessImage;
    /**
     * Set by showIcon on API 21 and above and cleared by hideViews; onStart animates only while it
     * is non-null.
     */
    private AnimatedVectorDrawable animatedIcon;
    private TextView iconText;
    protected TextView bottomText;
    protected TextView topText;
    protected Animation topTextAnimation;
    protected AnimationSet textAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_zoom_status, container, false);
        this.accessImage = (ImageView) rootView.findViewById(R.id.accessImage);
        this.iconText = (TextView) rootView.findViewById(R.id.accessIcon);
        this.topText = (TextView) rootView.findViewById(R.id.accessTopText);
        this.bottomText = (TextView) rootView.findViewById(R.id.accessBottomText);
        this.topText.setVisibility(View.VISIBLE);
        this.bottomText.setVisibility(View.VISIBLE);
        this.iconText.setTypeface(ZoomTypefaces.lightTypeface);
        this.topText.setTypeface(ZoomTypefaces.mediumTypeface);
        this.bottomText.setTypeface(ZoomTypefaces.regularTypeface);
        // Relative-to-self values move the bottom text from 40% of its own height above its place
        // down to it, over 1150 ms after a 200 ms delay.
        Animation slideIn = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -0.4F, 1, 0.0F);
        slideIn.setDuration(1150L);
        slideIn.setStartOffset(200L);
        Animation fadeIn = AnimationUtils.loadAnimation(this.getActivity(), R.anim.zoom_text_from_center);
        // Passing true makes both animations in the set share one interpolator.
        this.textAnimation = new AnimationSet(true);
        this.textAnimation.addAnimation(fadeIn);
        this.textAnimation.addAnimation(slideIn);
        // The animation is attached here; StatusAnimator calls start() on these same objects on
        // API 21 and above.
        this.bottomText.setAnimation(this.textAnimation);
        this.topTextAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.zoom_text_from_center);
        this.topText.setAnimation(this.topTextAnimation);
        ThemeColorApplier.applyTextColor(this.topText, ZoomSDK.currentCustomization.resultsScreenForegroundColor);
        ThemeColorApplier.applyTextColor(this.bottomText, ZoomSDK.currentCustomization.resultsScreenForegroundColor);
        ThemeColorApplier.applyImageColor(this.accessImage, ZoomSDK.currentCustomization.resultsScreenForegroundColor);
        ThemeColorApplier.applyTextColor(this.iconText, ZoomSDK.currentCustomization.resultsScreenForegroundColor);
        if (Build.VERSION.SDK_INT >= 21) {
            this.topText.setLetterSpacing(0.07F);
            this.bottomText.setLetterSpacing(0.08F);
        }

        // The lookup may return null, which selects the second branch of the cross-fade below.
        this.resultsFragment = (ZoomFragment) this.getFragmentManager().findFragmentByTag("Zoom");
        final View backgroundView = this.getActivity().findViewById(R.id.backgroundColor);
        View overlayView = this.getActivity().findViewById(R.id.backgroundColor);
        // Stops any running animation on the background view and shows it at 90% opacity before
        // the cross-fade starts.
        overlayView.clearAnimation();
        overlayView.setAlpha(0.9F);
        overlayView.setVisibility(View.VISIBLE);
        // Cross-fade from the current background to the results screen background.
        if (this.resultsFragment != null) {
            // The starting layer is taken from the capture fragment's oval view when present,
            // otherwise from the background view's own drawable; the second layer is the results
            // background.
            Drawable[] layers = new Drawable[]{this.resultsFragment.ovalView.getBackground(), ThemeColorApplier.createBackground(backgroundView, ZoomSDK.currentCustomization.resultsScreenBackground)};
            TransitionDrawable transition = new TransitionDrawable(layers);
            backgroundView.setBackground(transition);
            // Fades the second layer in over the first across 700 ms.
            transition.startTransition(700);
        } else {
            Drawable[] layers = new Drawable[]{backgroundView.getBackground(), ThemeColorApplier.createBackground(backgroundView, ZoomSDK.currentCustomization.resultsScreenBackground)};
            TransitionDrawable transition = new TransitionDrawable(layers);
            backgroundView.setBackground(transition);
            transition.startTransition(700);
        }

        // Captured now because the posted runnable runs later and needs the activity to find the
        // background view.
        final Activity activity = this.getActivity();
        // Posting delays this until the view has been attached; it scales the status root from 1.0
        // to 1.1 over 1.5 s and again clears any animation on the background view, keeping it at
        // 90% opacity.
        rootView.post(new Runnable() {
            @Override
            public final void run() {
                View statusRoot = rootView.findViewById(R.id.statusRoot);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(statusRoot, View.SCALE_X, new float[]{1.0F, 1.1F});
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(statusRoot, View.SCALE_Y, new float[]{1.0F, 1.1F});
                AnimatorSet scaleSet = new AnimatorSet();
                scaleSet.playTogether(new Animator[]{scaleX, scaleY});
                scaleSet.setDuration(1500L).start();
                View background = activity.findViewById(R.id.backgroundColor);
                background.clearAnimation();
                background.setAlpha(0.9F);
                background.setVisibility(View.VISIBLE);
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // AnimatedVectorDrawable needs API 21; without an icon from showIcon nothing is started
        // here.
        if (this.animatedIcon != null && Build.VERSION.SDK_INT >= 21) {
            (new StatusAnimator()).startAnimations();
        }

    }

    /**
     * Hides all four views and drops the animated icon, so a later onStart does not bring it back.
     */
    final void hideViews() {
        this.bottomText.setVisibility(View.INVISIBLE);
        this.topText.setVisibility(View.INVISIBLE);
        this.accessImage.setVisibility(View.INVISIBLE);
        this.iconText.setVisibility(View.INVISIBLE);
        this.animatedIcon = null;
    }

    /**
     * Shows the static image at once; on API 21 and above it also loads the animated drawable that
     * onStart swaps in, so older devices keep the static image.
     */
    protected final void showIcon(int imageRes, int animatedRes) {
        this.accessImage.setVisibility(View.VISIBLE);
        this.accessImage.setImageResource(imageRes);
        if (Build.VERSION.SDK_INT >= 21) {
            this.animatedIcon = (AnimatedVectorDrawable) ContextCompat.getDrawable(this.getActivity(), animatedRes);
        }

    }

    protected final void setIconText(int textRes) {
        this.iconText.setVisibility(View.VISIBLE);
        this.iconText.setText(textRes);
    }

    /**
     * Keeps the API 21 calls in a class reached only after the version check in onStart;
     * startAnimations replaces the static image with the animated icon and starts both text
     * animations.
     */
    @TargetApi(21)
    final class StatusAnimator {
        private StatusFragment owner;

        private StatusAnimator() {
            this.owner = StatusFragment.this;
        }

        public final void startAnimations() {
            this.owner.accessImage.setImageDrawable(this.owner.animatedIcon);
            this.owner.animatedIcon.start();
            this.owner.topTextAnimation.start();
            this.owner.textAnimation.start();
        }
    }
}
