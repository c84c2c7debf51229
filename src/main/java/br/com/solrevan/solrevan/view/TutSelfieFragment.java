/*
 * Shows the selfie tutorial screen. Each time the view is created it records the "Selfie" sign-up
 * step in Firebase, locks the activity to portrait, and styles four step labels and the next
 * button. Tapping the button starts ZoomLoginCalls.startAuthentication with the host activity. The
 * same optional listener pattern as the other tutorial fragments passes Uri events to a host.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.ZoomLoginCalls;
import br.com.solrevan.solrevan.model.CurrentSignStep;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TutSelfieFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutSelfieFragment extends Fragment {

    private String viaCepUrl;

    private static final String TAG = "PwdFragment";
    private static final String IMAGE_DIRECTORY = "/";
    private View view;

    private Button mBtnTutSelfieNext;
    private ProgressDialog progress;

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TutSelfieFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutSelfieFragment.
     */
    public static TutSelfieFragment newInstance() {
        return new TutSelfieFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The orientation request comes first, then the Firebase write, and only then inflation.
        // So the step is recorded even if layout inflation fails afterward.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        updateSignUpStep();

        view = inflater.inflate(R.layout.fragment_tut_selfie, container, false);

        TextView profileTextView = (TextView) view.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView) view.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView) view.findViewById(R.id.cnhTextView);
        TextView creditTextView = (TextView) view.findViewById(R.id.creditTextView);

        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_5.ttf");
        profileTextView.setTypeface(mTypeFace);
        photoTextView.setTypeface(mTypeFace);
        cnhTextView.setTypeface(mTypeFace);
        creditTextView.setTypeface(mTypeFace);

        mBtnTutSelfieNext = (Button) view.findViewById(R.id.btn_tut_selfie_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_light.otf");

        mBtnTutSelfieNext.setTypeface(mTypeFaceProximaLight);

        mBtnTutSelfieNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final SharedPreferences settings = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                //Get user ID
                String strUid = settings.getString("uid", "");

                // The authentication flow receives only the activity as input, and this fragment
                // gets no result back from the call.
                ZoomLoginCalls.startAuthentication(getActivity());
            }
        });

        return view;
    }

    /**
     * The override is empty and does not call super. Fragment's own onViewCreated has an empty
     * body, so nothing is skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Writes currentStep = "Selfie", a "Selfie" node holding a CurrentSignStep with the formatted
     * time, and lastUpdate with the same time, all under root/SignUpHistoric/<uid>. The uid comes
     * from "myPrefs", with "" used when none is stored.
     */
    private void updateSignUpStep()
    {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final SharedPreferences settings = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        //Get user ID
        String strUID = settings.getString("uid", "");

        CurrentSignStep currentSignStep = new CurrentSignStep();

        // A single timestamp feeds both time fields, so they always match for one write.
        long timestamp = System.currentTimeMillis();
        String formattedDate = Utils.getDateHour(timestamp);
        currentSignStep.setTime(formattedDate);

        DatabaseReference currentSignStepRef = database.getReference("root/SignUpHistoric/" + strUID);

        currentSignStepRef.child("currentStep").setValue("Selfie");
        currentSignStepRef.child("Selfie").setValue(currentSignStep);
        currentSignStepRef.child("lastUpdate").setValue(formattedDate);
    }
}
