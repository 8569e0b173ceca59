/*
 * Collects a card holder, number, expiry date and CVC, checks each field as it is typed, and
 * registers the card through one of two payment paths chosen by the payment-method tag in the
 * arguments. Text watchers and a focus listener keep three validity flags, which the add button
 * reads through ccFormIsValid before anything is sent. For "adyen_cc" the click builds card data,
 * fetches a public key, serializes the card and hands a CheckoutResponse to
 * checkoutAuthorizedPayment, which assembles a JSON request and runs GetAdyenToken. For
 * "braintree_creditcard" a client token is fetched and Braintree set up when the form opens; the
 * click tokenizes the card, and onPaymentMethodNonce posts the result. The outcome of the Adyen
 * path arrives as an AddCreditcardEvent on the EventBus, handled in onEvent while the fragment is
 * registered.
 */
package com.peldafen.passenger.fragments;

import adyen.com.adyenpaysdk.pojo.CheckoutResponse;
import adyen.com.adyenpaysdk.util.Currency;
import adyen.com.adyenuisdk.customcomponents.AdyenEditText;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.ViewSwitcher;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetAdyenToken;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.AddCreditcardEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both providers: the Adyen checkout callbacks
 * (checkoutAuthorizedPayment, checkoutFailedWithError) and the Braintree nonce callback
 * (onPaymentMethodNonce), so each path ends back in this fragment.
 */
public class CreditcardFormFragment extends BaseFragment implements adyen.com.adyenuisdk.listener.AdyenCheckoutListener, Braintree.PaymentMethodNonceListener {

    private static final String TAG = "CreditcardFormFragment";

    private MenuToolbar mToolbar;

    private ViewGroup mRootView;
    private AdyenEditText mCreditCardHolder;
    private AdyenEditText mCreditCardNumber;
    private AdyenEditText mCreditCardExpDate;
    private AdyenEditText mCreditCardCvc;
    private AppCompatEditText mDescription;
    private ImageSwitcher mCardType;
    private Switch mDefaultSwitch;
    private Button mAddCreditcard;
    /**
     * True when the last expiry edit replaced exactly one character, as a backspace does; the
     * expiry watcher then skips its automatic zero and slash insertion so the user can delete past
     * them.
     */
    private boolean keyDel = false;
    /**
     * Captured in onCreate and read later only for the "amount" float of the Adyen checkout.
     */
    private Bundle fragmentArgs;
    /**
     * Each form starts with its three fields invalid until the listeners judge them.
     */
    private boolean mValidCardNumber = false;
    private boolean mValidExpiryDate = false;
    private boolean mValidCvc = false;
    /**
     * Chooses the submission path; any value other than "adyen_cc" or "braintree_creditcard",
     * including null, makes a valid form click do nothing.
     */
    private String mPaymentMethodTag;
    /**
     * Passed unchanged to GetAdyenToken with the Adyen request.
     */
    private String mPaymentMethodId;
    /**
     * Set only by setCardImageByType, so it stays null until a number has been typed; the CVC rule
     * and postNonce both read it.
     */
    private String cardBrand;
    /**
     * Stays null until Braintree setup reports success; until then a Braintree click with a valid
     * form sends nothing.
     */
    private Braintree mBraintree;
    private String clientToken;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment CreditcardFormFragment.
     */
    public static CreditcardFormFragment getInstance() {
        // No arguments are attached here, so a fragment made only this way has a null tag and
        // neither payment path runs.
        return new CreditcardFormFragment();
    }

    public CreditcardFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentArgs = getArguments();
        // Registration starts here and is undone in onStop; onResume registers again so events
        // reach a fragment that returns to the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_form, container, false);

