/*
 * Binds a list of Vehicle objects to car rows in a RecyclerView and controls the booking button on
 * each row. Each bind fills the row's text, image and transmission glyph from the Vehicle and its
 * pod. It also colours the button grey or green by availability. A click on the button checks, in
 * order, that a Firebase user is signed in, that the car is available, that the pod is open and
 * that the stored "solrevanStatus" preference equals "VALID". Only then does it open
 * ListReservationActivity with the car and its pod as extras, going through dialogRodizio first
 * when Utils.checkRodizio flags the plate.
 */
package br.com.solrevan.solrevan.presenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.view.ListReservationActivity;
import br.com.solrevan.solrevan.view.LoginActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.MyViewHolder>  {

    /**
     * Used for assets, Glide, preferences, toasts and starting activities, so it must be a context
     * that can start activities.
     */
    private Context mContext;
    /**
     * Shared by reference with the caller; onBindViewHolder and getItemCount read it directly, so
     * the caller's changes appear only after the adapter is notified.
     */
    private ArrayList<Vehicle> mDataSource;
    private LayoutInflater mInflater;
    private Typeface mTypeFace;

    public CarListAdapter(Context context, ArrayList<Vehicle> dataSource) {
        mContext = context;
        mDataSource = dataSource;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_car, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The font is loaded from assets on each bind and applied to four views; the transmission
        // icon view also shows its glyph in this typeface.
        mTypeFace = Typeface.createFromAsset(mContext.getAssets(),"fonts/untitled_font_7.ttf");
        holder.tvBuddy.setTypeface(mTypeFace);
        holder.tvBomb.setTypeface(mTypeFace);
        holder.tvPlace.setTypeface(mTypeFace);
        holder.tv_transmission_icon.setTypeface(mTypeFace);

        // Final so the click listener below captures the Vehicle bound at this moment; a rebind of
        // a recycled holder replaces the listener with one for the new Vehicle.
        final Vehicle car = mDataSource.get(position);
        holder.tvLicensePlate.setText(car.getLicensePlate());
        holder.tvBrandModel.setText(car.getBrand()+" "+car.getModel());
        holder.tvAddress.setText(car.getPod().getStreet()+", "+car.getPod().getNumber());
        holder.tvName.setText(car.getPod().getIdentification());
        holder.tvDistance.setText(car.getStrDistance());
        holder.tv_transmission.setText(car.getTransmission());
        Glide.with(mContext).load(car.getUrlImage()).into(holder.ivListCarImage);
        // Only the exact string "Manual" selects the "A" glyph, and any other value, including
        // different casing, selects "z"; getTransmission must not return null here because equals
        // is called on it.
        if(car.getTransmission().equals("Manual")){
            holder.tv_transmission_icon.setText("A");
        } else {
            holder.tv_transmission_icon.setText("z");
        }

        holder.tvFuelLevel.setText(car.getFuel());


        // Unavailable cars stay clickable; the grey background only signals state, and the click
        // handler repeats the availability check.
        if(!car.getAvailable()){
            holder.btnBookCar.setBackgroundResource(R.drawable.square_round_grey_all);
        } else {
            holder.btnBookCar.setBackgroundResource(R.drawable.square_round_green_all);
        }

        holder.btnBookCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users go to LoginActivity with no other check, so availability, pod
                // hours and status are checked only after login.
                if(FirebaseAuth.getInstance().getCurrentUser() == null) {
                    Intent newIntent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(newIntent);
                } else {
                    if(!car.getAvailable()){
                        Toast.makeText(mContext, "Este carro não está disponível", Toast.LENGTH_SHORT).show();
                    } else {
                        // Both preference values default to an empty string when absent, so a
                        // missing status never equals "VALID" and the toast then shows the stored
                        // message, which may be empty.
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        String solrevanStatus = sharedPreferences.getString("solrevanStatus", "");
                        String statusMessenger = sharedPreferences.getString("statusMessenger", "");
                        // The pod-open check comes before the status check, so a closed pod
                        // reports its schedule even when the status is not valid.
                        if (car.getPod().isPodOpen()) {
                            if (solrevanStatus.equals("VALID")) {
                                // When Utils.checkRodizio returns true, the user must confirm in
                                // dialogRodizio, which starts the same activity with the same
                                // extras as the else branch.
                                if (Utils.checkRodizio(car.getLicensePlate())) {
                                    dialogRodizio(car);
                                } else {
                                    Intent newIntent = new Intent(mContext, ListReservationActivity.class);
                                    // The car and its pod travel as separate extras under the keys
                                    // "car" and "pod", and the receiving activity must read them
                                    // with those keys.
                                    newIntent.putExtra("car", car);
                                    newIntent.putExtra("pod", car.getPod());
                                    mContext.startActivity(newIntent);
                                }
                            } else {
                                Toast.makeText(mContext, statusMessenger, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext, "POD fechado. Aberto de " + car.getPod().getScheduleString(), Toast.LENGTH_LONG).show();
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

    /**
     * Looks up each row's views once when the row is inflated, so binding a recycled row does not
     * repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLicensePlate, tvBrandModel, tvFuelLevel, tvAddress, tvName, tvDistance, tvBuddy, tvBomb,
                tvPlace, tv_transmission_icon, tv_transmission;
        public ImageView ivListCarImage;
        public Button btnBookCar;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvLicensePlate = (TextView) itemView.findViewById(R.id.tv_list_license_plate);
            tvBrandModel = (TextView) itemView.findViewById(R.id.tv_list_brand_model);
            tvFuelLevel = (TextView) itemView.findViewById(R.id.tv_list_fuel_level);
            tvAddress = (TextView) itemView.findViewById(R.id.tv_list_address);
            tvName = (TextView) itemView.findViewById(R.id.tv_list_name);
            tvDistance = (TextView) itemView.findViewById(R.id.tv_list_distance);
            ivListCarImage = (ImageView) itemView.findViewById(R.id.iv_list_car);
            tvBuddy = (TextView) itemView.findViewById(R.id.tv_list_buddy);
            tvBomb = (TextView) itemView.findViewById(R.id.tv_list_bomb);
            tvPlace = (TextView) itemView.findViewById(R.id.tv_place);
            tv_transmission_icon = (TextView) itemView.findViewById(R.id.tv_transmission_icon);
            tv_transmission = (TextView) itemView.findViewById(R.id.tv_transmission);
            btnBookCar = (Button) itemView.findViewById(R.id.btn_book_car);
        }
    }
    /**
     * Shows a confirmation dialog. Cancel only dismisses it; confirm opens ListReservationActivity
     * with the same "car" and "pod" extras as a direct booking and then dismisses.
     */
    private void dialogRodizio(final Vehicle car){
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_rodizio);
        dialog.show();
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
        // Clears the window's default background so that only the shapes drawn by the layout
        // itself are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(mContext, ListReservationActivity.class);
                newIntent.putExtra("car", car);
                newIntent.putExtra("pod", car.getPod());
                mContext.startActivity(newIntent);
                dialog.dismiss();
            }
        });
    }
}
