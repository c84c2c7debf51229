/*
 * Binds a list of Vehicle objects into RecyclerView rows and turns each row's book button into a
 * step-by-step gated flow. onCreateViewHolder inflates a row, MyViewHolder caches its views, and
 * onBindViewHolder fills them from the vehicle at that position and attaches a click listener. The
 * listener first logs an analytics event. It then checks, in order, availability, pod.isPodOpen(),
 * Firebase sign-in and the stored registration status. Depending on the result it opens the login
 * or registration screen, shows a toast, or opens the dialog built by dialogRodizio. The data
 * list, mContext and Globals.USER are the state that these calls share.
 */
package br.com.solrevan.solrevan.presenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.view.FirstActivity;
import br.com.solrevan.solrevan.view.LoginActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

public class VehicleRecyclerAdapter extends RecyclerView.Adapter<VehicleRecyclerAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Stored by reference, not copied, so getItemCount and onBindViewHolder always read the
     * caller's current list.
     */
    private ArrayList<Vehicle> mDataSource;
    private LayoutInflater mInflater;
    /**
     * Queried on every book click after the availability check; when isPodOpen() returns false the
     * click ends with nothing shown.
     */
    private MapViewPod pod;
    /**
     * Reassigned on every bind from the same asset path, so only the most recent instance is kept.
     */
    private Typeface mTypeFace;

    /**
     * mContext is used to start activities, show toasts, read preferences and build dialogs, so it
     * must be able to do all four.
     */
    public VehicleRecyclerAdapter(Context pContext, ArrayList<Vehicle> pDataSource, MapViewPod mapViewPod) {
        this.mContext = pContext;
        this.mDataSource = pDataSource;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pod = mapViewPod;
    }

    /**
     * Each view is looked up once per inflated row, so rebinding a recycled row skips
     * findViewById; an id missing from listmap_item_car would leave its field null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvLicensePlate, tvBrandModel, tvFuelLevel, tvAddress, tvName, tvDistance, tvBuddy, tvBomb, tvPlace, tv_transmission_icon, tv_transmission;
        public ImageView ivListCarImage;
        public Button btnBookCar;


        public MyViewHolder(View view) {

            super(view);
            tvLicensePlate = (TextView) view.findViewById(R.id.tv_list_license_plate);
            tvBrandModel = (TextView) view.findViewById(R.id.tv_list_brand_model);
            tvFuelLevel = (TextView) view.findViewById(R.id.tv_list_fuel_level);
            tvAddress = (TextView) view.findViewById(R.id.tv_list_address);
            tvName = (TextView) view.findViewById(R.id.tv_list_name);
            tvDistance = (TextView) view.findViewById(R.id.tv_list_distance);
            ivListCarImage = (ImageView) view.findViewById(R.id.iv_list_car);
            tvBuddy = (TextView) view.findViewById(R.id.tv_list_buddy);
            tvBomb = (TextView) view.findViewById(R.id.tv_list_bomb);
            tvPlace = (TextView) view.findViewById(R.id.tv_place);
            tv_transmission_icon = (TextView) view.findViewById(R.id.tv_transmission_icon);
            tv_transmission = (TextView) view.findViewById(R.id.tv_transmission);
            btnBookCar = (Button) view.findViewById(R.id.btn_book_car);

        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params resolve against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listmap_item_car, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // The font is loaded from assets on each bind and applied to the two icon views, which
        // draw their text as glyphs from this font.
        mTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/untitled_font_7.ttf");
        holder.tvBomb.setTypeface(mTypeFace);
        holder.tv_transmission_icon.setTypeface(mTypeFace);

        final Vehicle car = mDataSource.get(position);
        holder.tvLicensePlate.setText(car.getLicensePlate());
        holder.tvBrandModel.setText(car.getBrand() + " " + car.getModel());
        holder.tv_transmission.setText(car.getTransmission());
        Glide.with(mContext).load(car.getUrlImage()).into(holder.ivListCarImage);

        // The match is exact and case-sensitive: only "Manual" gets glyph "A", while any other
        // text, even "manual", gets "z".
        if (car.getTransmission().equals("Manual")) {
            holder.tv_transmission_icon.setText("A");
        } else {
            holder.tv_transmission_icon.setText("z");
        }

        // Add the fuel level to the vehicle
        holder.tvFuelLevel.setText(car.getFuel());

        // Both branches keep the click listener; an unavailable car is rejected inside the
        // listener, and the grey background only signals that.
        if (!car.getAvailable()){
            holder.btnBookCar.setBackgroundResource(R.drawable.square_round_grey_all);
        } else {
            holder.btnBookCar.setBackgroundResource(R.drawable.square_round_green_all);
        }

        //Button book car status
        holder.btnBookCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check if user account is validated
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                FirebaseUser mAuthUser = mAuth.getCurrentUser();
                String solrevanStatus;
                String statusMessenger;
                String email ="undefined";
                String pushId ="undefined";
                SharedPreferences preferences;

                //region FB/FBFireB Events
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    email = Globals.USER.email;
                }

                Bundle params = new Bundle();
                params.putString("VEHICLE_ID", car.getCarId());
                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", email);
                // The same Bundle goes to both loggers, and logging comes before every check, so
                // each tap is recorded even when it is rejected.
                Utils.facebookLog(mContext, "VEHICLE_CLICKED", params);
                Utils.firebaseEvent(mContext,"VEHICLE_CLICKED", params);
                //endregion

                if(!car.getAvailable()){
                    Toast.makeText(mContext, "Este carro não está disponível", Toast.LENGTH_SHORT).show();
                } else {
                    // precisa ver se o pod ta aberto
                    if(pod.isPodOpen()) {
                        //checando se o user está logado
                        if (mAuthUser == null) {
                            // Reached only when the car is available and the pod is open but no
                            // Firebase user is signed in.
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            // Get the preferences to check  if the user is validated

                            preferences = mContext.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                            // Keys that are missing read as "", which matches neither VALID nor
                            // NEW and falls to the last branch, which shows statusMessenger.
                            solrevanStatus = preferences.getString("solrevanStatus", "");
                            statusMessenger = preferences.getString("statusMessenger", "");
                            // Forcing NEW when Globals.USER is null also ensures the VALID branch
                            // below never calls getIdInvers on a null user.
                            if(Globals.USER == null){
                                solrevanStatus = "NEW";
                            }
                            if (solrevanStatus.equals("VALID")) {
                                // idInvers 0 means the registration is still being validated
                                if (Globals.USER.getIdInvers() != 0) {
                                    //Checking if Rodizio is a problem
                                    Boolean flagRodizio = Utils.checkRodizio(car.getLicensePlate());
                                    // The dialog appears only when Utils.checkRodizio flags the
                                    // plate; otherwise the click has no further effect here.
                                    if (flagRodizio) {
                                        dialogRodizio(car);
                                    }
                                } else {
                                    Toast.makeText(mContext, "Estamos validando seus dados. Seu cadastro deve ser aprovado em breve.", Toast.LENGTH_LONG).show();
                                }
                            } else if (solrevanStatus.equals("NEW")) {
                                Toast.makeText(mContext, "Cadastro Incompleto. Por favor, termine seu cadastro", Toast.LENGTH_LONG).show();
                                // A NEW status shows the incomplete-registration toast and then
                                // sends the user to FirstActivity.
                                Intent fIntent = new Intent(mContext, FirstActivity.class);
                                mContext.startActivity(fIntent);

                            } else {
                                // Any other status shows the stored message as it is, so the text
                                // comes entirely from preferences.
                                Toast.makeText(mContext, statusMessenger, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }

    private void dialogRodizio(final Vehicle vehicle) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_rodizio);
        dialog.show();

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

    });
}

}
