/*
 * Builds the center content of a feedback screen from the header, message and screen type that
 * newInstance stores in the fragment arguments. onCreateView shows either a generic header and
 * message, a row of built-in icons, or one custom image taken from
 * ZoomSDK.instance.zoomInstructionsImages, and records the choice in useStandardIcons. The
 * animation methods read that flag: resetAnimationState sets the starting values, a start method
 * animates the header and icons in and then calls animationListener, and the pulse methods loop
 * scale animations until animating becomes true. The listener must be set before any start method
 * runs, since it is called without a null check.
 */
package com.jalvolia.zoom.sdk;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Implements Runnable so the fragment itself can serve as the end action of the first icon's pulse
 * in pulseIcons.
 */
public final class FeedbackCenterContentFragment extends Fragment implements Runnable
{
    private TextView dialogText2;

    protected TextView dialogText1;

    protected TextView dialogIcon;

    protected TextView dialogIconSubtext;

    protected ImageView dialogImage;

    protected TextView headerText;

    private Space topSpacer;

    private Space bottomSpacer;

    private IconTextView iconsHeader;

    private IconTextView customIconsHeader;

    protected ImageView firstIcon;

    protected ImageView secondIcon;

    protected ImageView thirdIcon;

    private ImageView customImage;

    private RelativeLayout customImageContainer;

    /**
     * Read from the arguments in onCreateView and decides which views are shown.
     */
    private ScreenType screenType;

    /**
     * Set to true only by the custom-image branches of the start methods; once true, the pulse
     * loops stop rescheduling themselves.
     */
    protected boolean animating = false;

    /**
     * Called at the end of every start animation with no null check, so setAnimationListener must
     * come first.
     */
    AnimationListener animationListener;

    protected enum ScreenType { GENERIC, LIGHTING, FACE_ANGLE, RETRY }

    public interface AnimationListener
    {
        void onAnimationFinished();
    }

