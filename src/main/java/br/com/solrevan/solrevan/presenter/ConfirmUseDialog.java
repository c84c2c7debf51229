/*
 * Shows a dialog that pages through one DamagePictureFragment per damage report, followed by a
 * final ConfirmUseFragment, and lets the user confirm only after reaching that last page. The
 * proceed flag keeps confirm locked until the pager scrolls onto the last page. When there are no
 * damages, the single page is the confirmation page and confirm is unlocked at once. Confirming
 * calls startBooking on the host when it is ListReservationActivity or MapsActivity, then
 * dismisses. Cancelling logs CONFIRM_DIALOG_CANCELED to Facebook and Firebase with the user's id
 * and email, then dismisses.
 */
package br.com.solrevan.solrevan.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.DamageReport;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.Prices;
import br.com.solrevan.solrevan.view.ConfirmUseFragment;
import br.com.solrevan.solrevan.view.DamagePictureFragment;
import br.com.solrevan.solrevan.view.ListReservationActivity;
import br.com.solrevan.solrevan.view.MapsActivity;

import java.util.ArrayList;
import java.util.List;

import net.alexandroid.utils.indicators.IndicatorsView;

@SuppressLint("ValidFragment")
public class ConfirmUseDialog extends DialogFragment {
    static final int PIN_OK = 1;

    private IndicatorsView mIndicatorsView;
    private Button btnConfirm, btnCancel;
    /**
     * The pager reads this list for its page count and page content; the constructor replaces the
     * empty default with the caller's list.
     */
    private List<DamageReport> damages = new ArrayList<DamageReport>();
    private Context context;
    private Prices prices;
    private HourPackage currentPackage;

    /**
     * Set to true when the last page is reached and never reset, so scrolling back to a damage
     * page leaves confirm enabled.
     */
    private Boolean proceed = false;

    private Boolean zoomLogin = false;

    /**
     * Holds context, damages, prices and package in fields rather than in the arguments Bundle,
     * which is why the fragment lint check is suppressed.
     */
    @SuppressLint("ValidFragment")
    public ConfirmUseDialog(Context context, List<DamageReport> damages, Prices prices, HourPackage currentPackage){
        this.damages = damages;
        this.context = context;
        this.prices = prices;
        this.currentPackage = currentPackage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Only forwards to the constructor; onCreateView reads "zoomLogin" from getArguments(), so the
     * caller must set arguments before the dialog is shown.
     */
    public static ConfirmUseDialog newInstance(final Context context, final List<DamageReport> damages, Prices prices, HourPackage hp) {
        return new ConfirmUseDialog(context, damages, prices, hp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        zoomLogin = getArguments().getBoolean("zoomLogin");
        View rootView = inflater.inflate(R.layout.view_pager_dialog, container);
        mIndicatorsView = (IndicatorsView) rootView.findViewById(R.id.indicatorsView);

        btnConfirm = (Button) rootView.findViewById(R.id.btn_confirm);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // configuro dados de log do facebook
                String pushId = "undefined";
                String email = "undefined";

                // With no logged-in user, both values sent to the log stay "undefined".
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    email = Globals.USER.email;
                }

                Bundle params = new Bundle();
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", email);

                Utils.facebookLog(getActivity(), "CONFIRM_DIALOG_CANCELED", params);
                Utils.firebaseEvent(getActivity(), "CONFIRM_DIALOG_CANCELED", params);

                dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until proceed is true, a click only shows a long toast warning that the vehicle
                // has damage and all photos must be viewed first.
                if(proceed){
                    // Any other host activity gets no startBooking call, but the dialog is still
                    // dismissed.
                    if (getActivity() instanceof ListReservationActivity) {
                        ((ListReservationActivity)getActivity()).startBooking();
                    } else if (getActivity() instanceof MapsActivity) {
                        ((MapsActivity)getActivity()).startBooking();
                    }
                    dismiss();
                } else {
                    Toast.makeText(context, "Atenção! Veículo possui avarias. Veja todas as fotos antes de confirmar o uso", Toast.LENGTH_LONG).show();
                }
            }
        });

        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());

        pager.setAdapter(adapter);

        // The page count is damages.size() + 1, so it is greater than one exactly when there is at
        // least one damage report.
        if (pager.getAdapter().getCount() > 1) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Position is the index of the leftmost visible page. With 2 damages there are
                    // 3 pages, and position 2 (count - 1) means the confirmation page is fully on
                    // screen.
                    if (position >= pager.getAdapter().getCount() - 1) {
                        // if is last page, enable confirm button
                        proceed = true;
                        btnConfirm.setBackgroundResource(R.drawable.btn_blue);
                        btnConfirm.setTextColor(getResources().getColor(R.color.white));
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // With no damages, the only page is the confirmation page, so confirm is enabled
            // straight away.
            proceed = true;
            btnConfirm.setBackgroundResource(R.drawable.btn_blue);
            btnConfirm.setTextColor(getResources().getColor(R.color.white));
        }

        // The dots follow the pager, but tapping a dot does not change the page, so pages are
        // reached only by swiping.
        if (adapter.getCount() > 1) {
            mIndicatorsView.setVisibility(View.VISIBLE);
            mIndicatorsView.setViewPager(pager);
            mIndicatorsView.setSmoothTransition(true);
            mIndicatorsView.setIndicatorsClickChangePage(false);
        } else {
            // Hide dots if there is only one page.
            mIndicatorsView.setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * Positions below damages.size() show damage pictures and the last position shows the
     * confirmation; with 2 damages, positions 0 and 1 are pictures and position 2 is the
     * confirmation.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            if (pos < damages.size())
                return DamagePictureFragment.newInstance(damages.get(pos));
            else
                return ConfirmUseFragment.newInstance(prices, currentPackage);
        }

        @Override
        public int getCount() {
            return damages.size() + 1;
        }
    }
}
