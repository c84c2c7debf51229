/*
 * Builds a full-screen dialog fragment whose layout, theming and button wiring are shared, leaving
 * subclasses to fill in text and react through the onReady, onCancel and onAction hooks.
 * onCreateView inflates and styles every view, applies cancel-button customization, then posts a
 * runnable that sizes the background image and enables the buttons only after layout. Each button
 * press disables all three buttons first, so a second tap cannot fire a hook twice. The fade
 * helpers animate views out and run follow-up work when the animation ends, and onPause cancels
 * any fade set still running.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

abstract class ZoomDialogFragment extends Fragment {

    protected TextView backButton;
    protected ImageView customBackButton;
    protected Button actionButton;
    protected TextView icon;
    protected TextView iconSubtext;
    private ImageView dialogImage;
    protected ImageView backgroundImage;
    protected View centerContentView;
    protected TextView headerText;
    private TextView primaryText;
    private TextView secondaryText;
    private TextView tertiaryText;
    private TextView quaternaryText;

    protected View warningBanner;
    private TextView warningIcon;
    private TextView warningText;

    protected ViewGroup foreground;
    protected ViewGroup background;

    /**
     * Chooses which of the two back buttons the posted layout runnable enables; set only when a
     * custom cancel image resource is configured.
     */
    private boolean useCustomBackButton = false;

    /**
     * Returned by onCreateAnimator for enter transitions when non-null; otherwise the framework
     * default is used.
     */
    protected Animator enterAnimator;
    /**
     * Assigned a one-second alpha fade from 1 to 0 when the action button is tapped, so the
     * fragment's exit transition then uses it.
     */
    protected Animator buttonFadeAnimator;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the fade set still delivers onAnimationEnd to its listener, so the action
        // passed to fadeOutAndRun runs even when the fade is interrupted here.
        rootView.removeCallbacks(null);
        if (fadeAnimatorSet != null) {
            fadeAnimatorSet.cancel();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (enter && enterAnimator != null) {
            return enterAnimator;
        } else if (!enter && buttonFadeAnimator != null) {
            return buttonFadeAnimator;
        }else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ZoomDialogFragment self = this;

        // Inflated without attaching; the fragment framework adds the returned root to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_zoom_dialog, container, false);

        centerContentView = rootView.findViewById(R.id.centerContentView);

        backButton = rootView.findViewById(R.id.backButton);
        backButton.setTypeface(ZoomTypefaces.lightTypeface);
        ThemeColorApplier.applyForegroundText(backButton);
        // Both back buttons and the action button start disabled and are enabled only in the
        // posted runnable, once the layout has been measured.
        backButton.setEnabled(false);

        customBackButton = rootView.findViewById(R.id.backButtonCustom);
        customBackButton.setEnabled(false);

        // A zero resource id means no custom cancel image was configured.
        if (ZoomSDK.currentCustomization.cancelButtonImage != 0) {
            useCustomBackButton = true;
            customBackButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), ZoomSDK.currentCustomization.cancelButtonImage));

            // Hide the default back button if a custom image was provided.
            backButton.setVisibility(View.GONE);

        } else {
            // Hide the custom back button if no custom image was provided.
            customBackButton.setVisibility(View.GONE);
        }

        // Any location other than TOP_RIGHT or DISABLED keeps the layout's left alignment.
        switch (ZoomSDK.currentCustomization.cancelButtonLocation) {
            // Move the cancel button to the other side of the status bar if the TOP_RIGHT option is set.
            case TOP_RIGHT:
                RelativeLayout.LayoutParams backBtnLayoutParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
                // The left rule is removed first; otherwise the view would carry both left and
                // right alignment rules at once.
                backBtnLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                RelativeLayout.LayoutParams customBackBtnLayoutParams = (RelativeLayout.LayoutParams) customBackButton.getLayoutParams();
                customBackBtnLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                customBackBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                backButton.setLayoutParams(backBtnLayoutParams);
                customBackButton.setLayoutParams(customBackBtnLayoutParams);
                break;

            // Hide the cancel button if the DISABLED option is set.
            case DISABLED:
                backButton.setVisibility(View.GONE);
                customBackButton.setVisibility(View.GONE);
                break;
        }

        icon = rootView.findViewById(R.id.zoomDialogIcon);
        icon.setTypeface(ZoomTypefaces.lightTypeface);
        ThemeColorApplier.applyForegroundText(icon);

        iconSubtext = rootView.findViewById(R.id.zoomDialogIconSubtext);
        ThemeColorApplier.applyForegroundText(iconSubtext);

        dialogImage = rootView.findViewById(R.id.zoomDialogImage);

        headerText = rootView.findViewById(R.id.zoomDialogHeader);
        ThemeColorApplier.applyForegroundText(headerText);
        headerText.setTypeface(ZoomTypefaces.mediumTypeface);

        primaryText = rootView.findViewById(R.id.zoomDialogText1);
        secondaryText = rootView.findViewById(R.id.zoomDialogText2);
        tertiaryText = rootView.findViewById(R.id.zoomDialogText3);
        quaternaryText = rootView.findViewById(R.id.zoomDialogText4);

        ThemeColorApplier.applyForegroundText(primaryText);
        ThemeColorApplier.applyForegroundText(secondaryText);
        ThemeColorApplier.applyForegroundText(tertiaryText);
        ThemeColorApplier.applyForegroundText(quaternaryText);

        warningBanner = rootView.findViewById(R.id.warningBanner);
        warningIcon = rootView.findViewById(R.id.warningIcon);
        warningText = rootView.findViewById(R.id.warningText);
        warningIcon.setTypeface(ZoomTypefaces.lightTypeface);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            primaryText.setLetterSpacing(0.05F);
            secondaryText.setLetterSpacing(0.05F);
            tertiaryText.setLetterSpacing(0.05F);
            quaternaryText.setLetterSpacing(0.05F);
        }

        int densityDpi = getResources().getConfiguration().densityDpi;
        // Use smaller header margins on screens below xhdpi density.
        if (densityDpi < 320) {
            Resources r = getResources();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                15,
                r.getDisplayMetrics());

            int pt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10,
                r.getDisplayMetrics());

            View headerTarget = headerText;
            // The margins can only be changed when the parent layout supplies margin-capable
            // layout params; otherwise they are left as inflated.
            if (headerTarget.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) headerTarget.getLayoutParams();
                p.setMargins(pt, px, pt, px);
                headerTarget.requestLayout();
            }

        }

        actionButton = rootView.findViewById(R.id.zoomDialogActionButton);
        ThemeColorApplier.applyButtonNormal(actionButton);
        int buttonTextNormalColor = ZoomSDK.currentCustomization.buttonTextNormalColor;
        // Zero means no text color was configured, so the color set by applyButtonNormal is kept.
        if (buttonTextNormalColor != 0) {
            actionButton.setTextColor(buttonTextNormalColor);
        }
        actionButton.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionButton.setLetterSpacing(0.05F);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling every button before calling onCancel stops a repeat tap or a tap on
                // the other button from starting a second cancel or action.
                backButton.setEnabled(false);
                customBackButton.setEnabled(false);
                actionButton.setEnabled(false);
                self.onCancel();
            }
        });

        customBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backButton.setEnabled(false);
                customBackButton.setEnabled(false);
                actionButton.setEnabled(false);
                self.onCancel();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ThemeColorApplier.applyButtonHighlight(actionButton);
                int buttonTextHighlightColor = ZoomSDK.currentCustomization.buttonTextHighlightColor;
                if (buttonTextHighlightColor != 0) {
                    actionButton.setTextColor(buttonTextHighlightColor);
                }

                backButton.setEnabled(false);
                customBackButton.setEnabled(false);
                actionButton.setEnabled(false);
                // Set before the fade starts so that, if onAction removes the fragment,
                // onCreateAnimator picks this fade for the exit.
                buttonFadeAnimator = ObjectAnimator.ofFloat(null, "alpha", 1f, 0f).setDuration(1_000);
                self.fadeOutButton();
            }
        });

        background = rootView.findViewById(R.id.zoomDialogBackground);
        foreground = rootView.findViewById(R.id.zoomDialogForeground);

        ThemeColorApplier.applyBackground(background);
        // Subclass hook; all view fields are assigned by this point, but the background image is
        // not yet sized.
        initViews();

        // Hides the host activity's view with this id while the dialog paints its own themed
        // background.
        getActivity().findViewById(R.id.backgroundColor).setVisibility(View.INVISIBLE);


        // Post handlers to finish UI initialization only once the initial view
        // hierarchy is ready and measured to appropriate dimensions.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Before executing the code, ensure the fragment is attached
                // to the parent Activity. If not, stop.
                if (!isAdded()) {
                    return;
                }

                ViewGroup.LayoutParams bgImageParams;
                backgroundImage = rootView.findViewById(R.id.zoomDialogBackgroundImage);
                bgImageParams = backgroundImage.getLayoutParams();
                // The image is made square from the root width and then scaled by 3.5, so with a
                // 1080px-wide root it is laid out at 540px and drawn about 1890px across.
                bgImageParams.width = rootView.getWidth() / 2;
                bgImageParams.height = rootView.getWidth() / 2;

                backgroundImage.setScaleX(3.5F);
                backgroundImage.setScaleY(3.5F);

                backgroundImage.setLayoutParams(bgImageParams);
                backgroundImage.setVisibility(View.VISIBLE);
                // Left visible but fully transparent, so later alpha animations can bring it in
                // without changing its visibility.
                backgroundImage.setAlpha(0f);

                // Only enable buttons if the fragment is still attached to the
                // parent Activity.
                if (getActivity() != null) {
                    // Only the back button that is actually shown gets enabled.
                    if (!useCustomBackButton) {
                        backButton.setEnabled(true);
                    } else {
                        customBackButton.setEnabled(true);
                    }

                    actionButton.setEnabled(true);

                    // Called only after sizing and enabling, so subclasses can rely on
                    // backgroundImage being set and the buttons being live.
                    onReady();
                }
            }
        });

        return rootView;
    }

    /**
     * Splits the string resource on a blank line. "A\n\nB" puts "A" in the primary text and shows
     * "B" as secondary. "A\n\nB\n\nC" yields three parts, so the whole unsplit string goes to the
     * primary text and the secondary text is hidden. "A\n\n" yields one part, because split drops
     * trailing empty strings.
     */
    protected final void setDialogText(int text) {
        String [] result = getString(text).split("\n\n");
        if (result.length == 2) {
            primaryText.setText(result[0]);
            secondaryText.setVisibility(View.VISIBLE);
            secondaryText.setText(result[1]);
        } else {
            primaryText.setText(text);
            secondaryText.setVisibility(View.GONE);
        }
    }

    /**
     * Kept in a field so onPause can cancel a fade still in progress.
     */
    private AnimatorSet fadeAnimatorSet;

    /**
     * Fades the foreground from 1 to 0 and the background image from its current alpha to 0, both
     * over 300ms, then runs the action. It depends on backgroundImage, which is assigned only in
     * the posted layout runnable.
     */
    protected final void fadeOutAndRun(final Runnable action) {
        fadeAnimatorSet = new AnimatorSet();
        fadeAnimatorSet.playTogether(ObjectAnimator.ofFloat(foreground, View.ALPHA, 1f, 0f),
            ObjectAnimator.ofFloat(backgroundImage, View.ALPHA, 0f));
        fadeAnimatorSet.setDuration(300);
        fadeAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                action.run();
            }
        });
        fadeAnimatorSet.start();
    }

    /**
     * Replaces any secondary text set by setDialogText and always makes it visible, even when
     * setDialogText had hidden it.
     */
    protected final void setSecondaryText( String text) {
        secondaryText.setText(text);
        secondaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the action button to transparent over 300ms, then calls onAction only if the fragment
     * is still added, so a fragment removed mid-fade never receives the action.
     */
    protected void fadeOutButton() {
        final ZoomDialogFragment self = this;


        actionButton.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (self.isAdded()) {
                    self.onAction();
                }
            }
        });
    }

    /**
     * Empty by default; subclasses override it to fill in views during onCreateView, before layout
     * has run.
     */
    void initViews() {
    }

    /**
     * Runs once after the first layout pass, with the buttons enabled.
     */
    protected abstract void onReady();

    /**
     * Runs after either back button is tapped, with all buttons already disabled.
     */
    protected abstract void onCancel();

    /**
     * Runs after the action button's fade-out finishes, only while the fragment is still added.
     */
    protected abstract void onAction();
}
