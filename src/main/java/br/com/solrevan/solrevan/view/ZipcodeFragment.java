package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.net.Uri;

/**
 * Zip code step; only its interaction callback is used (ChangeAddressActivity1).
 */
public class ZipcodeFragment extends Fragment {

    /**
     * Host callback carrying a Uri; the fragment declares nothing else.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
