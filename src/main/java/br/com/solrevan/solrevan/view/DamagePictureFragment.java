/*
 * Shows one damage report: a title of the form "location - type" and the photo, which Glide loads
 * from the report's URL. newInstance puts both values in the arguments Bundle that onCreateView
 * reads, so a fragment created without those arguments has nothing to show.
 */
package br.com.solrevan.solrevan.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.DamageReport;

import com.bumptech.glide.Glide;

public class DamagePictureFragment  extends Fragment {

    /**
     * Fragments need an empty public constructor so the framework can recreate them. Their data
     * travels in the arguments instead.
     */
    public DamagePictureFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_damage, container, false);

        TextView title = (TextView)view.findViewById(R.id.title); title.setText(this.getArguments().getString("title"));

        ImageView picture = (ImageView)view.findViewById(R.id.picture);

        Glide.with(getContext()).load(this.getArguments().getString("url")).into(picture);

        return view;
    }

    /**
     * A report with location "Teto" and type "Farol Quebrado" gets the title "Teto - Farol
     * Quebrado". The arguments are kept when the fragment is recreated.
     */
    public static DamagePictureFragment newInstance(DamageReport report)
    {
        DamagePictureFragment fragment = new DamagePictureFragment();

        Bundle args = new Bundle();

        args.putString("title", report.getLocation() + " - " + report.getType());

        args.putString("url", report.getUrlImage());

        fragment.setArguments(args);

        return fragment;
    }
}
