/*
 * Lets the user draw a signature on a SignatureView in reverse landscape, saves it as a JPEG named
 * "assinatura" in the app's external files directory, and uploads it to Firebase Storage. Touching
 * the pad sets the signed flag and restyles both buttons, and redo clears the pad and resets them.
 * The next button continues only when signed is true and saveImage returned a non-empty path; it
 * then calls uploadSignature, which reads the same file back from disk. On success the download
 * URL is stored in the Realtime Database, FacebookActivity starts and the host activity finishes;
 * on failure a toast is shown and the error is reported.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.kyanogen.signatureview.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureFragment extends Fragment {
    private static final String IMAGE_DIRECTORY = "/";
    private static final String TAG = "SignatureFragment";
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    private OnFragmentInteractionListener mListener;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;
    private Button mBtnSignNext;
    private Button mBtnRedoNext;
    private View view;
    SignatureView signatureView;
    Bitmap bitmap;
    String path;
    Button save,clear;
    private Typeface mTypeFace;
    private ProgressDialog progress;
    private StorageReference mStorageRef;
    /**
     * Becomes true on any touch of the pad and false on redo. It gates the next button on
     * touching, not on whether strokes were actually drawn.
     */
    private Boolean signed = false;
    private String mParam1;
    private String mParam2;

    public SignatureFragment() {}

    public static SignatureFragment newInstance() {
        SignatureFragment fragment = new SignatureFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        view = inflater.inflate(R.layout.fragment_signature, container, false);
        mBtnSignNext = (Button) view.findViewById(R.id.btn_sign_next);
        mBtnRedoNext = (Button) view.findViewById(R.id.btn_sign_redo);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(),"fonts/proximanova_light.otf");

        mBtnSignNext.setTypeface(mTypeFaceProximaLight);
        mBtnRedoNext.setTypeface(mTypeFaceProximaLight);

        signatureView = (SignatureView) view.findViewById(R.id.signature_view);

        signatureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mBtnSignNext.setBackgroundResource(R.drawable.btn_blue);
                mBtnSignNext.setTextColor(getResources().getColor(R.color.white));
                mBtnRedoNext.setBackgroundResource(R.drawable.btn_blue);
                mBtnRedoNext.setTextColor(getResources().getColor(R.color.white));
                signed = true;
                // Returning false leaves the event unconsumed, so SignatureView still receives it
                // and draws the stroke; returning true would keep the pad blank.
                return false;
            }
        });

        mBtnRedoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Clears the strokes and restores both buttons to their look before any touch.
                    signatureView.clearCanvas();
                    mBtnSignNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnSignNext.setTextColor(getResources().getColor(R.color.blueDark1));
                mBtnRedoNext.setBackgroundResource(R.drawable.btn_next_shape);
                mBtnRedoNext.setTextColor(getResources().getColor(R.color.blueDark1));
                signed = false;
            }
        });

        mBtnSignNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(signed){
                    // Snapshot of the pad as a bitmap. It is written to disk first because the
                    // upload sends the file, not this bitmap.
                    bitmap = signatureView.getSignatureBitmap();
                    path = saveImage(bitmap);
                    // An empty path is how saveImage signals a failed write, so nothing is
                    // uploaded in that case.
                    if (path.isEmpty())
                        Toast.makeText(getActivity(), "Erro ao salvar imagem. Por favor tente novamente", Toast.LENGTH_LONG).show();
                    else
                        uploadSignature();
                }
                else
                    Toast.makeText(getActivity(),"Faça sua assinatura", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 and writes it under the fixed name "assinatura",
     * replacing any earlier signature file. Returns the absolute path, or an empty string on
     * IOException.
     */
    public String saveImage(Bitmap myBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File imageDirectory = new File(
                getActivity().getExternalFilesDir(null) + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        try {
            File f = new File(imageDirectory, "assinatura");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            // Registers the written file with the media scanner as image/jpeg.
            MediaScannerConnection.scanFile(getActivity().getBaseContext(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();

            return f.getAbsolutePath();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Forwards the uri only while a listener is set; onDetach clears it so that no callback
     * reaches a host the fragment has left.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Uploads the signature file to images/<uid>/assinatura.jpg behind a progress dialog that
     * cannot be cancelled. The result arrives through the listeners below.
     */
    private void uploadSignature() {
        mStorageRef = FirebaseStorage.getInstance().getReference();
        progress = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Salvando imagem...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        final String uId = prefs.getString("uid", "");
        StorageReference signatureRef = mStorageRef.child("images/"+uId+"/assinatura.jpg");
        // Rebuilds the path that saveImage wrote: IMAGE_DIRECTORY is "/", so both resolve to
        // <external files dir>/assinatura.
        UploadTask uploadTask = signatureRef.putFile(Uri.fromFile(new File(getActivity().getExternalFilesDir(null)+"/"+"assinatura")));

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // salva Url da assinatura no Firebase
                progress.dismiss();
                // Concatenating with an empty string stores the download Uri as text.
                String signatureURL = taskSnapshot.getDownloadUrl()+"";
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference myRef = database.getReference("root/userImage/"+uId+"/digitalSignURL");
                myRef.setValue(signatureURL);

                Intent intent = new Intent(getActivity(), FacebookActivity.class);
                startActivity(intent);
                // Finishing the host activity removes this sign-up screen from the task, so Back
                // from the next screen does not return to it.
                getActivity().finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Toast.makeText(getActivity(),"Não foi possível enviar a imagem. Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                // Reports the failure as a non-fatal error, with its message and exception,
                // through the project's Utils helper.
                Utils.firebaseCrashlyticsNonFatal(getActivity(), exception.getLocalizedMessage(),"Falha ao salvar assinatura no Storage", exception);
                progress.dismiss();
            }
        });
    }
}
