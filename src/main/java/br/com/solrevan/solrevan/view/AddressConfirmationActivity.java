/*
 * Full-screen camera screen that takes one photo during address confirmation. The button calls
 * CameraView.capturePicture, and the listener passes the resulting JPEG bytes to SavePhotoTask.
 * The task writes them to a file named "cnh" in the app's external files directory and then opens
 * CameraPreviewActivity with that path. The camera is started, stopped and released in step with
 * onResume, onPause and onDestroy.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddressConfirmationActivity extends AppCompatActivity {

    private CameraView camera;
    private Typeface mTypeFaceMenu;
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_confirmation);

        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        TextView tvBack = findViewById(R.id.tv_back);
        tvBack.setTypeface(mTypeFaceMenu);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView btnPicture = findViewById(R.id.btn_picture);

        // CNH1Fragment uses the same file name, so a capture from either screen overwrites the
        // previous one.
        mFile = new File(getExternalFilesDir(null), "cnh");

        camera = findViewById(R.id.camera_view);
        // Runs once per capture with the encoded JPEG, and the write is handed to a background
        // task.
        camera.addCameraListener(new CameraListener() {
            public void onPictureTaken(byte[] picture) {
                new SavePhotoTask().execute(picture);
            }
        });
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_4.ttf");
        btnPicture.setTypeface(fontFace);
        btnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                camera.capturePicture();
            }
        });

    }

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
     * Deletes any previous file and writes the bytes. It then opens the preview with the absolute
     * path as "path" and "addressConfirmation" as "fileName", and finishes this activity so Back
     * does not return to the camera. On IOException it only logs, and the user stays on this
     * screen.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {

            if (mFile.exists()) {
                mFile.delete();
            }
            try {
                // The try-with-resources block closes the stream even when write throws, before
                // the outer catch logs the error.
                try (FileOutputStream fos = new FileOutputStream(mFile.getPath())) {
                    fos.write(jpeg[0]);
                }

                Intent intent = new Intent(AddressConfirmationActivity.this, CameraPreviewActivity.class);
                intent.putExtra("path", mFile.getAbsolutePath());
                intent.putExtra("fileName", "addressConfirmation");
                startActivity(intent);
                finish();

            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
            }

            return (null);
        }
    }

}
