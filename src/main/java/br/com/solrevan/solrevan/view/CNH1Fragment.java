/*
 * Full-screen portrait camera screen that takes one photo. The capture button calls
 * CameraView.capturePicture, and the listener passes the JPEG bytes to SavePhotoTask. The task
 * writes them to "cnh" in the app's external files directory and, once the write succeeds, swaps
 * this fragment for CNH2FragmentGood. The camera is started, stopped and released along with the
 * fragment's onResume, onPause and onDestroy.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CNH1Fragment extends Fragment {

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "CNH1Fragment";
    /**
     * Maps each display rotation constant to a degree value (0 to 90, 90 to 0, 180 to 270 and 270
     * to 180) and is filled once by the static block.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private CameraView camera;
    private File mFile;

    public static CNH1Fragment newInstance() {
        CNH1Fragment fragment = new CNH1Fragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both calls act on the host activity's requested orientation and window, not only on this
        // fragment's view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View view = inflater.inflate(R.layout.fragment_cnh1, container, false);

        TextView tvProfile = view.findViewById(R.id.profileTextView);
        TextView tvPhoto = view.findViewById(R.id.photoTextView);
        TextView tvCnh = view.findViewById(R.id.cnhTextView);
        TextView tvCredit = view.findViewById(R.id.creditTextView);
        TextView btnPicture = view.findViewById(R.id.btn_picture);

        Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_4.ttf");
        tvProfile.setTypeface(fontFace);
        tvPhoto.setTypeface(fontFace);
        tvCnh.setTypeface(fontFace);
        tvCredit.setTypeface(fontFace);
        btnPicture.setTypeface(fontFace);

        // AddressConfirmationActivity uses the same file name, so a capture on either screen
        // replaces the other's photo.
        mFile = new File(getActivity().getExternalFilesDir(null), "cnh");

        camera = (CameraView) view.findViewById(R.id.camera_view);
        // Called once per capture with the encoded JPEG bytes, and the task moves the saving off
        // the main thread.
        camera.addCameraListener(new CameraListener() {
            public void onPictureTaken(byte[] picture) {
                new SavePhotoTask().execute(picture);
            }
        });

        btnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                camera.capturePicture();
            }
        });

        return view;
    }

    /**
     * Opening the camera here and closing it in onPause keeps it held only while the fragment is
     * in the foreground; onDestroy then releases it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (camera != null) {
            camera.start();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.destroy();
        }
    }

    /**
     * Saves the JPEG, then, back on the main thread, replaces this fragment with CNH2FragmentGood,
     * adding the change to the back stack.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {

            // Removes the previous capture before the new bytes are written.
            if (mFile.exists()) {
                mFile.delete();
            }
            try {
                FileOutputStream fos = new FileOutputStream(mFile.getPath());

                fos.write(jpeg[0]);
                fos.close();

                // The path is returned only after both the write and the close succeed. On
                // IOException the method returns null instead, and onPostExecute checks for that.
                return mFile.getPath();
            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
            }

            return (null);
        }

        @Override
        protected void onPostExecute(String path) {
            // The transaction only happens after the write succeeds and while the fragment is
            // still attached; it may come after the activity saved its state. On an IOException
            // the user stays on the camera screen.
            if (path != null && getActivity() != null) {
                CNH2FragmentGood newFragment = new CNH2FragmentGood();

                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.container, newFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }
    }
}
