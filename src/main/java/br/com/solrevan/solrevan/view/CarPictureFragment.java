/*
 * Shows one vehicle's picture: newInstance puts the vehicle's image URL into the fragment's
 * arguments under "url", and onCreateView inflates the layout and has Glide load that URL into the
 * picture view.
 */
package br.com.solrevan.solrevan.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Vehicle;

import com.bumptech.glide.Glide;

public class CarPictureFragment extends Fragment {

    public CarPictureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_picture, container, false);

        ImageView ivPicture = (ImageView) view.findViewById(R.id.picture);
        // The URL is read from the arguments that newInstance sets, so the fragment must be
        // created through newInstance; the image is reloaded whenever the view is created again.
        Glide.with(getContext())
                .load(getArguments().getString("url"))
                .into(ivPicture);

        return view;
    }


    public static CarPictureFragment newInstance(Vehicle vehicle) {
        CarPictureFragment fragment = new CarPictureFragment();
        Bundle args = new Bundle();

        args.putString("url", vehicle.getUrlImage());
        fragment.setArguments(args);

        return fragment;
    }



}
