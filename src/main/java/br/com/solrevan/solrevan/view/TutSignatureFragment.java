/*
 * Shows the signature tutorial screen. It records the "Assinatura" step in Firebase, opens
 * UseTermsActivity from the terms text, and on the next button swaps a SignatureFragment into
 * R.id.container with a back-stack entry. termsDialog builds a fullscreen dialog whose WebView
 * loads the terms page and whose back text closes it. The host can receive Uri events through
 * onButtonPressed when a listener is set.
 */
package br.com.solrevan.solrevan.view;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.MyWebViewClient;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.CurrentSignStep;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TutSignatureFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutSignatureFragment extends Fragment {

    private static final String TAG = "PwdFragment";
    private View view;

    private Button mBtnTutSignNext;

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TutSignatureFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutSignatureFragment.
     */
    public static TutSignatureFragment newInstance() {
        return new TutSignatureFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Unlike the selfie and card screens, the Firebase write here runs before the orientation
        // request. Both still happen before inflation.
        updateSignUpStep();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        view = inflater.inflate(R.layout.fragment_tut_signature, container, false);

        mBtnTutSignNext = (Button) view.findViewById(R.id.btn_tut_sign_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_light.otf");

        ((TextView) view.findViewById(R.id.terms_and_conditions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts a separate activity on top of the host, so this fragment stays in place
                // and is shown again on Back.
                Intent useTerms = new Intent(getActivity(), UseTermsActivity.class);
                getActivity().startActivity(useTerms);
            }

        });

        mBtnTutSignNext.setTypeface(mTypeFaceProximaLight);

        mBtnTutSignNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SignatureFragment signatureFragment = new SignatureFragment();
                // commitAllowingStateLoss does not throw if the activity has already saved its
                // state, unlike the commit used on the registration screen. In that case the
                // transaction may be lost if the state is later restored.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.container, signatureFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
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

    /**
     * The dialog is shown before its views are looked up; findViewById works as soon as
     * setContentView has run. The fullscreen no-title theme makes it cover the whole screen.
     */
    private void termsDialog() {

        final Dialog termsDialog;

        termsDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        termsDialog.setContentView(R.layout.dialog_use_terms);
        termsDialog.show();

        // The back label gets the same icon-style font that TutorialActivity0 uses for its menu
        // button.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_6.ttf");

        TextView tvBack = (TextView) termsDialog.findViewById(R.id.tv_back);
        tvBack.setTypeface(typeFace);

        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                termsDialog.dismiss();
            }
        });

        final WebView myWebView = (WebView) termsDialog.findViewById(R.id.web_view);
        // MyWebViewClient receives the activity as its context, and loading starts only after the
        // client is set.
        myWebView.setWebViewClient(new MyWebViewClient(getActivity()));

        String url = "https://storage.example/userTerms/Termos_de_Uso.html?alt=media&token=YOUR_TOKEN";
        myWebView.loadUrl(url);
    }

    /**
     * Writes currentStep = "Assinatura", an "Assinatura" node holding a CurrentSignStep with the
     * time, and lastUpdate, all under root/SignUpHistoric/<uid>. Each of these is a separate
     * write.
     */
    private void updateSignUpStep()
    {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final SharedPreferences settings = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        //Get user ID
        String strUID = settings.getString("uid", "");

        CurrentSignStep currentSignStep = new CurrentSignStep();

        long timestamp = System.currentTimeMillis();
        String formattedDate = Utils.getDateHour(timestamp);
        currentSignStep.setTime(formattedDate);

        DatabaseReference currentSignStepRef = database.getReference("root/SignUpHistoric/" + strUID);

        currentSignStepRef.child("currentStep").setValue("Assinatura");
        currentSignStepRef.child("Assinatura").setValue(currentSignStep);
        currentSignStepRef.child("lastUpdate").setValue(formattedDate);
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
