/*
 * Records in Firebase that the user reached the card step, then runs the Adyen checkout flow to
 * register a card when the button is tapped. CheckoutController.startPayment calls back with setup
 * parameters. retrievePaymentSession turns them, together with the uid and email from "myPrefs",
 * into a zero-amount BRL setup request and posts it through CheckoutService on an io thread. On
 * the main thread, the response observer dismisses the progress dialog and passes the session text
 * back to CheckoutController. Its handler then opens the details screen for the first payment
 * method's group with request code 99. Each failing stage shows a toast or logs through
 * Utils.logFirebaseCrashlytics.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import br.com.solrevan.solrevan.AdyanModels.PaymentSetupRequest;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Services.CheckoutService;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.CurrentSignStep;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.StartPaymentParameters;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.ui.CheckoutController;
import com.adyen.checkout.ui.CheckoutSetupParameters;
import com.adyen.checkout.ui.CheckoutSetupParametersHandler;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TutCreditCardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutCreditCardFragment extends Fragment {

    private static final String TAG = "PwdFragment";
    private View view;

    private Button mBtnTutCreditCardNext;
    /**
     * A new dialog is created for each session request. The observer callbacks read this field, so
     * it must be assigned before the request is subscribed.
     */
    private ProgressDialog progress;
    /**
     * Captured in onCreateView and passed to the CheckoutController calls, so the response
     * handling does not depend on getActivity() at callback time.
     */
    private Activity activity;
    /**
     * Holds the session-request subscription so onDestroy can cancel it. Once the container is
     * disposed, RxJava disposes any disposable added later straight away.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;
    /**
     * Identifies the result of the payment-details screen that onPaymentInitialized starts for the
     * activity.
     */
    private static final int REQUEST_CODE_CHECKOUT = 99;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TutCreditCardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutCreditCardFragment.
     */
    public static TutCreditCardFragment newInstance() {
        return new TutCreditCardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The Firebase write runs before inflation on every view creation. Returning here via Back
        // records the "Cartão" step again with a new time.
        updateSignUpStep();

        view = inflater.inflate(R.layout.fragment_tut_creditcard, container, false);

        activity = getActivity();

        mBtnTutCreditCardNext = (Button) view.findViewById(R.id.btn_tut_creditcard_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_light.otf");

        mBtnTutCreditCardNext.setTypeface(mTypeFaceProximaLight);

        mBtnTutCreditCardNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The SDK does not fetch the session itself. It asks for one through
                // onRequestPaymentSession, where the app's request is built, and it reports
                // earlier setup failures through onError.
                CheckoutController.startPayment(getActivity(), new CheckoutSetupParametersHandler() {
                    @Override
                    public void onRequestPaymentSession(@NonNull CheckoutSetupParameters checkoutSetupParameters) {
                        retrievePaymentSession(checkoutSetupParameters);
                    }

                    @Override
                    public void onError(@NonNull CheckoutException e) {
                        handleCheckoutException(e);
                    }
                });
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels an in-flight session request, so its observer no longer dismisses the
        // dialog or shows toasts after the fragment is gone.
        mCompositeDisposable.dispose();
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Writes three children under root/SignUpHistoric/<uid>: currentStep gets the step name
     * "Cartão", a node named "Cartão" gets a CurrentSignStep holding the time, and lastUpdate gets
     * the same time string. The same pattern appears in the selfie and signature fragments with
     * their own step names.
     */
    private void updateSignUpStep()
    {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final SharedPreferences settings = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        //Get user ID
        String strUID = settings.getString("uid", "");

        CurrentSignStep currentSignStep = new CurrentSignStep();

        // The time is formatted once, so the step node and lastUpdate carry identical text.
        long timestamp = System.currentTimeMillis();
        String formattedDate = Utils.getDateHour(timestamp);
        currentSignStep.setTime(formattedDate);

        DatabaseReference currentSignStepRef = database.getReference("root/SignUpHistoric/" + strUID);

        // These are three separate setValue writes, not one atomic update, and each can complete
        // or fail on its own.
        currentSignStepRef.child("currentStep").setValue("Cartão");
        currentSignStepRef.child("Cartão").setValue(currentSignStep);
        currentSignStepRef.child("lastUpdate").setValue(formattedDate);
    }


    private void retrievePaymentSession(@NonNull final CheckoutSetupParameters checkoutSetupParameters) {
        // The dialog cannot be closed by Back or an outside touch. It stays up until one of the
        // observer callbacks dismisses it.
        progress = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Carregando Meio de Pagamento...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        progress.show();

        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        String strUid = prefs.getString("uid", "");
        String strMail = prefs.getString("email", "");

        PaymentSetupRequest.Configuration configuration = new PaymentSetupRequest.Configuration();
        configuration.setCardHolderName(PaymentSetupRequest.CardHolderNameRequirement.REQUIRED);

        configuration.setInstallments(new PaymentSetupRequest.Installments(1));

        PaymentSetupRequest.Amount additinalAmount = new PaymentSetupRequest.Amount(0L, "BRL");

        // A fresh reference is made on every session request, for example a 36-character uppercase
        // UUID string. It overwrites any earlier value under "strUuid".
        String shopperReferenceStr = UUID.randomUUID().toString().toUpperCase();

        SharedPrefStore sharedPrefStore = new SharedPrefStore();
        SharedPreferences.Editor editor = prefs.edit();
        sharedPrefStore.StorePair(prefs, editor, "strUuid", shopperReferenceStr);

        // Apply the changes:
        editor.commit();


        // Both the amount and the additional amount are 0 in BRL. The shopper statement carries
        // the uid, and one-click is disabled.
        PaymentSetupRequest paymentSetupRequest = new PaymentSetupRequest.Builder("YOUR_MERCHANT_ACCOUNT",
                checkoutSetupParameters.getSdkToken(), checkoutSetupParameters.getReturnUrl(), new PaymentSetupRequest.Amount(0L, "BRL"))
                .setShopperLocale("pt_BR")
                .setCountryCode("BR")
                .setAdditinalAmount(additinalAmount)
                .setReference("Cadastro de cartão")
                .setShopperReference(shopperReferenceStr)
                .setShopperEmail(strMail)
                .setEnableOneClick(false)
                .setShopperStatement(strUid)
                .setConfiguration(configuration)
                .build();

        // The network work runs on the io scheduler and results come back on the main thread, so
        // the observer can touch the dialog and show toasts.
        CheckoutService.INSTANCE.paymentSession(paymentSetupRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createPaymentSessionObserver());
    }

    @NonNull
    private Observer<ResponseBody> createPaymentSessionObserver() {
        return new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(@NonNull Disposable disposable) {
                // Tying the subscription to mCompositeDisposable lets onDestroy cancel it.
                mCompositeDisposable.add(disposable);
            }

            @Override
            public void onNext(@NonNull ResponseBody responseBody) {
                // The dialog is dismissed before the body is read, so it closes even if reading or
                // parsing fails below.
                progress.dismiss();
                try {
                    // string() reads the whole body. If it or handlePaymentSessionResponse throws
                    // one of the caught exceptions, the user gets a toast and the checkout flow
                    // stops here.
                    String paymentSession = responseBody.string();
                    StartPaymentParametersHandler startPaymentHandler = createStartPaymentParametersHandler();
                    CheckoutController.handlePaymentSessionResponse(activity, paymentSession, startPaymentHandler);
                } catch (IOException | IllegalArgumentException e) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(getActivity(), e.getLocalizedMessage(), "Adyen - Cadastro de Cartão");
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Network and HTTP failures arrive here instead of onNext. The dialog is closed,
                // the message is shown, and it is logged under the same tag as the other failures.
                progress.dismiss();
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Utils.logFirebaseCrashlytics(getActivity(), e.getLocalizedMessage(), "Adyen - Cadastro de Cartão");
            }

            @Override
            public void onComplete() {
                // For a single-response call onComplete follows onNext, so dismiss runs a second
                // time on a dialog that is already closed.
                progress.dismiss();
            }
        };
    }

    /**
     * Shared by the setup-stage and session-stage onError callbacks, so both report failures the
     * same way with an "Erro: " prefix.
     */
    private void handleCheckoutException(@NonNull CheckoutException ex) {
        Toast.makeText(getActivity(), "Erro: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        Utils.logFirebaseCrashlytics(getActivity(), ex.getLocalizedMessage(), "Adyen - Cadastro de Cartão");
    }

    @NonNull
    private StartPaymentParametersHandler createStartPaymentParametersHandler() {
        return new StartPaymentParametersHandler() {
            @Override
            public void onPaymentInitialized(@NonNull StartPaymentParameters startPaymentParameters) {
                // Only the first payment method in the session is used. An empty list or a null
                // group throws here, outside the try block below, so neither is caught in this
                // method.
                PaymentMethod group = Objects.requireNonNull(startPaymentParameters.getPaymentSession().getPaymentMethods().get(0).getGroup());

                PaymentMethodHandler paymentMethodHandler = CheckoutController.getPaymentMethodHandler(getActivity(),
                        startPaymentParameters.getPaymentReference(), group);

                try {
                    // Failures while opening the details screen are only logged; the user sees no
                    // toast.
                    paymentMethodHandler.handlePaymentMethodDetails(activity, REQUEST_CODE_CHECKOUT);
                } catch (Exception ex) {
                    Utils.logFirebaseCrashlytics(getActivity(), ex.getLocalizedMessage(), "onPaymentInitialized - Adyen - Cadastro de Cartão");
                }
            }

            @Override
            public void onError(@NonNull CheckoutException e) {
                handleCheckoutException(e);
            }
        };
    }
}
