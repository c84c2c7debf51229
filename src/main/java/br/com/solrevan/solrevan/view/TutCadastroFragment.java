/*
 * Shows the registration tutorial screen in portrait and styles its four step labels and its next
 * button with fonts from assets. Tapping the button swaps a ProfileFragment into the host's
 * R.id.container. The host can receive Uri events through onButtonPressed, which does nothing
 * while mListener is null. onDetach clears that reference.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TutCadastroFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutCadastroFragment extends Fragment {

    private String viaCepUrl;

    private static final String TAG = "PwdFragment";
    private View view;

    private Button mBtnTutCadNext;

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TutCadastroFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutCadastroFragment.
     */
    public static TutCadastroFragment newInstance() {
        // No arguments Bundle is set, so the fragment starts with no arguments and depends on
        // nothing passed in.
        return new TutCadastroFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The request applies to the whole host activity, not only this fragment, and it runs
        // again each time the view is recreated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching it here as well would add it twice.
        view = inflater.inflate(R.layout.fragment_tut_cadastro, container, false);

        TextView profileTextView = (TextView) view.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView) view.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView) view.findViewById(R.id.cnhTextView);
        TextView creditTextView = (TextView) view.findViewById(R.id.creditTextView);

        // One face is shared by all four step labels, and it is loaded from the asset again on
        // every view creation.
        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_5.ttf");
        profileTextView.setTypeface(mTypeFace);
        photoTextView.setTypeface(mTypeFace);
        cnhTextView.setTypeface(mTypeFace);
        creditTextView.setTypeface(mTypeFace);

        mBtnTutCadNext = (Button) view.findViewById(R.id.btn_tut_cad_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_light.otf");

        mBtnTutCadNext.setTypeface(mTypeFaceProximaLight);

        mBtnTutCadNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tap builds a new ProfileFragment. replace removes whatever R.id.container
                // holds, and addToBackStack(null) lets Back restore this screen. Plain commit runs
                // asynchronously and throws IllegalStateException if the activity has already
                // saved its state.
                ProfileFragment profileFragment = new ProfileFragment();
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.container, profileFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    /**
     * This is a no-op when no listener is set, so callers need not check for a host.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field after detaching keeps the fragment from holding on to the old host.
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
