/*
 * Builds an error dialog from three resource ids passed through the fragment arguments.
 * newInstance stores them, onCreate reads them back into fields, and onReady, called later by the
 * base dialog, puts them on screen. Both dismissing and pressing OK end the session through the
 * hosting activity, which must be a BaseZoomActivity.
 */
package com.jalvolia.zoom.sdk;

import android.os.Bundle;

/**
 * Dialog that shows an error message and ends the session when dismissed.
 */
public final class ErrorFragment extends ZoomDialogFragment{
    private boolean zoomAuthentication;
    private int headerMessageId;
    private int errorMessageId;
    private int iconResId;

    /**
     * @param header Header text resource.
     * @param error Error message resource.
     * @param icon Icon text resource.
     */
    static ErrorFragment newInstance(int header, int error, int icon){
        ErrorFragment fragment = new ErrorFragment();

        // Values travel in the arguments Bundle rather than in constructor fields so they survive
        // the system recreating the fragment.
        Bundle args = new Bundle();
        args.putInt("header", header);
        args.putInt("error", error);
        args.putInt("icon", icon);
        args.putBoolean("zoomAuthentication", false);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ids keep their default of 0.
        if (getArguments() != null) {
            headerMessageId = getArguments().getInt("header");
            errorMessageId = getArguments().getInt("error");
            iconResId = getArguments().getInt("icon");
            zoomAuthentication = getArguments().getBoolean("zoomAuthentication");
        }
    }

    @Override
    protected void onReady() {
        icon.setText(iconResId);
        headerText.setText(headerMessageId);
        setDialogText(errorMessageId);
        actionButton.setText(R.string.zoom_action_ok);
    }

    @Override
    protected void onCancel() {
        ((BaseZoomActivity)getActivity()).onSessionEnd();
    }

    @Override
    protected void onAction() {
        ((BaseZoomActivity)getActivity()).onSessionEnd();
    }
}
