/*
 * Takes a photo with a CameraView, writes it to a fixed file, and opens CameraPreviewActivity on
 * that file. The camera is started, stopped and destroyed in step with onResume, onPause and
 * onDestroy. A tap on the picture button calls capturePicture. The listener receives the picture
 * as bytes and hands them to SavePhotoTask, which writes the file on a background thread and then
 * starts the preview and finishes this activity.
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

public class ChangeCnhActivity extends AppCompatActivity {

    private Typeface mTypeFaceMenu;
    private CameraView camera;
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_cnh);

        mTypeFaceMenu = Typeface.createFromAsset(this.getAssets(), "fonts/fonte_solrevan.ttf");

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setTypeface(mTypeFaceMenu);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView btnPicture = (TextView) findViewById(R.id.btn_picture);
        // The app's external files directory with the fixed name "cnh", so each capture replaces
        // the previous one.
        mFile = new File(getExternalFilesDir(null), "cnh");

        camera = (CameraView) findViewById(R.id.camera_view);
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] picture) {
                new SavePhotoTask().execute(picture);
            }
        });

        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/untitled_font_4.ttf");
        btnPicture.setTypeface(typeface);

        btnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.capturePicture();
            }
        });
    }

    /**
     * The camera runs only while the activity is in the foreground; onPause stops it, and
     * onDestroy releases it.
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
     * doInBackground runs off the UI thread, so the file write does not block the camera screen.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... data) {
            // Any earlier picture is deleted first so the new bytes are written to a fresh file.
            if (mFile.exists()) {
                mFile.delete();
            }
            try {
                // If write throws, the stream is still closed and no preview is opened; the error
                // is only logged.
                try (FileOutputStream outStream = new FileOutputStream(mFile.getPath())) {
                    outStream.write(data[0]);
                }

                // The preview receives the absolute path under "path". Finishing here means going
                // back from the preview does not return to the camera.
                Intent intent = new Intent(ChangeCnhActivity.this, CameraPreviewActivity.class);
                intent.putExtra("path", mFile.getAbsolutePath());
                startActivity(intent);
                finish();
            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
            }
            // The task's result is never read, so null is returned.
            return (null);
        }
    }
}