    /**
     * Stays true for GENERIC and for any type without a configured custom image; the start methods
     * use it to pick between animating the custom header alone and the icon sequence.
     */
    private boolean useStandardIcons = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_pre_enroll_center_content, container, false);

        dialogIcon = v.findViewById(R.id.zoomDialogIcon);
        // The typefaces come from static fields on ZoomTypefaces and must already be loaded when
        // the view is created.
        dialogIcon.setTypeface(ZoomTypefaces.lightTypeface);
        ThemeColorApplier.applyForegroundText(dialogIcon);

        dialogIconSubtext = v.findViewById(R.id.zoomDialogIconSubtext);
        ThemeColorApplier.applyForegroundText(dialogIconSubtext);

        dialogImage = v.findViewById(R.id.zoomDialogImage);

        headerText = v.findViewById(R.id.preEnrollHeader);
        ThemeColorApplier.applyForegroundText(headerText);
        headerText.setTypeface(ZoomTypefaces.mediumTypeface);

        iconsHeader = v.findViewById(R.id.feedbackIconsHeader);
        ThemeColorApplier.applyForegroundText(iconsHeader);
        iconsHeader.setTypeface(ZoomTypefaces.mediumTypeface);

        customIconsHeader = v.findViewById(R.id.feedbackIconsHeaderCustom);
        ThemeColorApplier.applyForegroundText(customIconsHeader);
        customIconsHeader.setTypeface(ZoomTypefaces.mediumTypeface);

        customImageContainer = v.findViewById(R.id.customImageContent);

        dialogText1 = v.findViewById(R.id.zoomDialogText1);
        dialogText2 = v.findViewById(R.id.zoomDialogText2);

        ThemeColorApplier.applyForegroundText(dialogText1);
        ThemeColorApplier.applyForegroundText(dialogText2);

        firstIcon = v.findViewById(R.id.iconMessage1);
        secondIcon = v.findViewById(R.id.iconMessage2);
        thirdIcon = v.findViewById(R.id.iconMessage3);
        customImage = v.findViewById(R.id.iconMessageCustom);

        topSpacer = v.findViewById(R.id.iconsTopSpacer);
        bottomSpacer = v.findViewById(R.id.iconsBottomSpacer);

        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            dialogText1.setLetterSpacing(0.05f);
            dialogText2.setLetterSpacing(0.05f);
        }

        // getArguments() must be non-null here, which newInstance guarantees; the type comes back
        // as the Serializable stored there.
        screenType = (ScreenType)getArguments().get("screenType");

        // Non-generic screens set both icon headers because which of the two is visible is decided
        // below.
        if (screenType == ScreenType.GENERIC) { headerText.setText(getArguments().getString("header")); }
        else
        {
            iconsHeader.setText(getArguments().getString("header"));
            customIconsHeader.setText(getArguments().getString("header"));
        }

        if (screenType == ScreenType.GENERIC) { dialogText1.setText(getArguments().getString("message")); }
        else if (screenType == ScreenType.LIGHTING)
        {
            // INVISIBLE keeps the header's space in the layout while GONE removes the dialog views
            // entirely.
            headerText.setVisibility(View.INVISIBLE);
            dialogText1.setVisibility(View.GONE);
            dialogIcon.setVisibility(View.GONE);
            dialogIconSubtext.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);

            // A nonzero value is a drawable resource id that replaces the built-in icons; zero is
            // never a valid resource id, so it means none is configured.
            if (ZoomSDK.instance.zoomInstructionsImages.badLightingImage != 0)
            {
                iconsHeader.setVisibility(View.GONE);
                customIconsHeader.setVisibility(View.VISIBLE);

                customImageContainer.setVisibility(View.VISIBLE);

                // Makes the start methods fade in only the custom header and report completion
                // after a fixed delay.
                useStandardIcons = false;

                firstIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);

                customImage.setVisibility(View.VISIBLE);
                customImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), ZoomSDK.instance.zoomInstructionsImages.badLightingImage));
            }
            else
            {
                // Without a custom image, three built-in lighting drawables fill the three icon
                // slots.
                firstIcon.setVisibility(View.VISIBLE);
                secondIcon.setVisibility(View.VISIBLE);
                thirdIcon.setVisibility(View.VISIBLE);

                firstIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.good_lighting));
                secondIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bad_lighting1));
                thirdIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bad_lighting2));
            }
        }
        else if (screenType == ScreenType.FACE_ANGLE)
        {
            headerText.setVisibility(View.INVISIBLE);
            dialogText1.setVisibility(View.GONE);
            dialogIcon.setVisibility(View.GONE);
            dialogIconSubtext.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);

            // Same choice as the lighting branch, using the face-angle custom image.
            if (ZoomSDK.instance.zoomInstructionsImages.badAngleImage != 0)
            {
                iconsHeader.setVisibility(View.GONE);
                customIconsHeader.setVisibility(View.VISIBLE);

                customImageContainer.setVisibility(View.VISIBLE);

                useStandardIcons = false;

                firstIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);

                customImage.setVisibility(View.VISIBLE);
                customImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), ZoomSDK.instance.zoomInstructionsImages.badAngleImage));
            }
            else
            {
                firstIcon.setVisibility(View.VISIBLE);
                secondIcon.setVisibility(View.VISIBLE);
                // This layout uses two icons only, so the spacers are made visible just for the
                // two-icon rows.
                thirdIcon.setVisibility(View.GONE);

                topSpacer.setVisibility(View.VISIBLE);
                bottomSpacer.setVisibility(View.VISIBLE);

                firstIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.good_face_angle));
                secondIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bad_face_angle));
            }
        }
        else if (screenType == ScreenType.RETRY)
        {
            headerText.setVisibility(View.INVISIBLE);
            dialogText1.setVisibility(View.GONE);
            dialogIcon.setVisibility(View.GONE);
            dialogIconSubtext.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);

            // The retry screen falls back to the generic custom image when one is set.
            if (ZoomSDK.instance.zoomInstructionsImages.genericImage != 0)
            {
                iconsHeader.setVisibility(View.GONE);
                customIconsHeader.setVisibility(View.VISIBLE);

                customImageContainer.setVisibility(View.VISIBLE);

                useStandardIcons = false;

                firstIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);

                customImage.setVisibility(View.VISIBLE);
                customImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), ZoomSDK.instance.zoomInstructionsImages.genericImage));
            }
            else
            {
                firstIcon.setVisibility(View.VISIBLE);
                secondIcon.setVisibility(View.VISIBLE);
                thirdIcon.setVisibility(View.GONE);

                topSpacer.setVisibility(View.VISIBLE);
                bottomSpacer.setVisibility(View.VISIBLE);

                // Retry shows the good-lighting and good-face-angle pictures side by side.
                firstIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.good_lighting));
                secondIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.good_face_angle));
            }
        }
        return v;
    }

    /**
     * Values travel through the argument Bundle rather than fields, so they survive the system
     * re-creating the fragment.
     */
    protected static FeedbackCenterContentFragment newInstance(final String header, final String message, final ScreenType screenType)
    {
        final FeedbackCenterContentFragment fragment = new FeedbackCenterContentFragment();
        final Bundle args = new Bundle();
        args.putString("header", header);
        args.putString("message", message);
        args.putSerializable("screenType", screenType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the values the start methods animate from: invisible, headers at 1.3 scale, icons
     * pushed 100 pixels to alternating sides. For example firstIcon starts at +100 and slides to
     * 0, secondIcon starts at -100. Call it before a start method, or the views are already in
     * their end state and nothing moves.
     */
    protected void resetAnimationState()
    {
        headerText.setAlpha(0.0f);
        iconsHeader.setAlpha(0.0f);
        customIconsHeader.setAlpha(0.0f);
        firstIcon.setAlpha(0.0f);
        secondIcon.setAlpha(0.0f);
        thirdIcon.setAlpha(0.0f);
        headerText.setScaleX(1.3f);
        headerText.setScaleY(1.3f);
        iconsHeader.setScaleX(1.3f);
        iconsHeader.setScaleY(1.3f);
        customIconsHeader.setScaleX(1.3f);
        customIconsHeader.setScaleY(1.3f);
        firstIcon.setTranslationX(100.0f);
        secondIcon.setTranslationX(-100.0f);
        thirdIcon.setTranslationX(100.0f);
    }

    protected void setMessageFromResource(final int id)
    {
        final String full_string = getString(id);
        // A blank line splits the message into two text views
        final String[] split_messages = full_string.split("\n\n");
        // split drops trailing empty strings, so "A\n\nB" gives two parts, "A\n\n" gives one and
        // "A\n\nB\n\nC" gives three; only exactly two parts use both views.
        if (split_messages.length == 2)
        {
            dialogText1.setText(split_messages[0]);
            dialogText2.setText(split_messages[1]);
            dialogText2.setVisibility(View.VISIBLE);
        }
        else
        {
            // Fallback shows the whole resource text, blank lines included, in the first view and
            // hides the second.
            dialogText1.setText(id);
            dialogText2.setVisibility(View.GONE);
        }
    }

    protected void setAnimationListener(final AnimationListener animationListener)
    {
        this.animationListener = animationListener;
    }

    /**
     * Each cycle grows firstIcon to 1.1 after 1200 ms and secondIcon after 1450 ms; secondIcon
     * shrinks back over 500 ms and then calls pulseIcons again, so a cycle takes about 2350 ms.
     */
    protected void pulseIcons()
    {
        if (animating)
        {
            return;
        }

        // Passing this makes run() the end action, which shrinks firstIcon and hands off to
        // FeedbackCenterDismisser.
        firstIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(400).setStartDelay(1200).withEndAction(this);
        secondIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(400).setStartDelay(1450).withEndAction(() -> secondIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500).setStartDelay(0).withEndAction(() -> pulseIcons()));
    }

    /**
     * Pulses firstIcon only: 1200 ms wait, 400 ms up to 1.1, 500 ms back to 1.0, then repeats,
     * about 2100 ms per cycle until animating is true.
     */
    protected void pulseSecondIcon()
    {
        if (animating)
        {
            return;
        }

        firstIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(400).setStartDelay(1200).withEndAction(() -> firstIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500).setStartDelay(0).withEndAction(() -> pulseSecondIcon()));
    }

    /**
     * Standard path: the header scales in from 50 ms to 850 ms, then firstIcon slides in by 1850
     * ms and secondIcon by 2850 ms, when the listener fires; thirdIcon is not moved here.
     */
    protected void startRevealAnimation()
    {
        if (!useStandardIcons)
        {
            // Setting animating here halts any running pulse loop at its next reschedule.
            animating = true;
            customIconsHeader.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800).setStartDelay(50);

            final FeedbackCenterContentFragment fragment = this;
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // with one; the 1000 ms delay outlasts the 850 ms header animation.
            new Handler().postDelayed(new Runnable() { @Override public void run() { fragment.animationListener.onAnimationFinished(); }}, 1000);
        }
        else
        {
            iconsHeader.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800).setStartDelay(50);
            firstIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(850).withEndAction(() ->
            secondIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(0).withEndAction(new Runnable() { @Override public void run() { animationListener.onAnimationFinished(); }}));
        }
    }

    /**
     * Performs the same steps and timings as startRevealAnimation.
     */
    protected void startFadeInAnimation()
    {
        if (!useStandardIcons)
        {
            animating = true;
            customIconsHeader.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800).setStartDelay(50);

            final FeedbackCenterContentFragment fragment = this;
            new Handler().postDelayed(new Runnable() { @Override public void run() { fragment.animationListener.onAnimationFinished(); }}, 1000);
        }
        else
        {
            iconsHeader.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800).setStartDelay(50);
            firstIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(850).withEndAction(() ->
            secondIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(0).withEndAction(new Runnable() { @Override public void run() { animationListener.onAnimationFinished(); }}));
        }
    }

    /**
     * Like startRevealAnimation but chains thirdIcon after secondIcon, so the listener fires at
     * about 3850 ms.
     */
    protected void startSlideInAnimation()
    {
        if (!useStandardIcons)
        {
            animating = true;
            customIconsHeader.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800).setStartDelay(50);

            final FeedbackCenterContentFragment fragment = this;
            new Handler().postDelayed(new Runnable() { @Override public void run() { fragment.animationListener.onAnimationFinished(); }}, 1000);
        }
        else
        {
            iconsHeader.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800).setStartDelay(50);
            firstIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(850).withEndAction(() -> secondIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(0).withEndAction(() -> thirdIcon.animate().alpha(1.0f).translationX(0.0f).setDuration(1000).setStartDelay(0).withEndAction(new Runnable() { @Override public void run() { animationListener.onAnimationFinished(); } })));
        }
    }

    /**
     * Returns firstIcon to normal size over 500 ms, then runs a FeedbackCenterDismisser built on
     * this fragment.
     */
    @Override
    public void run()
    {
        firstIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500).setStartDelay(0).withEndAction(new FeedbackCenterDismisser(this));
    }
}
