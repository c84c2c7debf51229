/*
 * Shows the selfie saved as "selfie" in the app's external files directory and lets the user
 * accept or discard it. onCreateView decodes that file, rotates it by its EXIF orientation and
 * keeps the result in mPicTaken, which both button handlers use. Accepting shrinks mPicTaken,
 * overwrites the same file through saveImage, and only then calls uploadSelfie. The order matters
 * because uploadSelfie reads the file back from disk. A successful upload stores the download URL
 * in the Realtime Database and opens TutCNHFragment, while discarding goes back to
 * Selfie1Fragment.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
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

public class Selfie2FragmentGood extends Fragment implements View.OnClickListener {
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String TAG = Selfie2FragmentGood.class.getSimpleName();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Decoded, EXIF-rotated selfie, set in onCreateView and read by both button handlers; it must
     * not be used after the discard handler recycles it.
     */
    private Bitmap mPicTaken;
    /**
     * Same location that saveImage writes under the name "selfie" and that uploadSelfie uploads
     * from.
     */
    private File mPicTakenPath;
    private ImageView mImageView;
    private BitmapFactory.Options opts;
    private ImageButton myAcceptButtonSelfie;
    private ImageButton myDiscardButtonSelfie;
    /**
     * Appended to getExternalFilesDir(null), so saved images go straight into that directory.
     */
    private static final String IMAGE_DIRECTORY = "/";
    private ProgressDialog progress;
    private StorageReference mStorageRef;


    public Selfie2FragmentGood() {
    }

    public static Selfie2FragmentGood newInstance() {
        return new Selfie2FragmentGood();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View rootView = inflater.inflate(R.layout.fragment_selfie2, container, false);
        TextView profileTextView = (TextView)rootView.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView)rootView.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView)rootView.findViewById(R.id.cnhTextView);
        TextView creditTextView = (TextView)rootView.findViewById(R.id.creditTextView);
        Typeface typeFaceGoodBold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/untitled_font_9.ttf");

        profileTextView.setTypeface(typeFaceGoodBold);
        photoTextView.setTypeface(typeFaceGoodBold);
        cnhTextView.setTypeface(typeFaceGoodBold);
        creditTextView.setTypeface(typeFaceGoodBold);
        // The picture is read from disk, not passed in, so a file must already exist at this path
        // when the fragment is shown.
        mPicTakenPath= new File(getActivity().getExternalFilesDir(null), "selfie");
        mPicTaken = BitmapFactory.decodeFile(mPicTakenPath.toString());
        mImageView = (ImageView)rootView.findViewById(R.id.selfie_pic_taken);
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        // Scaling to the bitmap's own width and height gives a same-size copy, and the rotation
        // below works on that copy.
        Bitmap scaledPic = Bitmap.createScaledBitmap(mPicTaken, mPicTaken.getWidth(), mPicTaken.getHeight(), true);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(mPicTakenPath.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Falls back to ORIENTATION_UNDEFINED when the tag is absent, which takes the default
        // branch and leaves the image unrotated.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Bitmap rotatedBitmap = null;
        // The EXIF rotation is applied to the preview and kept in mPicTaken, because the accept
        // handler scales mPicTaken and overwrites the file without EXIF tags.
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedBitmap = rotateImage(scaledPic, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedBitmap = rotateImage(scaledPic, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedBitmap = rotateImage(scaledPic, 270);
                break;
            // Any other value, including ORIENTATION_NORMAL, UNDEFINED and the mirrored ones,
            // keeps the unrotated copy.
            default:
                rotatedBitmap =scaledPic;
        }
        mPicTaken = rotatedBitmap;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

             mImageView.setImageBitmap(rotatedBitmap);

        myAcceptButtonSelfie = (ImageButton)rootView.findViewById(R.id.accept_button_selfie);
        myAcceptButtonSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double picWidth = mPicTaken.getWidth();
                double picHeight= mPicTaken.getHeight();
                // always shrinks at least once, then until the height is at most 900
                do {
                    picWidth = picWidth * 0.9;
                    picHeight = picHeight * 0.9;
                } while(picHeight > 900);
                // Both sides shrink by the same factor, so the aspect ratio is kept. For example,
                // a 1080x1920 picture goes through the loop eight times (0.9^8 ≈ 0.43) and ends up
                // 464x826 after the int casts truncate, while a 600-pixel-tall picture is shrunk
                // only once, to 90%.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(mPicTaken, (int) picWidth, (int) picHeight, true);
                // This must finish before uploadSelfie runs, since the upload sends the file on
                // disk and not this bitmap.
                saveImage(scaledBitmap, "selfie");
                uploadSelfie();
            }
        });

        myDiscardButtonSelfie = (ImageButton)rootView.findViewById(R.id.discard_button_selfie);
        myDiscardButtonSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Frees the bitmap's pixels, so mPicTaken cannot be drawn or scaled after this
                // point.
                mPicTaken.recycle();
                Fragment selfie = new Selfie1Fragment();
                // Added to the back stack, so Back reverses the replacement and onCreateView runs
                // again, decoding the file anew.
                getActivity().getFragmentManager().beginTransaction().replace(R.id.container, selfie).addToBackStack(null).commit();
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Uploads the saved selfie file to images/<uid>/selfie.jpg behind a progress dialog that
     * cannot be cancelled. The result arrives later through the success and failure listeners.
     */
    private void uploadSelfie() {
        mStorageRef = FirebaseStorage.getInstance().getReference();
        progress = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Salvando imagem...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        // The uid comes from the private myPrefs store and is used in both the Storage path and
        // the database path below.
        final String uId = prefs.getString("uid", "");

        StorageReference selfieRef = mStorageRef.child("images/"+uId+"/selfie.jpg");
        // Same file that saveImage wrote, built from the same directory and name.
        final Uri selfieFile = Uri.fromFile(new File(getActivity().getExternalFilesDir(null)+"/selfie"));
        UploadTask uploadTask = selfieRef.putFile(selfieFile);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // salva Url da selfie no Firebase
                progress.dismiss();
                // Appending an empty string turns the returned download Uri into text before it is
                // stored.
                String selfieURL = taskSnapshot.getDownloadUrl()+"";
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference myRef = database.getReference("root/userImage/"+uId+"/selfieURL");
                myRef.setValue(selfieURL);
                Fragment cnh = new TutCNHFragment();
                // Navigation happens only on success. On failure the user stays on this screen,
                // and pressing accept again saves and uploads anew.
                getActivity().getFragmentManager().beginTransaction().replace(R.id.container, cnh).addToBackStack(null).commit();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Toast.makeText(getActivity(),"Não foi possível enviar a imagem. Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                // Reports the failure, with the local file URI and the exception text, through the
                // project's Utils helper.
                Utils.saveErrorFirebase(getActivity(), "selfie", selfieFile.toString(), exception.toString());
                progress.dismiss();
            }
        });
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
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
     * Rotates the whole bitmap into a new one, and createBitmap sizes the result to the rotated
     * bounds. For example, 90 or 270 degrees turns a 3000x4000 image into 4000x3000, and filtering
     * smooths the resampled pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Compresses myBitmap in memory to JPEG at quality 75, writes the bytes to fileName in the
     * external files directory and asks the media scanner to index the file. Returns the absolute
     * path, or an empty string if an IOException is thrown.
     */
    public String saveImage(Bitmap myBitmap, String fileName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
        File imageDirectory = new File(
                getActivity().getExternalFilesDir(null)+ IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        try {
            File f = new File(imageDirectory, fileName);
            // Returns false when the file already exists; the FileOutputStream then truncates it,
            // so an earlier selfie is replaced.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(getActivity().getBaseContext(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();

            return f.getAbsolutePath();

        } catch (IOException e1) {
            Log.e(TAG, "IO" + e1);
            e1.printStackTrace();
        }
        return "";
    }

}
