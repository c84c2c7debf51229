/*
 * Shows the damage types for one area of a vehicle and lets the user mark each one with a photo.
 * It then uploads the photos to Firebase Storage and writes one report record per photo to the
 * Realtime Database. Damage names come from Remote Config for the area in the "location" extra,
 * and earlier selections for that area are restored from SharedPreferences as a comma-joined
 * string. startCameraActivity and removeReport change the shared lists: a selected name is
 * appended to currentDamage, and onActivityResult pairs the returned picture with the last name in
 * that list, adding it to damageToUpload. Confirming either uploads the pending photos or, if
 * there are none, saves the selection and finishes with RESULT_OK.
 */
package br.com.solrevan.solrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Camera2Basic.CameraActivity;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.Damage;
import br.com.solrevan.solrevan.model.DamageReport;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.presenter.DamageListAdapter;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DamageListActivity extends AppCompatActivity {

    /**
     * Request code for CameraActivity. ACTION_REQUEST_CAMERA is used both as a permission request
     * code and as the request code for the system capture intent.
     */
    private static final int TAKE_PICTURE = 198;
    /**
     * Remote Config keys, one per vehicle area. Each value holds damage names separated by
     * periods.
     */
    private static final String FRONT_DAMAGE = "front_damage";
    private static final String BACK_DAMAGE = "back_damage";
    private static final String LEFT_SIDE_DAMAGE = "left_side_damage";
    private static final String RIGHT_SIDE_DAMAGE = "right_side_damage";
    private static final String ROOF_DAMAGE = "roof_damage";
    private static final String INTERIOR_DAMAGE = "interior_damage";
    private static final int ACTION_REQUEST_CAMERA = 98;

    private RecyclerView damageView;
    /**
     * The same list object handed to the adapter is cleared and refilled, never replaced, and each
     * refill is followed by notifyDataSetChanged.
     */
    private List<String> damageList = new ArrayList<>();

    final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 99;
    /**
     * Starting names, kept only if checkLocation matches no area label.
     */
    private String[] damageArray = {
            "Lataria Amassada",
            "Lataria Riscada",
            "Farol Quebrado",
            "Parachoque Danificado",
            "Parabrisas Quebrado",
            "Limpador Quabrado"};
    /**
     * Names the user selected. Order matters because the last entry is the one waiting for a photo
     * from the camera.
     */
    private List<String> currentDamage = new ArrayList<>();
    private Vehicle car;
    private MapViewPod pod;
    private Typeface mTypeFaceMenu;
    private Typeface mTypeFace;
    /**
     * Photos still to upload. An entry is removed when its upload succeeds, so the list being
     * empty means the batch is done.
     */
    private List<Damage> damageToUpload = new ArrayList<>();
    private StorageReference mStorageRef;
    private ProgressDialog progress;
    private String bookId;
    private String status = "";
    private String location;
    private DamageListAdapter damageListAdapter;
    /**
     * Successful uploads in the current batch. It drives the progress bar and is reset to 0 on any
     * failure.
     */
    private int uploadCounter = 0;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    static int CAMERA_PERMISSION = 199;
    Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_list);

        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");

        TextView back = (TextView)findViewById(R.id.tv_back); back.setTypeface(mTypeFaceMenu);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView)findViewById(R.id.txt_title);

        // When extras are present, currentDamage is replaced by the list passed in, before the
        // saved names are merged into it.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            title.setText(bundle.getString("location"));
            location = bundle.getString("location");
            status = bundle.getString("status");
            bookId = bundle.getString("bookId");
            currentDamage = bundle.getStringArrayList("currentDamages");
            pod = (MapViewPod) bundle.getSerializable("pod");
            car = (Vehicle) bundle.getSerializable("car");
        }

        SharedPreferences sharedPref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        String sharedPrefString = sharedPref.getString(location, "");

        // A missing key gives "", and splitting that yields one empty element, so the check below
        // skips it. A stored "Farol Quebrado,Lataria Riscada" instead yields two names.
        String[] sharedPrefArray = sharedPrefString.split(",");

        if (!sharedPrefArray[0].equals("")){
        for (int i = 0; i < sharedPrefArray.length; i++) {

           // Names already passed in the Intent are not added twice.
           if(!currentDamage.contains(sharedPrefArray[i]))currentDamage.add(sharedPrefArray[i]);

        }}
        // Remote Config must be set up before fetchLists, because checkLocation reads it right
        // away. The XML defaults supply values before any fetch has completed.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        fetchLists();


        Button cancel = (Button) findViewById(R.id.btn_cancel);
       cancel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               finish();
           }
       });

        Button confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the uploads, or saves and closes if there are no photos.
                uploadDamageToStorage();
            }
        });

        ImageView btnIndicateProblem = (ImageView) findViewById(R.id.btn_whats);
        btnIndicateProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences sharedPref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                String solrevanStatus = sharedPref.getString("solrevanStatus", "");

                String ridesCount = sharedPref.getString("ridesCounter", "0");

                // Tags for the help screen: a fixed label, the stored user status, model and
                // plate, the pod identification, and the ride count.
                String[] tags = new String[5];

                tags[0] = "Reserva - Reporte de Danos";

                tags[1] = solrevanStatus;

                tags[2] = car.getModel() + " - " + car.getLicensePlate();

                tags[3] = pod.getIdentification();

                tags[4] = "Qtd Reservas - " + ridesCount;

                Intent intent = new Intent(DamageListActivity.this, ZendeskHelpActivity.class);
                intent.putExtra("tags", tags);
                startActivity(intent);

            }
        });

        ImageView phoneCall = (ImageView) findViewById(R.id.btn_phone);
        phoneCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The call is placed only when the permission is already granted. After a grant
                // the user has to tap again, because onRequestPermissionsResult handles only
                // ACTION_REQUEST_CAMERA.
                if (ContextCompat.checkSelfPermission(DamageListActivity.this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                    Intent phone_intent = new Intent(Intent.ACTION_CALL);
                    phone_intent.setData(Uri.parse("tel:5550100"));
                    startActivity(phone_intent);

                } else {

                    requestPhoneCallPermission();
                }

            }
        });
    }

    /**
     * Fills the list twice. First it uses the cached or default Remote Config values so the screen
     * is never empty, then it fetches and uses the fresh values if the fetch succeeds.
     */
    private void fetchLists() {

        checkLocation();

        damageView = (RecyclerView) findViewById(R.id.list_damage);

        damageListAdapter = new DamageListAdapter(DamageListActivity.this, damageList, currentDamage);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        damageView.setLayoutManager(mLayoutManager);
        damageView.setItemAnimator(new DefaultItemAnimator());
        damageView.setAdapter(damageListAdapter);

        // Clearing before filling keeps the adapter's list from holding names left over from an
        // earlier fill.
        damageList.clear();

        for (int i = 0; i < damageArray.length; i++) {

            damageList.add(damageArray[i]);
        }

        // Cached Remote Config values older than cacheExpiration seconds are fetched again;
        // in developer mode every fetch goes to the service.

        long cacheExpiration = 3600; // 1 hour in seconds.

        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {

                            // activateFetched makes the fetched values visible to getString, so
                            // checkLocation has to run after it to pick them up.
                            mFirebaseRemoteConfig.activateFetched();
                            checkLocation();

                            damageList.clear();

                            for (int i = 0; i < damageArray.length; i++) {

                                damageList.add(damageArray[i]);
                            }

                        }
                        // Runs even when the fetch fails, and the list then still holds the names
                        // from the first fill.
                        damageListAdapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Maps the area label to its Remote Config key and splits the value on a literal period. The
     * dot is escaped because split takes a regex, so "Farol Quebrado.Lataria Riscada" gives two
     * entries.
     */
    private void checkLocation(){

        switch (location) {

            case "Dianteira":

                damageArray = mFirebaseRemoteConfig.getString(FRONT_DAMAGE).split("\\.");

                break;

            case "Interior":

                damageArray = mFirebaseRemoteConfig.getString(INTERIOR_DAMAGE).split("\\.");

                break;
            case "Lado Esquerdo":

                damageArray = mFirebaseRemoteConfig.getString(LEFT_SIDE_DAMAGE).split("\\.");

                break;

            case "Lado Direito":

                damageArray = mFirebaseRemoteConfig.getString(RIGHT_SIDE_DAMAGE).split("\\.");

                break;

            case "Traseira":

                damageArray = mFirebaseRemoteConfig.getString(BACK_DAMAGE).split("\\.");

                break;

            case "Teto":

                damageArray = mFirebaseRemoteConfig.getString(ROOF_DAMAGE).split("\\.");

                break;

        }

    }

    /**
     * Reports whether the package manager can find the named package. NameNotFoundException is
     * turned into false.
     */
    private boolean whatsappInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    /**
     * Shows the rationale dialog when the system asks for one, otherwise requests the permission
     * directly. Both paths use request code 99.
     */
    private void requestPhoneCallPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showExplanation("Permissão Necessária", "Você precisa autorizar que o app realize chamadas",
                        Manifest.permission.CALL_PHONE, MY_PERMISSIONS_REQUEST_CALL_PHONE);

            } else {

                // No explanation needed, we can request the permission.

                requestPermission(Manifest.permission.CALL_PHONE, MY_PERMISSIONS_REQUEST_CALL_PHONE);

            }
        } else {
            // Permission has already been granted
            Toast.makeText(getApplicationContext(), "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The permission is requested only from the OK button. Dismissing the dialog any other way
     * requests nothing.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * The name is appended before the camera starts so onActivityResult can pair the returned
     * photo with the last entry. A cancelled capture removes it again.
     */
    public void startCameraActivity(String damage) {

        currentDamage.add(damage);

        Intent cameraIntent = new Intent(this, CameraActivity.class);
        startActivityForResult(cameraIntent, TAKE_PICTURE);
    }

    /**
     * Removes at most one matching entry from each list: setting the index to the size ends the
     * loop after the first removal. If a name appears twice, one copy remains.
     */
    public void removeReport(String damage){

        for (int i = 0; i < currentDamage.size(); i++) {

            if (currentDamage.get(i).equals(damage)){
                currentDamage.remove(i);
                i = currentDamage.size();
            }

        }

        for (int j = 0; j < damageToUpload.size(); j++) {

            if (damageToUpload.get(j).getDamageName().equals(damage)){
                damageToUpload.remove(j);
                j = damageToUpload.size();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case (ACTION_REQUEST_CAMERA): {
                if (resultCode == RESULT_OK && getSupportFragmentManager().getFragments() != null) {
                    // Drops the first seven characters of the Uri string before showing it.
                    // cameraUri is assigned in onRequestPermissionsResult.
                    Toast.makeText(this, "Foto Salva: " + Uri.parse(cameraUri.toString().substring(7, cameraUri.toString().length())), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK && getSupportFragmentManager().getFragments() != null) {

                    // CameraActivity returns the photo as a File under the "picture" extra, and it
                    // is paired with the most recently selected name.
                    File picture = (File) data.getExtras().get("picture");

                    if (currentDamage.size() > 0){

                        Damage damage = new Damage();

                        damage.setDamageName(currentDamage.get(currentDamage.size() - 1));
                        damage.setDamagePicUri(picture);
                        damageToUpload.add(damage);

                    }
                } else if (currentDamage.size() > 0) {
                    // If the camera is cancelled, the item added in startCameraActivity gets no
                    // photo, so it is taken back out of currentDamage.
                    currentDamage.remove(currentDamage.size() - 1);
                    // Redraws the list now that currentDamage has one entry fewer.
                    damageListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case ACTION_REQUEST_CAMERA:{

                // Only the first result is read because exactly one permission is requested under
                // this code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each capture gets a new file named from the current time in milliseconds, so
                    // earlier photos are not overwritten.
                    File photo = new File(Environment.getExternalStorageDirectory(),
                            "fname_"+String.valueOf(System.currentTimeMillis())+".jpg");

                    // The authority passed to FileProvider must match the provider declared in the
                    // manifest, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", photo);

                    cameraUri = uri;

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                    startActivityForResult(cameraIntent, ACTION_REQUEST_CAMERA);
                } else {

                    Toast.makeText(getApplicationContext(), "Permissão para usar a câmera negada", Toast.LENGTH_SHORT).show();
                    // Refusing the camera permission closes the screen.
                    finish();
                }
            }
        }
    }

    /**
     * If there are photos, they are all uploaded in parallel and the screen closes from
     * checkUploads once every one has succeeded. Each uploaded photo leaves damageToUpload, so a
     * later tap sends only those that failed. If there are none, the selection is saved and the
     * screen closes immediately.
     */
    private void uploadDamageToStorage() {

        if (damageToUpload.size() > 0){

            mStorageRef = FirebaseStorage.getInstance().getReference();

            progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

            progress.setTitle("Reporte de Danos");
            progress.setMessage("Salvando imagens...");
            // The maximum is the number of photos. The bar starts at 1 and is set to n + 1 after n
            // successes, so with three photos it shows 1, then 2, 3 and 4.
            progress.setMax(damageToUpload.size());
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setProgress(1);
            // The dialog cannot be dismissed by the user. It closes in checkUploads or in the
            // failure listener.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

            // All uploads start in this loop. Their listeners run later on the main thread after
            // the loop has ended, so removing from damageToUpload inside them does not disturb
            // this iteration.
            for (Damage damage:damageToUpload) {

                SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                String uId = prefs.getString("uid", "");

                // The path is images/DamageReport/uid/bookId/status/location/damage name.jpg. The
                // same damage in the same booking, step and area writes to the same object.
                StorageReference damageRef = mStorageRef.child("images/DamageReport/" + uId + "/"+ bookId + "/" + status + "/" + location + "/" + damage.getDamageName() + ".jpg");

                damageRef.putFile(Uri.fromFile(damage.getDamagePicUri())).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // The download URL is turned into a String by concatenation, so a null URL
                        // would be stored as "null".
                        String urlImage = taskSnapshot.getDownloadUrl() + "";

                        DamageReport damageReport = new DamageReport();
                        damageReport.setUidUser(uId);
                        damageReport.setBookingId(bookId);
                        damageReport.setIdVehicle(car.getCarId());
                        damageReport.setStep(status);
                        damageReport.setUrlImage(urlImage);
                        damageReport.setLocation(location);
                        damageReport.setType(damage.getDamageName());
                        damageReport.setStatus("new");
                        damageReport.setTimeStamp(Utils.getDateHour(System.currentTimeMillis()));

                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference damageReference = database.getReference("root/ReportDamage/");
                        // push creates a new child with a unique key under root/ReportDamage for
                        // each photo.
                        damageReference.push().setValue(damageReport);
                        // Removing the uploaded entry lets checkUploads detect completion, and it
                        // makes a later retry send only the photos that are left.
                        damageToUpload.remove(damage);

                        uploadCounter++;

                        progress.setProgress(uploadCounter + 1);

                        checkUploads();

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Toast.makeText(DamageListActivity.this ,"Não foi possível enviar a imagem" +
                                ". Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                        Utils.firebaseCrashlyticsNonFatal(DamageListActivity.this, exception.getLocalizedMessage(),"Falha ao salvar CNH no Storage", exception);
                        // The counter restarts for the progress of a later tap on confirm, which
                        // uploads only the photos still in the list.
                        uploadCounter = 0;
                        // Closing the dialog lets the user tap confirm again to retry.
                        progress.dismiss();
                    }
                });
            } }

        else {

            SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

            SharedPrefStore store = new SharedPrefStore();

            SharedPreferences.Editor editorForPlace = prefs.edit();

            String storeString = "";

            // Joins the names with commas, so ["A", "B"] becomes "A,B". onCreate splits this
            // string back apart the next time this area is opened.
            for (int i = 0; i < currentDamage.size(); i++) {

                storeString = storeString + currentDamage.get(i);

                if (i < currentDamage.size() - 1) storeString = storeString + ",";

            }

            // The key is the area label, which keeps a separate selection for each area.
            store.StorePair(prefs, editorForPlace, location, storeString);

            Intent intent = new Intent();
            // RESULT_OK tells the caller that this area's report is finished.
            setResult(RESULT_OK, intent);
            finish();
        }}

    /**
     * Called after each successful upload. Only the call that finds the list empty dismisses the
     * progress dialog, saves the selection as the no-photo branch does, and finishes.
     */
    private void checkUploads() {

        // Uploaded photos leave the list, so it is empty once every photo has been uploaded.
        if (damageToUpload.isEmpty())
        {
            progress.dismiss();

            SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

            SharedPrefStore store = new SharedPrefStore();

            SharedPreferences.Editor editorForPlace = prefs.edit();

            String storeString = "";

            for (int i = 0; i < currentDamage.size(); i++) {

                storeString = storeString + currentDamage.get(i);

                if (i < currentDamage.size() - 1) storeString = storeString + ",";

            }

            store.StorePair(prefs, editorForPlace, location, storeString);

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }}
