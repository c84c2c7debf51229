/*
 * Fills the ride history list. Each row shows the pod name and address, date, car, time, distance
 * and price from a Ride, and rows alternate between gray and white. A custom font loaded once in
 * the constructor is applied to the label views. Glide fetches the vehicle photo into each row's
 * image view.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Ride;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Classe adapter da tela de historico de caronas
 *
 * Metodo onCreateViewHolder é responsável por carregar a página xml com o layout da lista
 * Metodo onBindViewHolder é responsável por preencher cada item da lista
 * Metodo getItemCount é a contadora da lista
 *
 * Dados para preencher a lista estão em Ride
 * */

public class HistoricAdapter extends RecyclerView.Adapter<HistoricAdapter.MyViewHolder> {

    private Typeface mTypeFace;
    /**
     * Created once in the constructor from the same asset font and reused by every bind.
     */
    private Typeface mTypeFaceMenu;

    private List<Ride> rideList;

    private Context context;

    /**
     * Holds a row's views, looked up once when the holder is created so binds don't search the
     * layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvPlace, tvPodName, tvPodAddress, tvDate, tvCalendar;
        public ImageView imgCar;
        public TextView txtCarName, txtLicensePlate;

        public TextView txtClock, txtTime;
        public TextView txtWheel, txtDistance;
        public TextView txtBill, txtPrice;

        public LinearLayout background;

        public MyViewHolder(View view) {
            super(view);

            tvPlace = (TextView) view.findViewById(R.id.tv_place);
            tvPodName = (TextView) view.findViewById(R.id.tv_list_name);
            tvPodAddress = (TextView) view.findViewById(R.id.tv_list_address);
            tvDate = (TextView) view.findViewById(R.id.tv_list_date);
            tvCalendar = (TextView) view.findViewById(R.id.tv_list_buddy);
            imgCar = (ImageView) view.findViewById(R.id.iv_list_car);
            txtCarName = (TextView) view.findViewById(R.id.tv_list_brand_model);
            txtLicensePlate = (TextView) view.findViewById(R.id.tv_list_license_plate);
            txtClock = (TextView) view.findViewById(R.id.tv_clock);
            txtTime = (TextView) view.findViewById(R.id.tv_time);
            txtWheel = (TextView) view.findViewById(R.id.tv_wheel);
            txtDistance = (TextView) view.findViewById(R.id.tv_distance);
            txtBill = (TextView) view.findViewById(R.id.tv_bill);
            txtPrice = (TextView) view.findViewById(R.id.tv_price);

            background = (LinearLayout) view.findViewById(R.id.layout_all);
        }
    }

    public HistoricAdapter(Context context, List<Ride> rideList) {
        this.context = context;
        this.rideList = rideList;
        mTypeFaceMenu = Typeface.createFromAsset(context.getAssets(), "fonts/fonte_solrevan.ttf");
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_historic, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Ride ride = rideList.get(position);

        // Counting from 1, even rows are white and odd rows gray, so position 0 is gray and
        // position 1 white. Both branches set a colour because a recycled row would otherwise keep
        // its old background.
        int positionColor = position+1;
        if(positionColor%2==0){
            holder.background.setBackgroundColor(context.getResources().getColor(R.color.white));
        }else{
            holder.background.setBackgroundColor(context.getResources().getColor(R.color.solrevanGrayBG));
        }

        // These label views use the custom asset font, while the data text views keep the layout's
        // font.
        holder.tvPlace.setTypeface(mTypeFaceMenu);
        holder.tvCalendar.setTypeface(mTypeFaceMenu);

        holder.txtClock.setTypeface(mTypeFaceMenu);
        holder.txtWheel.setTypeface(mTypeFaceMenu);
        holder.txtBill.setTypeface(mTypeFaceMenu);

        holder.tvPodName.setText(ride.getPodName());
        holder.tvPodAddress.setText(ride.getPodAddress());
        holder.tvDate.setText(ride.getDate());

        // Brand and model are joined with one space, so "Fiat" and "Uno" give "Fiat Uno".
        holder.txtCarName.setText(ride.getCarBrand() + " " + ride.getCarModel());
        holder.txtLicensePlate.setText(ride.getLicensePlate());
        holder.txtTime.setText(ride.getTime());
        // The distance string must parse as a float, or Float.parseFloat throws and the bind
        // fails. A value such as 999.5 already counts as above 999 and shows as "0.9995 Km".
        float distance = Float.parseFloat(ride.getDistance());
        String distanceString;
        // Values above 999 are divided by 1000, e.g. 1500 becomes 1.5 Km. Values up to 999 stay in
        // metres, so 800 displays as "800.0 m".
        if(distance > 999){
            distance = distance/1000;
            distanceString = String.valueOf(distance) + " Km";
        }else{
            distanceString = String.valueOf(distance) + " m";
        }

        holder.txtDistance.setText(distanceString);
        // Only the decimal point is swapped for a comma, so "12.50" becomes "12,50". The rest of
        // the string is shown as received, with no rounding or currency sign.
        String price = ride.getPrice().replace(".", ",");
        holder.txtPrice.setText(price);

        // Glide loads the vehicle image asynchronously into the row's ImageView, so the image may
        // appear after the text.
        Glide.with(context).load(ride.getVehicleImage()).into(holder.imgCar);
    }

    @Override
    public int getItemCount() {
        return rideList.size();
    }
}
