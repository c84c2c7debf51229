/*
 * Lists gas stations with their name, street and distance, and opens a station's coordinates in an
 * app that handles geo URIs when its row is tapped. Rows are inflated from item_gas_station and
 * bound from the GasStation at the same index of the list given to the constructor.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.GasStation;

import java.util.List;
import java.util.Locale;

public class GasStationAdapter extends RecyclerView.Adapter<GasStationAdapter.MyViewHolder> {

    /**
     * Custom font from assets for the map label. It is reloaded on each bind and shared by
     * whichever row was bound last.
     */
    private Typeface mTypeFaceMenu;

    private List<GasStation> gasStationList;

    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout background;
        public TextView txtName, txtAddress, txtDistance, txtMap;

        public MyViewHolder(View itemView) {
            super(itemView);

            background = (RelativeLayout) itemView.findViewById(R.id.layout_all);
            txtName = (TextView) itemView.findViewById(R.id.text_name);
            txtAddress = (TextView) itemView.findViewById(R.id.text_address);
            txtDistance = (TextView) itemView.findViewById(R.id.text_distance);
            txtMap = (TextView) itemView.findViewById(R.id.text_map);
        }
    }


    public GasStationAdapter(Context context, List<GasStation> gasStationList) {
        this.context = context;
        this.gasStationList = gasStationList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gas_station, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final GasStation gasStation = gasStationList.get(position);

        mTypeFaceMenu = Typeface.createFromAsset(context.getAssets(), "fonts/fonte_solrevan.ttf");
        holder.txtMap.setTypeface(mTypeFaceMenu);

        holder.txtName.setText(gasStation.getName());
        holder.txtAddress.setText(gasStation.getStreet());
        // Distance is printed with two decimals in the device's default locale, so 3.456 shows as
        // "3.46 Km" or "3,46 Km" depending on the locale.
        holder.txtDistance.setText(String.format("%.2f Km",gasStation.getDistance()));

        // The whole row layout is the tap target, not just the map label.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.ENGLISH keeps a dot as the decimal separator so the geo URI stays
                // parseable. For example, lat -23.5 and lng -46.6 give
                // "geo:-23.500000,-46.600000", and ACTION_VIEW passes it to an app that handles
                // geo URIs.
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", gasStation.getLat(), gasStation.getLng());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return gasStationList.size();
    }
}
