/*
 * Shows a camera preview, and a button press captures a picture; the JPEG bytes are written to a
 * file on a background AsyncTask. Back on the main thread, the activity finishes with the file as
 * its result, or shows a toast and stays open for another try.
 */
package br.com.solrevan.solrevan.Camera2Basic;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture with the camera view and returns it as a JPEG File in the "picture" extra.
 * Each picture gets its own file, so several taken in a row don't overwrite each other.
 */
public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";
    private CameraView camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        camera = (CameraView) findViewById(R.id.camera_view);
        camera.addCameraListener(new CameraListener() {
            public void onPictureTaken(byte[] picture) {
                // The file write happens in SavePhotoTask.doInBackground, off the main thread.
                new SavePhotoTask().execute(picture);
            }
        });

        findViewById(R.id.btn_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                camera.capturePicture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the activity is in the foreground: onPause stops it and
        // onResume starts it again.
        camera.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.destroy();
    }

    class SavePhotoTask extends AsyncTask<byte[], Void, File> {
        @Override
        protected File doInBackground(byte[]... jpeg) {
            // Saved in the app's external files directory under a name built from
            // System.currentTimeMillis().
            File file = new File(getExternalFilesDir(null), "picture_" + System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(jpeg[0]);
                fos.close();
                return file;
            } catch (IOException e) {
                Log.e(TAG, "Exception in photoCallback", e);
                // Null tells onPostExecute that saving failed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                Toast.makeText(CameraActivity.this, "Não foi possível salvar a foto", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            // File is Serializable, so the caller reads it back with getSerializableExtra.
            data.putExtra("picture", file);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
