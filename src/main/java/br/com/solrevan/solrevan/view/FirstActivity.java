/*
 * Hosts the sign-up tutorial fragments in one portrait, full-screen container and handles the
 * results of two outside flows. onCreate sets up the analytics SDK, system-UI hiding and Firebase
 * Auth, then places TutCadastroFragment on first launch. onActivityResult sends a card checkout
 * result to verify, which checks the payload on an RxJava background thread; when the card is
 * authorized, the token is written to the Realtime Database and the screen moves to
 * TutSignatureFragment. A face-capture result instead passes its first audit image to saveImage,
 * which writes it as a JPEG and calls uploadSelfie; a successful upload records the image URL and
 * moves to TutCNHFragment. Both paths share the progress field for their blocking dialog and read
 * the user id from the "myPrefs" preferences.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyResponse;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Services.CheckoutService;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.ZoomLoginCalls;
import br.com.solrevan.solrevan.model.UserCcard;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentMethodHandler;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;
import com.jalvolia.zoom.sdk.ZoomVerificationStatus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FirstActivity extends AppCompatActivity {
    private static final String TAG = "FirstActivity";
    /**
     * Blocking dialog shared by verify and uploadSelfie; each call replaces the field with a new
     * dialog, and the callbacks dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog progress;


    //Firebase
    private StorageReference mStorageRef;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Collects the subscription of each verify call through createVerifyObserver's onSubscribe.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Request code that onActivityResult uses to recognize the card checkout result; the checkout
     * screen must be started with this same code.
     */
    private static final int REQUEST_CODE_CHECKOUT = 99;
    /**
     * Subdirectory appended to the app's external files directory in saveImage; uploadSelfie
     * builds the same location with a literal "/selfie", so the two must agree.
     */
    private static final String IMAGE_DIRECTORY = "/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The Facebook SDK is initialized before AppEventsLogger.activateApp, which needs it to
        // report the app launch.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        hideSystemUI(this);

        mAuth = FirebaseAuth.getInstance();
        // Logs whether a Firebase user is signed in each time the auth state changes.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.e(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.e(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };

        // When the activity is restored, the fragment manager already brings back its fragment, so
        // adding it only on a null state avoids stacking a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, TutCadastroFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Applies the flags to the window's decor view so the whole screen goes immersive.
     */
    private static void hideSystemUI(Activity activity) {
        hideSystemUI(activity.getWindow().getDecorView());
    }

    private static void hideSystemUI(View view) {

        // The LAYOUT_* flags let content be drawn as if the bars were absent, so it does not
        // resize when they show or hide; with IMMERSIVE_STICKY, bars swiped into view hide again
        // on their own.
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checkout results are told apart from face-capture results by request code; any other
        // code falls into the else branch, where only the Zoom code is acted on.
        if (requestCode == REQUEST_CODE_CHECKOUT) {
            if (resultCode == RESULT_OK) {
                // On success the checkout returns an opaque payload, which verify checks through
                // CheckoutService before the card is saved.
                @NonNull String payload = PaymentMethodHandler.Util.getPaymentResult(data).getPayload();
                verify(payload);

            } else {
                // Handle error
                String strError = "null";

                CheckoutException exception = PaymentMethodHandler.Util.getCheckoutException(data);
                if (exception != null) {
                    strError = exception.getMessage();
                }
                // A user cancel is only logged to Crashlytics, with no toast; any other failure
                // code shows the error to the user.
                if (resultCode == RESULT_CANCELED) {
                    Utils.logFirebaseCrashlytics(FirstActivity.this, strError, "Adyen - Cadastro de Cartão cancelado");
                } else {
                    Toast.makeText(FirstActivity.this, "Error: " + strError, Toast.LENGTH_SHORT).show();
                }
            }
        }

        else {
            // These profile values are read once for both the error logging and the failure report
            // below; missing keys read as empty strings.
            SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
            String strUid = prefs.getString("uid", "");
            String strCompleteName = prefs.getString("complete_name", "");
            String strMobile = prefs.getString("mobile", "");
            String strEmail = prefs.getString("email", "");

            // result of the Zoom sign-up face capture
            if (requestCode == ZoomLoginCalls.REQUEST_ZOOM_VERIFICATION) {
                if (resultCode == RESULT_OK) {
                    // The extra is used without a null check, so a RESULT_OK reply must carry a
                    // verification result under this key.
                    final ZoomVerificationResult zoomVerificationResult = data.getParcelableExtra("zoomsdk.signup.verifyResult");

                    ZoomVerificationStatus status = zoomVerificationResult.getStatus();
                    // Only a successful capture with face metrics goes on to save the image; a
                    // successful status without metrics does nothing, and any other status goes to
                    // ZoomLoginCalls.zoomLoginFailed with the user id and e-mail.
                    if (status == ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY) {
                        if (zoomVerificationResult.getFaceMetrics() != null) {
                            zoomVerificationResult.getFaceMetrics().getZoomFacemap();

                            // The first bitmap of the audit trail is saved as the selfie; an empty
                            // trail shows an error toast and attaches the user's id, name, e-mail,
                            // phone, step and status to Crashlytics before logging a message.
                            ArrayList<Bitmap> bitmapArrayList = zoomVerificationResult.getFaceMetrics().getAuditTrail();
                            if (bitmapArrayList.size() > 0) {
                                Bitmap bmpFace  = bitmapArrayList.get(0);
                                saveImage(bmpFace, "selfie");
                            } else {
                                Toast.makeText(FirstActivity.this, "Erro ao salvar imagem. Por favor tente novamente", Toast.LENGTH_LONG).show();

                                Crashlytics.setUserIdentifier(strUid);
                                Crashlytics.setUserName(strCompleteName);
                                Crashlytics.setUserEmail(strEmail);
                                Crashlytics.setString("cellphone", strMobile);
                                Crashlytics.setString("step", "SignUp");
                                Crashlytics.setString("description", status.toString());
                                Crashlytics.log("Zoom Login - Create Enrollment - Save Image");
                            }
                        }
                    } else {
                        Bundle params = new Bundle();
                        params.putString("PUSHID", strUid);
                        params.putString("EMAIL", strEmail);

                        ZoomLoginCalls.zoomLoginFailed(this, zoomVerificationResult, params);
                    }

                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog so the user cannot leave mid-check, then sends the payload in
     * a PaymentVerifyRequest. subscribeOn(io) moves the request off the main thread, and
     * observeOn(mainThread) brings the callbacks back, since they touch the dialog, toasts and
     * fragments.
     */
    private void verify(@NonNull String payload) {

        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Validando dados do cartão...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        PaymentVerifyRequest request = new PaymentVerifyRequest(payload);
        CheckoutService.INSTANCE
                .verify(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createVerifyObserver());
    }

    @NonNull
    private Observer<PaymentVerifyResponse> createVerifyObserver() {
        return new Observer<PaymentVerifyResponse>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Registering the subscription lets the composite dispose of it together with any
                // others.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(@NonNull PaymentVerifyResponse paymentVerifyResponse) {

                final PaymentVerifyResponse.AuthResponse response = paymentVerifyResponse.getAuthResponse();

                progress.setMessage("Cadastrando cartão...");

                // AUTHORIZED and RECEIVED both count as accepted; any other value dismisses the
                // dialog, shows a rejection toast and logs the value.
                if (response == PaymentVerifyResponse.AuthResponse.AUTHORIZED || response == PaymentVerifyResponse.AuthResponse.RECEIVED) {

                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    String strUid = prefs.getString("uid", "");
                    // The stored token is saved upper-cased, together with the gateway name, under
                    // root/userCCard/<uid>/; setValue replaces whatever record that node held.
                    String strToken = prefs.getString("strUuid", "");

                    DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("root/userCCard/" + strUid + "/");
                    UserCcard tokenData = new UserCcard();
                    tokenData.setToken(strToken.toUpperCase());
                    tokenData.setGateway("adyen");

                    myRef.setValue(tokenData).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // The dialog is dismissed when the write completes; the flow moves on
                            // only if the card record was saved.
                            progress.dismiss();
                            if (!task.isSuccessful()) {
                                Toast.makeText(FirstActivity.this, "Não foi possível salvar seu cartão", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            TutSignatureFragment newFragment = new TutSignatureFragment();
                            // commitAllowingStateLoss lets the transaction go through even if the
                            // write completes after the activity saved its state, where commit
                            // would throw; addToBackStack lets back return to the previous step.
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, newFragment)
                                    .addToBackStack(null).commitAllowingStateLoss();
                        }
                    });

                } else {
                    progress.dismiss();
                    Toast.makeText(FirstActivity.this, "Cartão rejeitado. Verifique e tente novamente", Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(FirstActivity.this, response.toString(), "Adyen - Cadastro de Cartão");
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                progress.dismiss();
                Toast.makeText(FirstActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Utils.logFirebaseCrashlytics(FirstActivity.this, e.getLocalizedMessage(), "Adyen - Cadastro de Cartão");
            }

            @Override
            public void onComplete() {
                progress.dismiss();
            }
        };
    }

    /**
     * Compresses the bitmap to JPEG at quality 75 in memory and writes it to a file named
     * imageName in the app's external files directory, creating the directory first if needed. It
     * then asks the media scanner to index the file and starts uploadSelfie. Returns the file's
     * absolute path, or an empty string if any step throws IOException, in which case no upload
     * starts.
     */
    public String saveImage(Bitmap myBitmap, String imageName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);

        File imageDirectory = new File(
                getExternalFilesDir(null) + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        try {
            File f = new File(imageDirectory, imageName);
            // createNewFile returns false when the file already exists; the stream below truncates
            // it anyway, so an earlier selfie is overwritten.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(getBaseContext(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();

            // The stream is closed before the upload starts, so uploadSelfie reads the complete
            // file.
            uploadSelfie();

            return f.getAbsolutePath();
        } catch (IOException e1) {
            Log.e(TAG, "IO" +e1);
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Uploads the saved selfie to Firebase Storage under images/<uid>/zoomLogin.jpg behind a
     * blocking dialog. The local path is fixed to "/selfie", so it only finds the file that
     * saveImage writes when called with that name.
     */
    private void uploadSelfie() {
        mStorageRef = FirebaseStorage.getInstance().getReference();

        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Salvando imagem...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        final String uId = prefs.getString("uid", "");

        StorageReference selfieRef = mStorageRef.child("images/" + uId + "/zoomLogin.jpg");

        Uri fileUri = Uri.fromFile(new File(getExternalFilesDir(null) + "/selfie"));

        UploadTask uploadTask = selfieRef.putFile(fileUri);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                progress.dismiss();

                // Concatenating with "" gives the download URL's string form, or the text "null"
                // if getDownloadUrl returns null.
                String urlFile = "" + taskSnapshot.getDownloadUrl();
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                // The URL goes to root/userImage/<uid>/zoomLoginURL, root/user/<uid>/zoomLogin is
                // set to false, and the local "zoomLogin" preference is set to "true"; none of
                // these writes is waited on before the screen moves to TutCNHFragment.
                DatabaseReference myRef = database.getReference("root/userImage/" + uId + "/zoomLoginURL");
                myRef.setValue(urlFile);

                DatabaseReference usrRef = FirebaseDatabase.getInstance().getReference("root/user/" + uId).child("zoomLogin");
                usrRef.setValue(false);

                SharedPrefStore sharedPrefStore = new SharedPrefStore();
                SharedPreferences mPrefs = getSharedPreferences("myPrefs",MODE_PRIVATE);
                sharedPrefStore.StorePair(mPrefs, mPrefs.edit(), "zoomLogin", "true");
                sharedPrefStore.commit();

                TutCNHFragment newFragment = new TutCNHFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, newFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the user stays on the current step with the dialog dismissed, and the
                // error is reported to Crashlytics as non-fatal.
                Toast.makeText(FirstActivity.this, "Não foi possível enviar a imagem. Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                Utils.firebaseCrashlyticsNonFatal(FirstActivity.this,e.getLocalizedMessage() , "Falha ao salvar Selfie no Storage", e);
                progress.dismiss();
            }
        });
    }
}
