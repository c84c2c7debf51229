/*
 * Previews the image named by the "path" extra and at once re-encodes it as the JPEG file
 * "cnhFull" in the app's external files directory. Accepting uploads that file. The "fileName"
 * extra picks the flow, both for where the upload and its URL go and for which screen decline
 * opens. The upload always reads the "cnhFull" file written in onCreate, whichever flow is active.
 * A successful upload also sets the user's solrevanStatus and closes the activity.
 */
package br.com.solrevan.solrevan.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPreviewActivity extends AppCompatActivity {

    private static final String IMAGE_DIRECTORY = "/";
    /**
     * Created in uploadCnhFull and dismissed from its callbacks.
     */
    private ProgressDialog progress;
    private File mPicTakenPath;
    private Bitmap mPicTaken;
    private ImageView mImageView;
    private ImageButton myAcceptButtonSelfie;
    private ImageButton myDiscardButtonSelfie;
    /**
     * Empty until onCreate reads the extra. A missing "fileName" value becomes "cnhFull", so the
     * equals checks in the listeners never run on null.
     */
    private String fileName = "";
    private ImageButton btnDecline, btnAccept;

    private StorageReference mStorageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_camera_preview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a "path" string, since it's used without a null check
        // to build the file.
        String path = extras.getString("path");


        mPicTakenPath = new File(path);

        mPicTaken = BitmapFactory.decodeFile(mPicTakenPath.toString());


        mImageView = (ImageView) findViewById(R.id.preview_pic);
        mImageView.setImageBitmap(mPicTaken);

        // Written before fileName is read, so the address flow's image is also stored locally
        // under the name "cnhFull".
        saveImage(mPicTaken,"cnhFull");



        extras = getIntent().getExtras();
        if (extras != null) {
            fileName = extras.getString("fileName");
            if(fileName == null) fileName = "cnhFull";
        }

        btnDecline = (ImageButton) findViewById(R.id.discard_button);
        btnAccept = (ImageButton) findViewById(R.id.accept_button);

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact value "cnhFull" returns to ChangeCnhActivity; every other name,
                // "addressConfirmation" included, goes to AddressConfirmationActivity. Both
                // branches finish this activity so it doesn't stay on the stack.
                if(fileName.equals("cnhFull")){
                    Intent it = new Intent(CameraPreviewActivity.this, ChangeCnhActivity.class);
                    startActivity(it);
                    finish();
                }else{
                    Intent it = new Intent(CameraPreviewActivity.this, AddressConfirmationActivity.class);
                    startActivity(it);
                    finish();
                }

            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCnhFull();
            }
        });
    }

    /**
     * Chooses the Storage path by fileName: images/<uid>/addressConfirmation.jpg when it equals
     * "addressConfirmation", images/<uid>/cnhFull.jpg for every other value. It then uploads the
     * local "cnhFull" file there behind a dialog the user can't dismiss.
     */
    private void uploadCnhFull(){
        progress = new ProgressDialog(CameraPreviewActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Salvando imagem...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog;
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // Read from the "myPrefs" preferences and final so both callbacks can build database paths
        // from it.
        final String uId = prefs.getString("uid", "");
        StorageReference imageRef;
        mStorageRef = FirebaseStorage.getInstance().getReference();
        if(fileName.equals("addressConfirmation")){
            imageRef = mStorageRef.child("images/" + uId + "/" + fileName + ".jpg");
        }else{
            imageRef = mStorageRef.child("images/" + uId + "/cnhFull.jpg");
        }

        // Final so the failure callback can include it in the error it saves.
        final Uri file = Uri.fromFile(new File(getExternalFilesDir(null) + "/" + "cnhFull"));

        imageRef.putFile(file)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Concatenating with an empty string turns the download Uri into its text
                        // form.
                        String url = "" + taskSnapshot.getDownloadUrl();
                        FirebaseDatabase mfbImages = FirebaseDatabase.getInstance();
                        DatabaseReference mFirebaseUserImg, status;
                        if (fileName.equals("addressConfirmation")) {
                            mFirebaseUserImg = mfbImages.getReference("root/userImage/" + uId + "/addressConfirmation");
                            status = mfbImages.getReference("root/user/" + uId + "/solrevanStatus");
                            mFirebaseUserImg.setValue(url);
                            // The two flows set different solrevanStatus values: DOCUMENT_SENT for
                            // the address, IMAGESENT for the CNH.
                            status.setValue("DOCUMENT_SENT");
                        } else {
                            mFirebaseUserImg = mfbImages.getReference("root/userImage/" + uId + "/cnhFullURL");
                            status = mfbImages.getReference("root/user/" + uId + "/solrevanStatus");
                            mFirebaseUserImg.setValue(url);
                            status.setValue("IMAGESENT");
                        }
                        progress.dismiss();

                        Toast.makeText(CameraPreviewActivity.this, "Arquivo Enviado!", Toast.LENGTH_SHORT).show();

                        // Runs right after both database writes are started, without waiting for
                        // them to complete.
                        finish();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        progress.dismiss();
                        Toast.makeText(CameraPreviewActivity.this, "Não foi possível enviar a imagem. Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                        // The error is saved under "cnh" with the local file Uri in both flows.
                        Utils.saveErrorFirebase(CameraPreviewActivity.this, "cnh", file.toString(), exception.toString());
                    }
                });
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 into memory, then writes it to a file named exactly
     * imageName, with no extension, in the external files directory. An existing file of that name
     * is overwritten, and the media scanner is asked to index it as image/jpeg. Returns the
     * absolute path, or an empty string when an IOException is caught.
     */
    public String saveImage(Bitmap myBitmap, String imageName) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File imageDirectory = new File(
                this.getExternalFilesDir(null) + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!imageDirectory.exists()) {

            imageDirectory.mkdirs();
        }

        try {
            File f = new File(imageDirectory, imageName);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(this.getBaseContext(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();
            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
