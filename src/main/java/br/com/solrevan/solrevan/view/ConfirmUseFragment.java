/*
 * Shows a confirmation screen whose texts come from three values that newInstance works out from
 * the prices and an optional hour package and passes through the fragment's argument bundle.
 */
package br.com.solrevan.solrevan.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.Prices;

public class ConfirmUseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_confirm_use, container, false);
        TextView tv2 = (TextView) rootView.findViewById(R.id.txt_2);
        TextView tv3 = (TextView) rootView.findViewById(R.id.txt_3);

        // A packageValue of exactly 0 means no package applies, so the text without the package
        // amount is used.
        if (getArguments().getDouble("packageValue") == 0) {
            tv2.setText(String.format(getResources().getString(R.string.confirm_text_2), getArguments().getString("authPrice")));
        } else {
            tv2.setText(String.format(getResources().getString(R.string.confirm_text_2_package),
                    getArguments().getString("authPrice"), getArguments().getDouble("packageValue")));
        }

        tv3.setText(String.format(getResources().getString(R.string.confirm_text_3), getArguments().getString("minPrice")));

        return rootView;
    }

    /**
     * packageValue is the hourly price less the discount percentage, times the package hours; the
     * price string may use a comma as its decimal separator. Example: price "10,50", discount 20
     * and 3 hours give (10.5 − 2.1) × 3 = 25.2. With no package or zero hours it stays 0.
     */
    public static ConfirmUseFragment newInstance(Prices prices, HourPackage hourPackage) {
        double packageValue = 0;
        if (hourPackage != null && hourPackage.getHours() > 0) {
            double priceHour = Double.parseDouble(prices.getPriceHour().replace(",", "."));
            packageValue = (priceHour-(((double) hourPackage.getDiscount()) / 100.0 * priceHour)) * hourPackage.getHours();
        }

        ConfirmUseFragment frag = new ConfirmUseFragment();
        Bundle args = new Bundle();
        args.putString("authPrice", prices.getPreAuthorizationPrice());
        args.putString("minPrice", prices.getMinimumPrice());
        args.putDouble("packageValue", packageValue);
        frag.setArguments(args);
        return frag;
    }
}
