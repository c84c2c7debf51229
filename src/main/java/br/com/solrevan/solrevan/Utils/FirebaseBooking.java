/*
 * Books a vehicle once a face verification has finished: it checks the verification result, saves
 * each audit-trail image under the app's external files directory and uploads it to Firebase
 * Storage under the user's uid. After every image has reported success or failure, it writes a
 * trip request under app/write and listens under app/read for the reply with the same push key.
 * The upload counters, the audit trail list and the jalvolia and trip records are shared state
 * that the asynchronous callbacks fill in. Callers construct the object and then call
 * startBookingProcess; one progress dialog spans the whole flow.
 */
package br.com.solrevan.solrevan.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.TripLocation;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.JalvoliaWrite;
import br.com.solrevan.solrevan.model.write.TripWrite;
import br.com.solrevan.solrevan.model.write.VehicleTripWrite;
import br.com.solrevan.solrevan.view.CarReservation2Activity;

import com.crashlytics.android.Crashlytics;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;
import com.jalvolia.zoom.sdk.ZoomVerificationStatus;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FirebaseBooking
{
    private final static String IMAGE_DIRECTORY = "/";
    /**
     * Its size is the target that checkUploadCount compares the combined success and failure count
     * against.
     */
    private ArrayList<Bitmap> enrollmentAuditTrail = new ArrayList<>();
    /**
     * Reset at the start of each run and raised by upload callbacks and by failed local saves.
     */
    private int uploadSuccessCount = 0,uploadFailedCount = 0;
    /**
     * Holds the verification metadata and up to three uploaded file names, and is attached to the
     * trip only if at least one upload succeeded.
     */
    private JalvoliaWrite jalvolia = new JalvoliaWrite();
    private TripWrite trip = new TripWrite();

    private HourPackage currentPackage;
    private ZoomVerificationResult result;
    private StorageReference mStorageRef;
    private Vehicle currentSelectedVehicle;

    private ProgressDialog progress;
    private Context context;
    /**
     * Static, so every instance shares one reference, and each constructor call reassigns it.
     */
    private static FirebaseDatabase database;
    private DatabaseReference mfbTripRead,mfbTripWrite;

    /**
     * Only stores the inputs; nothing runs until startBookingProcess is called.
     */
    public FirebaseBooking(Context context, ZoomVerificationResult result, Vehicle mSelectedVehicle, HourPackage mSelectedPackage)
    {
        this.context = context;
        this.result = result;
        currentSelectedVehicle = mSelectedVehicle;
        currentPackage = mSelectedPackage;
        database = Utils.getDatabase();
    }

    public void startBookingProcess()
    {
        checkZoomLoginResults();
    }

    /**
     * Handles three outcomes: a processed user with an audit trail starts the uploads, a
     * cancellation only informs the user, and any other result is reported through
     * zoomLoginFailed.
     */
    private void checkZoomLoginResults()
    {
        progress = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Efetuando Reserva...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Profile values default to empty strings and are used only to tag the crash report when
        // the audit trail is empty.
        SharedPreferences sharedPref = context.getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
        String uId = sharedPref.getString("uid","");
        String complete_name = sharedPref.getString("complete_name","");
        String cellphone = sharedPref.getString("mobile","");
        String email = sharedPref.getString("email","");
        if(result.getStatus() == ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY)
        {
            // A processed result without face metrics is treated like a failed login.
            if(result.getFaceMetrics() != null)
            {
                result.getFaceMetrics().getZoomFacemap();
                // Counters are reset before the new trail is taken, so uploads from an earlier run
                // are not counted again.
                enrollmentAuditTrail.clear();
                uploadSuccessCount = 0;uploadFailedCount = 0;
                enrollmentAuditTrail = result.getFaceMetrics().getAuditTrail();
                // With an empty trail no upload starts and checkUploadCount never runs, so this
                // branch must dismiss the dialog itself.
                if(enrollmentAuditTrail.size() > 0)
                {
                    // Metadata is copied before any upload starts, so it is already in the record
                    // when the last callback triggers writeBooking.
                    jalvolia.setCountOfZoomSessionsPerformed(result.getCountOfZoomSessionsPerformed());
                    jalvolia.setExternalImageSetVerificationResult(result.getFaceMetrics().getExternalImageSetVerificationResult().toString());
                    jalvolia.setLivenessResult(result.getFaceMetrics().getLiveness().toString());
                    jalvolia.setLivenessScore(result.getFaceMetrics().getLivenessScore());
                    jalvolia.setSessionId(result.getSessionId());
                    jalvolia.setStatus(result.getStatus().toString());

                    // The file name has one-second resolution, so the image's place in the trail is
                    // added to keep images saved in the same second apart, locally and in storage.
                    for(int i = 0; i < enrollmentAuditTrail.size(); i++){saveImage(enrollmentAuditTrail.get(i),"zoomLogin"+Long.valueOf(System.currentTimeMillis()/1000).toString()+"_"+i);}
                }
                else
                {
                    Toast.makeText(context,"Erro ao salvar imagem. Por favor tente novamente",Toast.LENGTH_LONG).show();
                    // Sets the user context on Crashlytics before logging, so the logged step is
                    // tied to this user.
                    Crashlytics.setUserIdentifier(uId);
                    Crashlytics.setUserName(complete_name);
                    Crashlytics.setUserEmail(email);
                    Crashlytics.setString("cellphone",cellphone);
                    Crashlytics.setString("step","SignUp");
                    Crashlytics.setString("description",result.getStatus().toString());
                    Crashlytics.log("Zoom Login - Create Enrollment - Save Image");
                    progress.dismiss();
                }
            }
            else
            {

                // Falls back to "undefined" when no user is held in Globals.USER.
                String pushID = "undefined", userEmail = "undefined";
                if( Globals.USER != null)
                {
                    pushID = Globals.USER.uId;
                    userEmail = Globals.USER.email;
                }
                // Vehicle and user identifiers travel in the bundle so zoomLoginFailed can report
                // which booking failed.
                Bundle b = new Bundle();
                b.putString("VEHICLE_ID" , currentSelectedVehicle.getCarId());
                b.putString("VEHICLE_PLATE" , currentSelectedVehicle.getLicensePlate());
                b.putString("PUSHID" , pushID);
                b.putString("EMAIL" , userEmail);
                ZoomLoginCalls.zoomLoginFailed(context, result, b);
                progress.dismiss();
            }
        }
        else if (result.getStatus() == ZoomVerificationStatus.USER_CANCELLED) {
            // Dismisses the dialog before the toast, since the flow ends here.
            progress.dismiss();
            Toast.makeText(context, "Autenticação Facial Cancelada", Toast.LENGTH_LONG).show();
        }
        else
        {

            // Any status other than success or cancellation is reported the same way as missing
            // face metrics.
            String pushID = "undefined", userEmail = "undefined";
            if( Globals.USER != null)
            {
                pushID = Globals.USER.uId;
                userEmail = Globals.USER.email;
            }
            Bundle b = new Bundle();
            b.putString("VEHICLE_ID" , currentSelectedVehicle.getCarId());
            b.putString("VEHICLE_PLATE" , currentSelectedVehicle.getLicensePlate());
            b.putString("PUSHID" , pushID);
            b.putString("EMAIL" , userEmail);
            ZoomLoginCalls.zoomLoginFailed(context, result, b);
            progress.dismiss();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 75 and starts its upload; returns the absolute path,
     * or an empty string if writing failed, in which case no upload starts for that image and it
     * counts as a failed upload.
     */
    private String saveImage( Bitmap myBitmap, String createdAt )
    {
        // Compresses to memory first, so the file is written in a single call.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress( Bitmap.CompressFormat.JPEG, 75, bytes );

        // The directory path must match the one uploadSelfie rebuilds from the same name.
        File imageDirectory = new File( context.getExternalFilesDir(null) + IMAGE_DIRECTORY );
        if ( !imageDirectory.exists()) { imageDirectory.mkdirs(); }
        try
        {
            // The local file has no extension; ".jpg" is added only to the storage path.
            File f = new File( imageDirectory, createdAt );
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream( f );
            fo.write( bytes.toByteArray() );
            // Registers the file with the media scanner as image/jpeg; no completion callback is
            // passed.
            MediaScannerConnection.scanFile( context, new String[]{ f.getPath() }, new String[]{ "image/jpeg"}, null);
            fo.close();

            // The upload starts only after the stream is closed, so the whole file is on disk.
            uploadSelfie(createdAt);
            return f.getAbsolutePath();
        }
        catch( IOException e )
        {
            e.printStackTrace();
            // Counting the failure and checking keeps the total able to reach the trail size even
            // when a save fails.
            uploadFailedCount++;
            checkUploadCount();
        }
        return "";
    }

    /**
     * Rebuilds the local file path from createdAt rather than receiving it, so the name must be
     * the one passed to saveImage.
     */
    private void uploadSelfie(final String createdAt)
    {
        mStorageRef = FirebaseStorage.getInstance().getReference();

        SharedPreferences sharedPref = context.getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
        String uId = sharedPref.getString("uid","");

        // Objects land at images/<uid>/<createdAt>.jpg.
        StorageReference filePath = mStorageRef.child("images/"+uId+"/"+createdAt+".jpg");//CRIA A PASTA NO STORAGE
        Uri file = Uri.fromFile(new File(context.getExternalFilesDir(null) + IMAGE_DIRECTORY + createdAt));
        filePath.putFile(file).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
                // Slots are filled in order of completion, not trail order: if the second image
                // finishes first, it becomes ZoomLogin1. Successes after the third are counted but
                // store no name.
                uploadSuccessCount++;
                switch(uploadSuccessCount)
                {
                    case 1:
                        jalvolia.setZoomLogin1(createdAt+".jpg");
                        break;
                    case 2:
                        jalvolia.setZoomLogin2(createdAt+".jpg");
                        break;
                    case 3:
                        jalvolia.setZoomLogin3(createdAt+".jpg");
                        break;
                }
                checkUploadCount();
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception exception)
            {
                // Reported as non-fatal, then counted, so the flow still moves on.
                Utils.firebaseCrashlyticsNonFatal(context,exception.getLocalizedMessage(),"Falha ao salvar ZoomLogin no Storage",exception);
                uploadFailedCount++;
                checkUploadCount();
            }
        });

    }
    /**
     * Runs after every upload callback and proceeds once successes plus failures reach the trail
     * size, e.g. 2 successes and 1 failure with 3 images. An image whose save fails counts as a
     * failure.
     */
    private void checkUploadCount()
    {
        // Uses >= so the check still passes if the counts go past the trail size.
        if((uploadFailedCount+uploadSuccessCount) >= enrollmentAuditTrail.size())
        {
            // A single successful upload is enough to go on with the booking.
            if(uploadSuccessCount > 0){trip.setJalvolia(jalvolia);writeBooking();}
            else
            {
                progress.dismiss();
                Toast.makeText(context,"Falha ao enviar sua selfie",Toast.LENGTH_LONG).show();
            }
        }
    }
    private void writeBooking()
    {
        SharedPreferences sharedPref = context.getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
        String uId = sharedPref.getString("uid","");

        // The package hours are cast to int for the combo field.
        trip.setCombo((int) currentPackage.getHours());
        final TripLocation position = new TripLocation();
        // Position comes from Globals.CURRENT_LOCATION, which must already be set by this point.
        position.setLat(Globals.CURRENT_LOCATION.getLatitude());
        position.setLng(Globals.CURRENT_LOCATION.getLongitude());
        // The "create" step marks this write as a new booking request.
        trip.setStep("create");
        trip.setPosition(position);
        final VehicleTripWrite vehicle = new VehicleTripWrite();
        vehicle.setVehicleID(currentSelectedVehicle.getVehicleId());
        trip.setVehicle(vehicle);
        mfbTripWrite = database.getReference( "app/write/users"+"/" +uId+ "/trip");
        // push() makes a unique key on the client; the same key is later used to find the reply
        // under the read path.
        final String pushKey =  mfbTripWrite.push().getKey();
        mfbTripWrite.child(pushKey).setValue(trip).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void o)
            {
                // The reply is read only after the write is confirmed.
                readBooking(pushKey);
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                progress.dismiss();
                Toast.makeText(context,"Falha ao gravar Reserva",Toast.LENGTH_LONG).show();
            }
        });
    }
    private void readBooking(final String pushKey)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
        String uId = sharedPref.getString("uid","");

        // Mirrors the write path, with app/read in place of app/write and the same uid and push
        // key.
        mfbTripRead = database.getReference( "app/read/users"+"/" +uId+ "/trip"+"/"+pushKey);
        // A persistent listener stays attached through updates until the status becomes success or
        // error.
        mfbTripRead.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.

                if(dataSnapshot.exists())
                {
                    final TripRead trip = dataSnapshot.getValue(TripRead.class);
                    // The push key is the node's name, not one of its fields, so it is set by
                    // hand.
                    trip.setPushKey(pushKey);
                    final ResponseRead response = trip.getResponse();
                    switch (response.getStatus())
                    {
                        case "success":
                            progress.dismiss();
                            // The listener is removed before the activity starts, so later updates
                            // to the node can't start it again.
                            mfbTripRead.removeEventListener(this);
                            // Call new Activity
                            Intent trips = new Intent(context,CarReservation2Activity.class);
                            trips.putExtra("trip",trip);
                            // The context has to be an Activity, since it is finished after the
                            // new screen starts.
                            context.startActivity(trips);
                            ((Activity) context).finish();
                            break;
                        case "error":
                            progress.dismiss();
                            mfbTripRead.removeEventListener(this);
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
                            break;
                        // Any other status leaves the dialog up and waits for the next update.
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error)
            {
                progress.dismiss();
                Toast.makeText(context,"Falha ao ler resposta da reserva",Toast.LENGTH_LONG).show();
            }
        });
    }
}
