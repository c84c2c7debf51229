/*
 * Shows the instruction screen that comes before CNH capture and records in the Realtime Database
 * that the user has reached this step. onCreateView first writes the sign-up step, then locks
 * portrait, turns on full screen, applies fonts and wires the next button. That button replaces
 * this fragment with CNH1Fragment. Progress is kept under root/SignUpHistoric/<uid>, with uid read
 * from the private myPrefs store.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.CurrentSignStep;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class TutCNHFragment extends Fragment{
    private static final String TAG = "PwdFragment";
    private View view;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;
    private Button mBtnTutCNHNext;

    private String viaCepUrl;

    public TutCNHFragment() {
    }

    public static TutCNHFragment newInstance() {
        TutCNHFragment fragment = new TutCNHFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs each time the view is created, so coming back here with Back writes the step again
        // with a fresh timestamp.
        updateSignUpStep();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view = inflater.inflate(R.layout.fragment_tut_cnh, container, false);

        TextView profileTextView = (TextView)view.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView)view.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView)view.findViewById(R.id.cnhTextView);
        TextView creditTextView = (TextView)view.findViewById(R.id.creditTextView);

        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/untitled_font_5.ttf");

        profileTextView.setTypeface(mTypeFace);
        photoTextView.setTypeface(mTypeFace);
        cnhTextView.setTypeface(mTypeFace);
        creditTextView.setTypeface(mTypeFace);

        mBtnTutCNHNext = (Button) view.findViewById(R.id.btn_tut_cnh_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(),"fonts/proximanova_light.otf");

        mBtnTutCNHNext.setTypeface(mTypeFaceProximaLight);

        mBtnTutCNHNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment cnh = new CNH1Fragment();
                // commitAllowingStateLoss does not throw when the activity state is already saved,
                // but the transaction may then be lost if the activity is later restored.
                getActivity().getFragmentManager().beginTransaction().replace(R.id.container, cnh).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Makes three separate writes under the user's node: currentStep set to "CNH", a
     * CurrentSignStep object under CNH that carries the time, and lastUpdate. The writes are
     * independent and not awaited, so one can succeed without the others.
     */
    private void updateSignUpStep(){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        final String uId = prefs.getString("uid", "");
        CurrentSignStep signUpStep = new CurrentSignStep();
        // Formatted once so that the CNH entry and lastUpdate hold the same timestamp.
        String signTime = Utils.getDateHour(System.currentTimeMillis());
        signUpStep.setTime(signTime);
        DatabaseReference myRef = database.getReference("root/SignUpHistoric/"+uId);
        myRef.child("currentStep").setValue("CNH");
        myRef.child("CNH").setValue(signUpStep);
        myRef.child("lastUpdate").setValue(signTime);
    }
}
