/*
 * Shows the photo stored as "cnh" in the app's external files directory, turned upright from its
 * EXIF orientation. On creating the view it also writes three shrunken JPEG copies beside it: the
 * whole image as "cnhFull", and its top and bottom halves as "cnhFront" and "cnhBack". The accept
 * button uploads only "cnhFull" to Firebase Storage, stores its download URL under the user's uid
 * in the Realtime Database and moves on to TutCreditCardFragment. The discard button goes back to
 * CNH1Fragment. The upload reads the file that onCreateView wrote, so that method must run before
 * the accept path, and the button wiring ensures it does.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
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

public class CNH2FragmentGood extends Fragment implements View.OnClickListener {

    private static final String TAG = Selfie2FragmentGood.class.getSimpleName();

    /**
     * Created in uploadCnhFull and dismissed from the upload callbacks, so it lives in a field
     * rather than a local.
     */
    private ProgressDialog progress;

    private ImageButton acceptButton;
    private ImageButton discardButton;
    private BitmapFactory.Options opts;
    private Bitmap mPicTaken;
    /**
     * Points at the file "cnh" in the external files directory. It must already hold a decodable
     * image when onCreateView runs, because the decoded bitmap's width and height are read
     * straight away.
     */
    private File mPicTakenPath;
    private ImageView mImageView;

    private StorageReference mStorageRef;

    /**
     * Appended to the external files directory path, so saved images land directly in that
     * directory, the same place uploadCnhFull reads from.
     */
    private static final String IMAGE_DIRECTORY = "/";

    public CNH2FragmentGood() {
        // Required empty public constructor
    }

    /**
     * Passes no arguments: everything the fragment shows comes from the file on disk when its view
     * is created.
     */
    public static CNH2FragmentGood newInstance() {
        CNH2FragmentGood myFragment = new CNH2FragmentGood();

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait before the layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_cnh2, container, false);

        TextView profileTextView = (TextView) rootView.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView) rootView.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView) rootView.findViewById(R.id.cnhTextView);
        TextView creditTextView = (TextView) rootView.findViewById(R.id.creditTextView);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_9.ttf");
        profileTextView.setTypeface(tf);
        photoTextView.setTypeface(tf);
        cnhTextView.setTypeface(tf);
        creditTextView.setTypeface(tf);

        mPicTakenPath = new File(getActivity().getExternalFilesDir(null), "cnh");
        mPicTaken = BitmapFactory.decodeFile(mPicTakenPath.toString());


        mImageView = (ImageView) rootView.findViewById(R.id.cnh_pic_taken);

        // A zero-degree rotation leaves this matrix as the identity, so the front and back crops
        // below are plain crops of their regions.
        Matrix matrix = new Matrix();
        matrix.postRotate(0);

        // Rescaled to its own width and height, so bm keeps the decoded size and is the bitmap the
        // EXIF rotation is applied to.
        Bitmap bm = Bitmap.createScaledBitmap(this.mPicTaken, this.mPicTaken.getWidth(), this.mPicTaken.getHeight(), true);

        ExifInterface ei = null;
        try {
            ei = new ExifInterface(mPicTakenPath.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing orientation tag reads as ORIENTATION_UNDEFINED. Like ORIENTATION_NORMAL, it
        // falls through to the empty default and leaves bm as decoded.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch(orientation) {

            // The 90 and 270 cases swap width and height, so the size loops below measure the
            // upright image.
            case ExifInterface.ORIENTATION_ROTATE_90:
                bm = rotateImage(bm, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bm = rotateImage(bm, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bm = rotateImage(bm, 270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
                default:

        }

        // The preview shows the upright image at full size; only the saved copies are shrunk.
        mImageView.setImageBitmap(bm);


        double newW = bm.getWidth();
        double newH = bm.getHeight();

        // always shrinks at least once
        do
        {
            // Each pass keeps 90% of both sides, which keeps the aspect ratio, until the height is
            // at most 1000. For a 1500 by 2000 upright image, the heights go 1800, 1620, 1458,
            // 1312, 1181, 1063 and 957, and truncation to int leaves the full copy at 717 by 956.
            newW = newW*0.9;
            newH = newH*0.9;
        } while(newH > 1000 );

        Bitmap fullScaledBitmap = Bitmap.createScaledBitmap(bm, (int)newW, (int)newH, true);



        // Saved before the halves are cut, and "cnhFull" is the file the accept button uploads.
        saveImage(fullScaledBitmap,"cnhFull");

        // Front is the top half and back the bottom half, each height/2 rows tall. With an odd
        // height such as 957, both get 478 rows and the last row of the full image falls in
        // neither.
        Bitmap mPicTakenFront = Bitmap.createBitmap(fullScaledBitmap, 0, 0, fullScaledBitmap.getWidth(), fullScaledBitmap.getHeight() / 2, matrix, true);
        Bitmap mPicTakenBack = Bitmap.createBitmap(fullScaledBitmap, 0, fullScaledBitmap.getHeight() / 2, fullScaledBitmap.getWidth(), fullScaledBitmap.getHeight() / 2, matrix, true);

        newW = mPicTakenFront.getWidth();
        newH = mPicTakenFront.getHeight();
        do
        {
            // Shrinks the front half until its width is at most 900. The loop runs at least once,
            // so the 717 by 478 half from the example above still shrinks once, to 645 by 430.
            newW = newW*0.9;
            newH = newH*0.9;
        } while(newW > 900);

        Bitmap frontScaledBitmap = Bitmap.createScaledBitmap(mPicTakenFront, (int)newW, (int)newH, true);

        saveImage(frontScaledBitmap,"cnhFront");

        newW = mPicTakenBack.getWidth();
        newH = mPicTakenBack.getHeight();
        do
        {
            // Same 90% loop for the back half. It starts at the same size as the front, so both
            // saved halves end at matching dimensions.
            newW = newW*0.9;
            newH = newH*0.9;
        } while(newW > 900);

        Bitmap backScaledBitmap = Bitmap.createScaledBitmap(mPicTakenBack, (int)newW, (int)newH, true);

        saveImage(backScaledBitmap,"cnhBack");

        acceptButton = (ImageButton) rootView.findViewById(R.id.accept_button_cnh);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCnhFull();
            }
        });

        // Register click event listener
        discardButton = (ImageButton) rootView.findViewById(R.id.discard_button_cnh);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
               // This recycles the field decoded from disk, not the scaled bitmap that was
               // saved.
               CNH2FragmentGood.this.mPicTaken.recycle();
                // Replaces the container with CNH1Fragment and puts the change on the back stack.
                // commitAllowingStateLoss lets the commit proceed even after the activity's state
                // has been saved.
                CNH1Fragment fragment = new CNH1Fragment();
                getActivity().getFragmentManager().beginTransaction().replace(
                        R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        return rootView;
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 into memory first. It then writes those bytes to a
     * file named exactly imageName, with no extension, in the external files directory, and asks
     * the media scanner to index it as image/jpeg. An existing file of that name is overwritten,
     * since FileOutputStream truncates it. Returns the absolute path, or an empty string when an
     * IOException is caught.
     */
    public String saveImage(Bitmap myBitmap, String imageName) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File imageDirectory = new File(
                this.getActivity().getExternalFilesDir(null) + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!imageDirectory.exists()) {

            imageDirectory.mkdirs();
        }

        try {
            File f = new File(imageDirectory, imageName);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(getActivity().getBaseContext(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();
            return f.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "IO" + e);
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Shows a dialog that neither the back key nor an outside tap can dismiss, then uploads the
     * local "cnhFull" file to images/<uid>/cnhFull.jpg in Storage. On failure the dialog closes, a
     * toast asks the user to check the connection and the exception is reported as non-fatal. The
     * user stays on this screen and can press accept again.
     */
    private void uploadCnhFull(){
        progress = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Salvando imagem...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog;
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // Final so both upload callbacks can build their paths from it.
        final String uId = prefs.getString("uid", "");
        mStorageRef = FirebaseStorage.getInstance().getReference();
        StorageReference imageRef = mStorageRef.child("images/" + uId + "/cnhFull.jpg");

        Uri file = Uri.fromFile(new File(getActivity().getExternalFilesDir(null) + "/" + "cnhFull"));

        imageRef.putFile(file)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String url = "" + taskSnapshot.getDownloadUrl().toString();
                        FirebaseDatabase mfbImages = FirebaseDatabase.getInstance();
                        DatabaseReference mFirebaseUserImg = mfbImages.getReference("root/userImage/" + uId + "/cnhFullURL");

                        // The database write is started but not awaited, so the next screen opens
                        // whether or not it has completed.
                        mFirebaseUserImg.setValue(url);
                        progress.dismiss();
                        TutCreditCardFragment fragment = new TutCreditCardFragment();
                        getActivity().getFragmentManager().beginTransaction().replace(
                                R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        progress.dismiss();
                        Toast.makeText(getActivity(), "Não foi possível enviar a imagem. Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                        Utils.firebaseCrashlyticsNonFatal(getActivity(), exception.getLocalizedMessage(),
                                "Falha ao salvar CNH no Storage", exception);
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The buttons get anonymous listeners in onCreateView, so this interface method has nothing to
     * do.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Returns a new bitmap of source turned clockwise by angle degrees. createBitmap sizes the
     * result to fit the turned image, so a 90 or 270 turn swaps width and height, and the true
     * flag filters the pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
