package com.jalvolia.zoom.sdk;

/**
 * A Runnable that holds the feedback fragment given to its constructor; its run body is empty.
 */
final class FeedbackCenterDismisser implements Runnable {
    private FeedbackCenterContentFragment feedbackFragment;

    FeedbackCenterDismisser(FeedbackCenterContentFragment fragment){
        feedbackFragment = fragment;
    }

    @Override
    public void run() {
    }
}