        mCreditCardHolder = (AdyenEditText) mRootView.findViewById(R.id.edit_text_card_holder);
        mCreditCardNumber = (AdyenEditText) mRootView.findViewById(R.id.edit_text_card_number);
        mCreditCardExpDate = (AdyenEditText) mRootView.findViewById(R.id.edit_text_expire_date);
        mCreditCardCvc = (AdyenEditText) mRootView.findViewById(R.id.edit_text_cvc);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mCardType = (ImageSwitcher) mRootView.findViewById(R.id.card_brand);
        // An ImageSwitcher needs a factory to create its two child views before setImageResource
        // can be used; each child starts with the generic card drawable, tagged with the same
        // resource id.
        mCardType.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
                imageView.setImageResource(R.drawable.creditcard);
                imageView.setTag(R.drawable.creditcard);
                return imageView;
            }
        });
        mCardType.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in));
        mCardType.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out));

        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);

        mAddCreditcard = (Button) mRootView.findViewById(R.id.add_creditcard);

        mToolbar =(MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The field listeners are installed before the arguments are read, so validation works
        // whichever payment path is chosen.
        initCvcText();
        initCreditCardEditText();
        initExpDateEditText();

        if (getArguments()!= null) {
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            mPaymentMethodTag = getArguments().getString(getString(R.string.bundle_paymentmethod_tag));
        }

        // The client token is fetched as soon as the form opens, so that Braintree is usually set
        // up by the time the user taps the add button.
        if ("braintree_creditcard".equals(mPaymentMethodTag)){
            Backend.getDefault().getPaymentManager().getPaymentMethodRepository().getBraintreeToken(mPaymentMethodTag, new ObjectCallback() {
                @Override
                public void onSuccess(Object o) {
                    // If the result is not a String, clientToken keeps its previous value (null on
                    // the first fetch) and setup is still attempted with it.
                    if (o instanceof String) {
                        clientToken = (String) o;
                    }
                    Braintree.setup(getActivity(), clientToken,
                            new Braintree.BraintreeSetupFinishedListener() {
                                @Override
                                public void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage, Exception exception) {
                                    // Only a successful setup stores the instance and subscribes
                                    // this fragment for nonces; on failure mBraintree stays null.
                                    if (setupSuccessful) {
                                        mBraintree = braintree;
                                        mBraintree.addListener(CreditcardFormFragment.this);
                                    }
                                }
                            });
                }

                // A failed token fetch is ignored, leaving mBraintree null.
                @Override
                public void onError(Throwable throwable) {
                }
            });

        }

        mAddCreditcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three flags are updated by the listeners on each edit, so this check
                // reflects the latest text of each field.
                if (ccFormIsValid()) {
                    if ("adyen_cc".equals(mPaymentMethodTag)) {
                        // The card data is built before the asynchronous key fetch and captured by
                        // the callback, so later edits to the form do not change what is sent.
                        final adyen.com.adyenpaysdk.pojo.CardPaymentData cardData = buildCardData();

                        // The live web-service token and the live backend are set on the shared
                        // Adyen instance before each fetch.
                        adyen.com.adyenpaysdk.Adyen.getInstance().setToken(getString(R.string.adyen_webservice_user_token_live));
                        adyen.com.adyenpaysdk.Adyen.getInstance().setUseTestBackend(false);

                        Log.e(TAG, "onClick: call doen dan");
                        adyen.com.adyenpaysdk.Adyen.getInstance().fetchPublicKey(new adyen.com.adyenpaysdk.Adyen.CompletionCallback() {
                            @Override
                            public void onSuccess(final String cardToken) {

                                Log.e(TAG, "onSuccess: succes");
                                // serialize runs only after the public key fetch succeeds; if it
                                // throws either exception the trace is printed and no request is
                                // made.
                                try {
                                    CheckoutResponse checkoutValues = new CheckoutResponse();
                                    checkoutValues.setPaymentData(cardData.serialize());
                                    // Bundle.getFloat yields 0.0 when "amount" is absent; the
                                    // currency is always euro.
                                    checkoutValues.setAmount(fragmentArgs.getFloat("amount"));
                                    checkoutValues.setCurrency(Currency.EUR);
                                    checkoutAuthorizedPayment(checkoutValues);

                                } catch (adyen.com.adyenpaysdk.exceptions.EncrypterException | adyen.com.adyenpaysdk.exceptions.NoPublicKeyExeption e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(final String checkoutTokenRequestError) {
                                Log.e(TAG, "onError: error");
                                // A failed key fetch only ends in a log entry; no dialog is shown.
                                checkoutFailedWithError(checkoutTokenRequestError);
                            }
                        });
                    } else
                    if ("braintree_creditcard".equals(mPaymentMethodTag)) {
                        if (mBraintree != null) {
                            // The expiry text is split on "/" with index 1, so it must hold
                            // "MM/YY"; a shorter entry throws here. Validation guarantees this,
                            // since mValidExpiryDate follows the current text.
                            CardBuilder cardBuilder = new CardBuilder()
                                    .cardholderName(mCreditCardHolder.getText().toString().trim())
                                    .expirationYear("20" + mCreditCardExpDate.getText().toString().split("/")[1])
                                    .expirationMonth(mCreditCardExpDate.getText().toString().split("/")[0])
                                    .cardNumber(mCreditCardNumber.getText().toString())
                                    .cvv(mCreditCardCvc.getText().toString());

                            // The nonce produced by tokenize is delivered asynchronously to
                            // onPaymentMethodNonce, which was registered as a listener during
                            // setup.
                            mBraintree.tokenize(cardBuilder);
                        }
                    }
                } else {
                    // Only the first failing field gets a dialog, checked in the order number,
                    // CVC, expiry; e.g. a bad number and a bad CVC show only the number message.
                    if (!mValidCardNumber) new AlertDialog.Builder(getActivity()).setMessage(R.string.creditcard_invalid_card).setPositiveButton(android.R.string.ok, null).show();
                    else
                        if (!mValidCvc) new AlertDialog.Builder(getActivity()).setMessage(R.string.creditcard_invalid_cvc).setPositiveButton(android.R.string.ok, null).show();
                        else if (!mValidExpiryDate) new AlertDialog.Builder(getActivity()).setMessage(R.string.creditcard_invalid_exp_date).setPositiveButton(android.R.string.ok, null).show();
                    Log.e("Adyen", "onClick: !CreditCardForm.isValid()");
                }

            }
        });

        mToolbar.setTitle(R.string.title_add_creditcard);

        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber, and onCreate has already
        // registered on first start, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop(){
        super.onStop();
        // After this point no AddCreditcardEvent is delivered to the fragment until onResume
        // registers it again.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Kept as a field so that checkoutAuthorizedPayment can pass the same card data to
     * GetAdyenToken after the asynchronous user fetch.
     */
    private adyen.com.adyenpaysdk.pojo.CardPaymentData cardPaymentData;
    private adyen.com.adyenpaysdk.pojo.CardPaymentData buildCardData(){
        cardPaymentData = new adyen.com.adyenpaysdk.pojo.CardPaymentData();
        cardPaymentData.setCardHolderName(mCreditCardHolder.getText().toString().trim());
        cardPaymentData.setCvc(mCreditCardCvc.getText().toString());
        // Month and year are set only when the text splits into at least two parts on "/"; e.g.
        // "07/27" gives month "07" and year "2027", while "07" leaves both unset.
        if(mCreditCardExpDate.getText().toString().split("/").length>1){
            cardPaymentData.setExpiryMonth(mCreditCardExpDate.getText().toString().split("/")[0]);
            cardPaymentData.setExpiryYear("20"+mCreditCardExpDate.getText().toString().split("/")[1]);
        }
        // The generation time is taken when the card data is built, at click time.
        cardPaymentData.setGenerationTime(new Date());
        cardPaymentData.setNumber(mCreditCardNumber.getText().toString());

        return cardPaymentData;
    }

    @Override
    public void checkoutAuthorizedPayment(final CheckoutResponse checkoutResponse) {
        // The current user is loaded first because the request needs the user's email and id; a
        // failure ends in showError and no request.
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(final User user) {

                // Build the payment request that GetAdyenToken sends

                JSONObject json = new JSONObject();

                final JSONObject jsonAmount = new JSONObject();
                final JSONObject jsonRecurring = new JSONObject();

                try {
                    // The serialized card data is placed between quotes in JSON text and parsed;
                    // if the result is not valid JSON the JSONException is caught below and
                    // nothing is sent.
                    String jsonAdditionalData = "{\"" + "card.encrypted.json" + "\" : " + "\"" +
                            checkoutResponse.getPaymentData() +
                            "\"}";


                    JSONObject additionalData = new JSONObject(jsonAdditionalData);
                    // Converts the amount to minor units as a string: 12.5 becomes 1250 and is
                    // sent as "1250".
                    jsonAmount.put("value", String.valueOf(Math.round(checkoutResponse.getAmount() * 100.0f)));
                    jsonAmount.put("currency", checkoutResponse.getCurrency());

                    jsonRecurring.put("contract", "RECURRING,ONECLICK");

                    json.put("amount", jsonAmount);
                    json.put("reference", "creditcard-setup");
                    json.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));
                    json.put("shopperEmail", user.getEmail());
                    // Holds the first non-loopback IPv4 address of the device, or an empty string
                    // if none is found.
                    json.put("shopperIP", getIPAddress(true));
                    json.put("shopperReference", user.getId());
                    json.put("recurring", jsonRecurring);
                    json.put("additionalData", additionalData);

                    // The success callback does nothing; the loader shown below is hidden in
                    // onEvent when an AddCreditcardEvent arrives, or here on error.
                    GetAdyenToken getAdyenToken = new GetAdyenToken(json, cardPaymentData, mPaymentMethodId,mDescription.getText().toString().trim(), new VoidCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loader");
                            if (t != null) {
                                // Only the "no_contract_found" message gets a dialog, posted to
                                // the main thread through BackgroundExecutor; any other error is
                                // only printed.
                                if (t.getMessage()!= null && "no_contract_found".equals(t.getMessage())) {
                                    BackgroundExecutor.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage(R.string.contract_not_found).setPositiveButton(android.R.string.ok, null).show();
                                        }
                                    });
                                }
                                t.printStackTrace();
                            }
                        }
                    });

                    // The request is started before the loader is shown, so a very fast error
                    // could hide the loader before it appears.
                    getAdyenToken.execute();
                    showLoader("loader");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable t) {
                // Reached when the user could not be loaded; no payment request is built.
                showError(t);
            }
        });
    }

    /**
     * Walks every network interface and returns the first non-loopback address of the wanted
     * family; an address counts as IPv4 when it has no ':'. For IPv6 the zone suffix after '%' is
     * removed and the rest upper-cased, so "fe80::1%wlan0" becomes "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4) {
        String result = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {

                        String sAddr = addr.getHostAddress();

                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // Strip the IPv6 zone index
                                int delim = sAddr.indexOf('%');

                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();

                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        // Empty when no matching address exists or when listing the interfaces throws, since the
        // exception is swallowed.
        return result;
    }

    @Override
    public void checkoutFailedWithError(String token) {
        // Only logs the error text; the user gets no feedback on this path.
        Log.e("checkoutFailed: ", token.toString() + token);
    }

    private void initCreditCardEditText() {
        // Each inserted chunk must consist only of digits and spaces, otherwise the whole chunk is
        // dropped; pasting "4111-1111" inserts nothing.
        mCreditCardNumber.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                if (!src.equals("") && !src.toString().matches("[0-9 ]+")) {
                    return "";
                }
                return src;
            }
        }
        });

        mCreditCardNumber.addTextChangedListener(new TextWatcher() {
            private static final char space = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-detects the brand from the digits with spaces removed, so the logo
                // follows the number as it is typed, and judges the number again.
                if (s.length() > 0)
                    setCardImageByType(s.toString());
                // Validity is recomputed from the full text, spaces included, on every edit,
                // independent of focus.
                mValidCardNumber = adyen.com.adyenpaysdk.Adyen.getInstance().luhnCheck(s.toString());
                // Remove spacing char
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    final char c = s.charAt(s.length() - 1);
                    if (space == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Insert char where needed.
                if (s.length() > 0 && (s.length() % 5) == 0) {

                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a space we insert a space
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                        s.insert(s.length() - 1, String.valueOf(space));
                    }
                }
            }
        });

        // Losing focus with a non-empty number that fails the check turns the text red and marks
        // it invalid.
        mCreditCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("OnFocusChange: ", String.valueOf(hasFocus));
                String creditCardString = mCreditCardNumber.getText().toString();
                if (!TextUtils.isEmpty(creditCardString) && !adyen.com.adyenpaysdk.Adyen.getInstance().luhnCheck(creditCardString) && !hasFocus) {
                    mCreditCardNumber.setTextColor(getResources().getColor(R.color.red));
                    mValidCardNumber = false;
                } else if (adyen.com.adyenpaysdk.Adyen.getInstance().luhnCheck(creditCardString) || hasFocus) {
                    // Focus only resets the colour; the number itself decides validity.
                    mCreditCardNumber.setTextColor(getResources().getColor(R.color.black));
                    mValidCardNumber = adyen.com.adyenpaysdk.Adyen.getInstance().luhnCheck(creditCardString);
                }
            }
        });
    }

    private void initExpDateEditText() {
        // Limits the field to the five characters of "MM/YY".
        mCreditCardExpDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        mCreditCardExpDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replacing one character, as a deletion does, suppresses the automatic formatting
                // in afterTextChanged for this edit.
                if (before == 1) {
                    keyDel = true;
                } else {
                    keyDel = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!keyDel) {
                    // A single month digit from 2 to 9 cannot start a two-digit month, so it gets
                    // a leading zero: typing "4" gives "04", and the re-entered watcher then
                    // appends the slash to give "04/".
                    if (s.length() == 1 && Integer.valueOf(s.toString()) > 1) {
                        s.insert(0, "0");
                    }
                    // A two-digit value above 12 is not a month and is cleared; "13" leaves the
                    // field empty, while "11" becomes "11/".
                    if (s.length() == 2 && Integer.valueOf(s.toString()) > 12) {
                        s.delete(0, 2);
                    } else if (s.length() == 2) {
                        s.insert(2, "/");
                    }
                }
                // Restores the slash whenever the text is longer than two characters without one;
                // after deleting back to "04" and typing "2", "042" becomes "04/2".
                if(s.toString().indexOf("/")<0) {
                    if (s.length() > 2)
                        s.insert(2, "/");
                }
                // Only a full "MM/YY" entry is judged; shorter text resets the color and is not
                // valid.
                if(s.length() == 5){
                    if(!validDate()){
                        mCreditCardExpDate.setTextColor(getResources().getColor(R.color.red));
                        mValidExpiryDate = false;
                    } else {
                        mCreditCardExpDate.setTextColor(getResources().getColor(R.color.black));
                        mValidExpiryDate = true;
                    }
                } else {
                    mCreditCardExpDate.setTextColor(getResources().getColor(R.color.black));
                    mValidExpiryDate = false;
                }
            }
        });
    }

    public void initCvcText() {
        mCreditCardCvc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // The CVC is judged only when its own text changes, so cardBrand is read at that moment;
        // changing the number to another brand afterwards does not re-judge an already typed code,
        // and with no brand yet four digits are invalid.
        mCreditCardCvc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Three characters count as valid, or four for American Express, whose code has
                // four digits; the length filter stops entry beyond 4.
                if (s.length() == 3 || s.length() == 4 && "ady_card_amex".equals(cardBrand)) {
                    mValidCvc = true;
                } else {
                    mValidCvc = false;
                }
            }
        });
    }

    /**
     * Calendar.MONTH counts from 0 while the card month counts from 1. In April MONTH is 3: a card
     * "04" of this year gives 4 > 3 and is valid, "03" equals 3, matches no branch and stays
     * false, and "02" is below and false.
     */
    private boolean validDate() {
        boolean valid = false;
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH);
        int currentYear = cal.get(Calendar.YEAR);
        // Assumes the "MM/YY" shape; the watcher calls this only when the text is five characters
        // long.
        int cardExpMonth = Integer.valueOf(mCreditCardExpDate.getText().toString().split("/")[0]);
        int cardExpYear = Integer.valueOf("20" + mCreditCardExpDate.getText().toString().split("/")[1]);

        if (cardExpYear < currentYear) {
            valid = false;

        } else if (cardExpYear == currentYear && cardExpMonth < currentMonth) {
            valid = false;

        } else if (cardExpYear == currentYear && cardExpMonth > currentMonth) {
            valid = true;

        } else if (cardExpYear > currentYear) {
            valid = true;
        }
        return valid;
    }

    /**
     * Detection runs on the digits with spaces removed, and each recognised brand sets the image,
     * the view tag and cardBrand together.
     */
    private void setCardImageByType(String cardNumber) {
        adyen.com.adyenpaysdk.util.CardType cardType = adyen.com.adyenpaysdk.util.CardType.detect(cardNumber.replaceAll(" ", ""));
        switch (cardType) {
            case VISA:
                mCardType.setImageResource(R.mipmap.ady_card_visa);
                mCardType.setTag(R.mipmap.ady_card_visa);
                cardBrand = "ady_card_visa";
                break;
            case MASTERCARD:
                mCardType.setImageResource(R.mipmap.ady_card_mastercard);
                mCardType.setTag(R.mipmap.ady_card_mastercard);
                cardBrand = "ady_card_mastercard";
                break;
            case AMEX:
                mCardType.setImageResource(R.mipmap.ady_card_amex);
                mCardType.setTag(R.mipmap.ady_card_amex);
                cardBrand = "ady_card_amex";
                break;
            case DINNERS:
                mCardType.setImageResource(R.mipmap.ady_card_diners);
                mCardType.setTag(R.mipmap.ady_card_diners);
                cardBrand = "ady_card_diners";
                break;
            case JCB:
                mCardType.setImageResource(R.mipmap.ady_card_jcb);
                mCardType.setTag(R.mipmap.ady_card_jcb);
                cardBrand = "ady_card_jcb";
                break;
            case ELO:
                mCardType.setImageResource(R.mipmap.ady_card_elo);
                mCardType.setTag(R.mipmap.ady_card_elo);
                cardBrand = "ady_card_elo";
                break;
            case DISCOVER:
                mCardType.setImageResource(R.mipmap.ady_card_discover);
                mCardType.setTag(R.mipmap.ady_card_discover);
                cardBrand = "ady_card_discover";
                break;
            case UNION_PAY:
                mCardType.setImageResource(R.mipmap.ady_card_unionpay);
                mCardType.setTag(R.mipmap.ady_card_unionpay);
                cardBrand = "ady_card_unionpay";
                break;
            case HIPERCARD:
                mCardType.setImageResource(R.mipmap.ady_card_hipercard);
                mCardType.setTag(R.mipmap.ady_card_hipercard);
                cardBrand = "ady_card_hipercard";
                break;
            // Any other type shows the unknown image and sets cardBrand, but leaves the view tag
            // as it was.
            default:
                mCardType.setImageResource(R.mipmap.ady_card_unknown);
                cardBrand = "ady_card_unknown";
        }
    }

    /**
     * True only when the number, expiry and CVC flags are all set.
     */
    public boolean ccFormIsValid() {

        return mValidCardNumber && mValidExpiryDate && mValidCvc;

    }

    /**
     * Delivered on the main thread, so the loader, dialogs and fragment transactions can be
     * touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEvent(AddCreditcardEvent event){

        hideLoader("loader");

        // The new card becomes the default payment method only on success, with the switch on and
        // a non-null id; a failure shows the event message instead.
        if (event.isSuccess() && mDefaultSwitch.isChecked() && event.getPaymentDataId() != null) {
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, event.getPaymentDataId());
        } else if (!event.isSuccess()){
            showMessage(event.getMessage());
        }

        // The index passed is the entry count minus two, removed inclusively: with four entries,
        // index 2 is passed, entries 2 and 3 are popped and entry 1 is left on top.
        if (event.isSuccess()) {
            // Pop back to two entries below the top, including that entry
            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Called after tokenize succeeds; the nonce is posted with the brand, the last four digits of
     * the trimmed number, the expiry split into month and "20"-prefixed year, and the holder name.
     */
    @Override
    public void onPaymentMethodNonce(String paymentMethodNonce) {
        Log.e(TAG, "onPaymentMethodNonce");

        HashMap<String, Object> additionalData = new HashMap<>();
        additionalData.put("number", mCreditCardNumber.getText().toString().trim().substring(mCreditCardNumber.getText().toString().trim().length() -4));
        additionalData.put("expiryYear", "20" + mCreditCardExpDate.getText().toString().split("/")[1]);
        additionalData.put("expiryMonth", mCreditCardExpDate.getText().toString().split("/")[0]);
        additionalData.put("holderName", mCreditCardHolder.getText().toString().trim());

        Backend.getDefault().getPaymentManager().getPaymentMethodRepository().postNonce(mPaymentMethodTag, cardBrand, additionalData, paymentMethodNonce,  new ObjectCallback<PaymentData>() {
            @Override
            public void onSuccess(PaymentData paymentData) {
                // The returned payment data is added to the application store only when the
                // backend returns a non-null object.
                if (paymentData != null) Application.addPaymentData(paymentData);
            }

            @Override
            public void onError(Throwable throwable) {
                showError(throwable);
            }
        });
    }
}
