/*
 * Runs the camera view with the fragment lifecycle: it starts in onResume, stops in onPause and is
 * destroyed in onDestroy. The capture button asks for a picture, and the listener hands the bytes
 * to SavePhotoTask. That task writes them over the single "selfie" file, then replaces the
 * container with Selfie2FragmentGood on the back stack. Two nested dialogs show an error or
 * explain the camera request; each can close the activity.
 */
package br.com.solrevan.solrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the selfie with the camera view, saves it as "selfie" in the external files directory and
 * moves on to Selfie2FragmentGood, which shows it for approval.
 */
public class Selfie1Fragment extends Fragment {

    /**
     * Request code ConfirmationDialog sends with the camera permission request, and which comes
     * back with its result.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String TAG = "Selfie1Fragment";

    private CameraView camera;
    private File mFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_selfie1, container, false);

        // The name is fixed, so every capture overwrites the previous selfie at this one path.
        mFile = new File(getActivity().getExternalFilesDir(null), "selfie");

        camera = (CameraView) view.findViewById(R.id.camera_view);
        camera.addCameraListener(new CameraListener() {
            // Runs once the picture is taken; writing happens in a background task so file I/O
            // stays off the UI thread.
            public void onPictureTaken(byte[] picture) {
                new SavePhotoTask().execute(picture);
            }
        });

        TextView btnPicture = (TextView) view.findViewById(R.id.btn_picture);
        btnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                camera.capturePicture();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting here and stopping in onPause ties the camera to the visible state, releasing it
        // whenever the screen leaves the foreground.
        camera.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        camera.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check covers a destroy that comes before onCreateView has assigned camera.
        if (camera != null) {
            camera.destroy();
        }
    }

    /**
     * Inner, not static, so it can use mFile and the fragment's getActivity().
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {
            try {
                // jpeg[0] is the one picture execute() was given; opening the stream this way
                // replaces any earlier file contents.
                FileOutputStream fos = new FileOutputStream(mFile.getPath());
                fos.write(jpeg[0]);
                fos.close();

                // The next screen opens only after a successful write; on IOException the error is
                // logged and the user stays on the camera.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.container, Selfie2FragmentGood.newInstance())
                        .addToBackStack(null)
                        .commit();
            } catch (IOException e) {
                Log.e(TAG, "Exception in photoCallback", e);
            }
            return null;
        }
    }

    /**
     * Shows an error message and closes the activity when confirmed.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message lives in the arguments so a recreated dialog still has it.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // activity is captured when the dialog is built, and OK finishes that activity.
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }

    /**
     * Explains why the camera is needed: OK asks for it on behalf of the parent fragment, Cancel
     * closes the activity.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Both buttons act on getParentFragment(), so the dialog must be shown as a child of
            // the fragment that wants the camera.
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage("Precisamos da câmera para tirar sua foto.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The permission result goes back to the parent fragment, tagged with
                            // REQUEST_CAMERA_PERMISSION.
                            FragmentCompat.requestPermissions(parent, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = parent.getActivity();
                            // The parent may already be detached, in which case there is no
                            // activity to finish.
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }
    }
}
