/*
 * Shows the price card for one hour package. newInstance packs the package and its Prices into the
 * arguments, and onCreateView reads both back. onCreateView then turns the comma-decimal hourly
 * price into a number. A package with zero hours gets the open-rate layout with the raw price
 * strings. Any other package gets the fixed-package layout, which shows the discounted total, the
 * discounted extra hour and the struck-through undiscounted total.
 */
package br.com.solrevan.solrevan.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.Prices;

public class MenuPackageFragment extends Fragment {

    private double packageValue;
    private double originalValue;
    private double hourDiscount;
    private double hourValue;
    private HourPackage hourPackage;
    private Prices prices;

    private RelativeLayout layoutPackage;
    private RelativeLayout layoutOpenHour;
    private TextView txtDiscount;
    private TextView txtHours;
    private TextView txtInitialValue;
    private TextView txtOriginalValue;
    private TextView txtKmvalue;
    private TextView txtAditionalHour;
    private TextView txtForPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hour_package, container, false);

        // The arguments must come from newInstance. Without them getArguments returns null and
        // this line throws.
        hourPackage = (HourPackage) getArguments().getSerializable("hourPackage");
        prices = (Prices) getArguments().getSerializable("prices");
        // The stored price uses a comma as decimal separator, so "45,50" becomes "45.50" and
        // parses to 45.5. Text that is still not a number throws NumberFormatException.
        hourValue = Double.parseDouble(prices.getPriceHour().replace(",", "."));

        layoutPackage = (RelativeLayout) view.findViewById(R.id.layout_package);
        layoutOpenHour = (RelativeLayout) view.findViewById(R.id.layout_open_ride);

        txtDiscount = (TextView) view.findViewById(R.id.text_discount);
        txtHours = (TextView) view.findViewById(R.id.text_hours);
        txtOriginalValue = (TextView) view.findViewById(R.id.txt_original_value);
        txtInitialValue = (TextView) view.findViewById(R.id.txt_initial_value);
        txtAditionalHour = (TextView) view.findViewById(R.id.txt_additional_hour);
        txtKmvalue = (TextView) view.findViewById(R.id.txt_km_value);
        txtForPrice = (TextView) view.findViewById(R.id.txt_for_price);

        // Open hour package
        if(hourPackage.getHours() == 0) {
            layoutPackage.setVisibility(View.GONE);
            layoutOpenHour.setVisibility(View.VISIBLE);
            txtInitialValue.setText(" R$ " + prices.getPriceHour() +"/hora");
            txtKmvalue.setText(" + R$ " + prices.getPriceKilometer() + "/Km");
            txtAditionalHour.setText("Valor Mínimo: R$ " + prices.getMinimumPrice());
            txtOriginalValue.setVisibility(View.GONE);
            txtForPrice.setVisibility(View.GONE);
        } else {
            layoutPackage.setVisibility(View.VISIBLE);
            layoutOpenHour.setVisibility(View.GONE);
            txtHours.setText(String.format("%.0f",hourPackage.getHours()) + "  HORAS");
            txtDiscount.setText(String.format("%.0f",hourPackage.getDiscount()) + getResources().getString(R.string.hours_package_text_2));
            // Applies the percentage to one hour. With hourValue 50 and discount 10 this gives 50
            // - 5 = 45. With 4 hours, packageValue is 180 and originalValue is 50 * 4 = 200.
            hourDiscount = hourValue - (hourValue * (hourPackage.getDiscount() / 100));
            packageValue = hourDiscount * hourPackage.getHours();
            originalValue = (Double.parseDouble(prices.getPriceHour().replace(",",".")) * hourPackage.getHours());
            // String.format uses the device's default locale, so the decimal separator shown can
            // differ from the comma in the stored price strings.
            txtInitialValue.setText(" R$ " + String.format("%.2f",packageValue));
            txtKmvalue.setText(" + R$ " + prices.getPriceKilometer() + "/Km");
            txtAditionalHour.setText("Hora Adicional: R$ " + String.format("%.2f",hourDiscount));
            txtOriginalValue.setText(String.format("De R$ %.2f ",originalValue));
            // ORs in the strike-through flag so the view's other paint flags are kept.
            txtOriginalValue.setPaintFlags(txtOriginalValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txtOriginalValue.setVisibility(View.VISIBLE);
            txtForPrice.setVisibility(View.VISIBLE);
        }

        return view;

    }

    public static MenuPackageFragment newInstance(HourPackage hourPackage) {

        MenuPackageFragment myFragment = new MenuPackageFragment();

        Bundle args = new Bundle();
        args.putSerializable("hourPackage", hourPackage);
        // The prices come from the package itself, so a package and its displayed prices always
        // travel together.
        args.putSerializable("prices", hourPackage.getPrices());
        myFragment.setArguments(args);

        return myFragment;

    }

}
