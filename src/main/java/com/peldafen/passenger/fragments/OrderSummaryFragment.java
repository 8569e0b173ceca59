/*
 * Shows a ride's order summary and lets the passenger set the passenger count, flight number,
 * note, coupon and payment method, then pays for and places the order. onCreate fetches the ride
 * named in the arguments and saves it with the argument price and vehicle type. onActivityCreated
 * fills the views, loads the payment methods to show the selected one and the price with its fee,
 * and wires the confirm button. Confirming saves the ride; onPerformPayment then creates or
 * updates the order's payment and hands it to processPayment when the price is "0" or to
 * authorisePayment otherwise, and an accepted payment leads to processOrder, which processes the
 * current order and navigates to the active ride. Prices are kept in cents in mNettoPrice and
 * mTransactionCost, and coupon and payment-choice events received over EventBus change them and
 * the selected method.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;

/**
 * The fields below are written from lifecycle methods, view listeners and asynchronous backend
 * callbacks, so several methods depend on which of those has already run (for example mRide,
 * mPaymentMethods and mSelectedMethodId).
 */
public class OrderSummaryFragment extends BaseFragment {

    private static final String TAG = "OrderSummaryFragment";

    /**
     * Requested date of the ride as displayed, formatted in 24-hour or 12-hour style to match the
     * device setting.
     */
    private String mDate;
    private ViewGroup mRootView;
    private ViewGroup mDestinationContainer;
    private ViewGroup mTimeContainer;
    private ViewGroup mPickupContainer;
    private ViewGroup mPeopleContainer;
    private ViewGroup mPaymentMethodeContainer;
    private boolean mIsInstantOrder;
    private ViewGroup mFlightNumberContainer;

    private MenuToolbar mMenuToolbar;
    private TextView mDestination;
    private TextView mTime;
    private TextView mPickupLoc;
    private TextView mPrice;
    private TextView mPriceHeader;
    private Spinner mPeopleCount;
    private AppCompatEditText mFlightNumber;
    private AppCompatEditText mDriverNote;
    private Button mConfirm;

    private ImageView mPaymentDataIcon;
    private TextView mPaymentDataLabel;
    private TextView mPaymentDataNumber;
    /**
     * Set by the POI lookup in initViews when the pickup or destination POI has the type
     * "airport"; onActivityCreated also checks both flags so a lookup finished before the views
     * were wired still shows the flight number field.
     */
    private boolean mIsDepPoiAirport;
    private boolean mIsDestPoiAirport;
    private ViewGroup mAddCoupon;
    private TextView mCouponText;
    /**
     * Set once a coupon event was applied; the confirm button then keeps the discounted amount
     * instead of falling back to the calculated amount.
     */
    private boolean mCouponActive;
    /**
     * Chooses between a fixed price (shown with two decimals, coupon entry visible, payment amount
     * equal to the ride amount) and an estimated range (coupon entry hidden, payment amount "0").
     */
    private boolean mIsFixedAmount;
    private Ride mRide;
    /**
     * Id of the payment method the payment will use. It comes from the stored payment data, the
     * default-method preference or a PaymentDataSelectedEvent; setPriceText matches it against
     * mPaymentMethods to find the fee, and onPerformPayment refuses to continue when it is missing
     * and the ride has a calculated amount.
     */
    private String mSelectedMethodId;
    /**
     * Stays null until the method list has loaded; a failed load leaves an empty list so the price
     * can still be shown without a fee. setPriceText does nothing while it is null.
     */
    private List<PaymentMethod> mPaymentMethods;
    /**
     * Payment record for the ride's order, kept between confirm attempts so a second attempt can
     * update it instead of creating another.
     */
    private Payment mPayment;
    /**
     * True once a PaymentDataSelectedEvent was applied, which stops setSelectedPaymentData from
     * replacing the user's choice with the stored default; onPause clears it.
     */
    private boolean mEventHandled;
    /**
     * Guards against overlapping authorise or process calls; set before the request and cleared in
     * both callbacks.
     */
    private boolean mProcessingPayment;
    /**
     * Set while the order is being processed so a payment reply arriving meanwhile does not start
     * processOrder a second time.
     */
    private boolean mProcessingOrder;
    private PaymentData mSelectedPaymentData;
    /**
     * Net ride price in cents, read from the arguments and replaced by the discounted price of a
     * coupon event.
     */
    private long mNettoPrice;
    /**
     * Transaction fee in cents of the selected method, computed by setPriceText and added to
     * mNettoPrice when the ride amount is set.
     */
    private long mTransactionCost;
    /**
     * Vehicle type from the arguments; stored on the ride as an empty string when absent.
     */
    private String mVehicleType;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so state
     * arrives through the arguments bundle.
     */
    public OrderSummaryFragment(){}

    /**
     * Returns a fragment without arguments; the caller must set the arguments before it is
     * attached, because onCreate reads them without a null check.
     */
    public static OrderSummaryFragment getInstance()
    {
        return new OrderSummaryFragment();
    }

    /**
     * Reads the order options from the arguments, starts loading the ride and registers for
     * events, all before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // Missing boolean arguments read as false, so a bundle without these keys gives an
        // estimated, non-instant order.
        mIsFixedAmount = getArguments().getBoolean(getString(R.string.bundle_fixed_price));
        mIsInstantOrder = getArguments().getBoolean(getString(R.string.isinstant_order));
        mVehicleType = getArguments().getString(getString(R.string.bundle_vehicle_type));
        // Looks up the stored payment data for the default-method preference; with no preference
        // set the lookup key is an empty string.
        mSelectedPaymentData = Application.getPaymentData(Application.getPrefString(R.string.shared_pref_default_paymentmethod,""));

        // The ride is fetched only when a ride id was passed; otherwise mRide stays null and
        // initViews is never called.
        if(args.getString(getString(R.string.bundle_rideid)) != null)
        {
            // Missing price reads as 0 cents, which later shows the on-meter text in estimated
            // mode.
            mNettoPrice = getArguments().getLong(getString(R.string.bundle_price), 0);
            showLoader("loading");
            Backend.getDefault().getOrderManager().getRideRepository().findById(args.getString(getString(R.string.bundle_rideid)), new ObjectCallback<Ride>() {
                        @Override public void onSuccess(final Ride object) {
                            mRide = object;
                            // The calculated amount is the argument price written as a string of
                            // cents, for example 2350 becomes "2350"; onPerformPayment checks it
                            // before allowing a ride without a payment method.
                            mRide.setCalculatedAmount(String.valueOf(getArguments().getLong(getString(R.string.bundle_price), 0)));
                            if(mVehicleType != null)
                                mRide.setVehicleType(mVehicleType);
                            else
                                mRide.setVehicleType("");
                            // When the reply comes after the activity is attached the views are
                            // filled here; when it comes before onActivityCreated, that method
                            // calls initViews itself because mRide is then set.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                initViews();
                            }
                            // Persists the calculated amount and vehicle type on the server;
                            // success is only logged and a failure is shown to the user.
                            mRide.save(new VoidCallback() {
                                @Override public void onSuccess() {
                                Log.e(TAG, "onSuccess: ride saved");
                                }

                                @Override public void onError(final Throwable error) {
                                    showError(error);
                                }
                            });
                        }

                        @Override public void onError(final Throwable error){
                            showError(error);
                        }
                    });
        }

        // Registration is guarded because onResume registers too, and EventBus refuses a
        // subscriber that is already registered.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Fills the destination, pickup and time from mRide and, when either end is a POI, replaces
     * the address with the POI name. It needs mRide set and the views from onCreateView in place,
     * and it closes the loader opened in onCreate.
     */
    private void initViews() {
            String houseNumber = "";
            // An address needs both street and city; a null or "0" house number is left out, so
            // street "Main", house "0", city "Town" shows "Main , Town".
            if(mRide.getDestination() != null && mRide.getDestination().getStreetName() != null && mRide.getDestination().getCity() != null)
            {
                if(mRide.getDestination().getHouseNumber() != null && !"0".equals(mRide.getDestination().getHouseNumber()))
                    houseNumber = mRide.getDestination().getHouseNumber();
                mDestination.setText(String.format("%s %s, %s", mRide.getDestination().getStreetName(), houseNumber, mRide.getDestination().getCity()));
            }
            else if(mRide.getDestination() != null && mRide.getDestination().getInternationalAlias() != null)
            {
                mDestination.setText(mRide.getDestination().getInternationalAlias());
            }
            else
            {
                // With neither an address nor an alias the whole destination row is hidden; the
                // pickup below has no such branch and keeps whatever the layout shows.
                mDestinationContainer.setVisibility(View.GONE);
            }

            houseNumber = "";
            if(mRide.getDeparture() != null && mRide.getDeparture().getStreetName() != null && mRide.getDeparture().getCity() != null)
            {
                if(mRide.getDeparture().getHouseNumber() != null && !"0".equals(mRide.getDeparture().getHouseNumber()))
                    houseNumber = mRide.getDeparture().getHouseNumber();
                mPickupLoc.setText(String.format("%s %s, %s", mRide.getDeparture().getStreetName(), houseNumber, mRide.getDeparture().getCity()));
            }
            else if(mRide.getDeparture() != null && mRide.getDeparture().getInternationalAlias() != null)
            {
                mPickupLoc.setText(mRide.getDeparture().getInternationalAlias());
            }

            // The requested date string is parsed with the shared read formatter and reformatted
            // for display; the text is set only when formatting gave a non-empty string.
            DateTime jodaTime = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
            if (jodaTime != null){
                if (DateFormat.is24HourFormat(getActivity()))
                    mDate = jodaTime.toString(sDateFormatSecondary);
                else
                    mDate = jodaTime.toString(sDateFormat12Hour);
                if (mDate != null && !mDate.isEmpty()){
                    mTime.setText(mDate);
                }
            }

            // The POI list is fetched only when the departure or the destination carries a
            // non-empty POI code.
            if((mRide.getDeparture() != null && mRide.getDeparture().getPoiCode() != null && !mRide.getDeparture().getPoiCode().isEmpty()) || (mRide.getDestination() != null && mRide.getDestination().getPoiCode() != null && !mRide.getDestination().getPoiCode().isEmpty())) {
                //noinspection all
                Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
                    @Override
                    public void onSuccess(List<POI> poiList) {
                        // Because of the else-if, a POI whose code matches both ends only renames
                        // the pickup.
                        for (POI poi : poiList) {
                            // A ride with only a destination POI may have no departure.
                            if(mRide.getDeparture() != null && poi.getCode().equals(mRide.getDeparture().getPoiCode()))
                            {
                                mPickupLoc.setText(poi.getName());
                                // The type comparison ignores case, so "Airport" and "AIRPORT"
                                // both reveal the flight number field.
                                if("airport".equalsIgnoreCase(poi.getType())) {
                                    mIsDepPoiAirport = true;
                                    if(mFlightNumberContainer.getVisibility() == View.GONE) mFlightNumberContainer.setVisibility(View.VISIBLE);
                                }
                            }
                            else if(mRide.getDestination() != null && poi.getCode().equals(mRide.getDestination().getPoiCode()))
                            {
                                mDestination.setText(poi.getName());
                                if("airport".equalsIgnoreCase(poi.getType())){
                                    mIsDestPoiAirport = true;
                                    if(mFlightNumberContainer.getVisibility() == View.GONE) mFlightNumberContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    // A failed POI fetch is ignored; the formatted addresses stay on screen.
                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
            }
        // Runs right after the POI request is sent, not after its reply, so the loader closes
        // while POI names may still be loading.
        hideLoader("loading");
    }

    /**
     * Only inflates the layout and keeps references to its views; content is set later by
     * initViews, setSelectedPaymentData and setPriceText.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order_summary, container, false);
        mDestinationContainer = (ViewGroup) mRootView.findViewById(R.id.summary_destination_container);
        mTimeContainer = (ViewGroup) mRootView.findViewById(R.id.summary_time_container);
        mPickupContainer =(ViewGroup)mRootView.findViewById(R.id.summary_pickup_container);
        mPeopleContainer = (ViewGroup) mRootView.findViewById(R.id.summary_people_container);
        mPaymentMethodeContainer = (ViewGroup) mRootView.findViewById(R.id.summary_payment_methode_container);
        mFlightNumberContainer = (ViewGroup) mRootView.findViewById(R.id.flight_number_container);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mPriceHeader = (TextView) mRootView.findViewById(R.id.price_header);
        mAddCoupon = (ViewGroup) mRootView.findViewById(R.id.coupon_container);

        mDestination = (TextView) mRootView.findViewById(R.id.summary_destination);
        mPickupLoc = (TextView) mRootView.findViewById(R.id.summary_pickup);
        mTime = (TextView) mRootView.findViewById(R.id.summary_time);
        mPrice = (TextView) mRootView.findViewById(R.id.summary_price);
        mPeopleCount = (Spinner) mRootView.findViewById(R.id.summary_people_count);
        mFlightNumber =(AppCompatEditText) mRootView.findViewById(R.id.summary_flight_number);
        mDriverNote =(AppCompatEditText)mRootView.findViewById(R.id.summary_driver_note);
        mConfirm = (Button)mRootView.findViewById(R.id.confirm_button);
        mCouponText =(TextView) mRootView.findViewById(R.id.coupon_text);
        mPaymentDataIcon =(ImageView)mRootView.findViewById(R.id.payment_methode_icon);
        mPaymentDataLabel =(TextView)mRootView.findViewById(R.id.card_description);
        mPaymentDataNumber =(TextView)mRootView.findViewById(R.id.creditcard_card_number);

        return mRootView;
    }

    /**
     * Wires the view once both the activity and the view exist: ride details, payment method and
     * price, confirm button, passenger choices, price header and toolbar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is wired when the activity is going away or the view was not created.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getView() == null) {
            return;
        }
        final Bundle args = getArguments();

        // Covers the case where the ride reply arrived before the views were ready.
        if(mRide != null)
        {
            initViews();
        }

        // The method list is fetched once per fragment instance; when the view is rebuilt, for
        // example after returning from payment settings, the cached list is reused and the display
        // is updated at once.
        if(mPaymentMethods == null){
            Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                @Override
                public void onSuccess(List<PaymentMethod> paymentMethods) {
                    mPaymentMethods = paymentMethods;
                    // setSelectedPaymentData must run first, since it sets mSelectedMethodId,
                    // which setPriceText uses to pick the fee.
                    setSelectedPaymentData();
                    setPriceText();
                }

                // Without the methods the price shows with no fee, and the error is shown.
                @Override
                public void onError(Throwable t) {
                    mPaymentMethods = new ArrayList<>();
                    setPriceText();
                    showError(t);
                }
            }, mIsFixedAmount);
        }
        else
        {
            setSelectedPaymentData();
            setPriceText();
        }

        // Copies the user's input onto the ride, saves it and only then starts the payment, so the
        // server has the passenger count and amount before the payment refers to the order.
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showLoader("loading");
                // Spinner position 0 is the "1 person" entry, so the count is the position plus
                // one.
                mRide.setPassengerCount(mPeopleCount.getSelectedItemPosition() + 1);
                // The net price plus the fee setPriceText found becomes the ride amount before
                // saving.
                mRide.setAmount(String.valueOf(mNettoPrice + mTransactionCost));
                // Blank fields are skipped, so clearing a field does not erase a flight number or
                // note already on the ride.
                if(!mFlightNumber.getText().toString().trim().isEmpty())
                    mRide.setFlightNumber(mFlightNumber.getText().toString().trim());
                if(!mDriverNote.getText().toString().trim().isEmpty())
                    mRide.setNote(mDriverNote.getText().toString().trim());

                // Without a coupon a null amount falls back to the calculated amount; with a
                // coupon the discounted amount stands.
                if(Utils.isNull(mRide.getAmount()) && !mCouponActive) mRide.setAmount(mRide.getCalculatedAmount());

                // Rides without a payment trigger get "pickupTime".
                if(Utils.isNull(mRide.getPaymentTrigger()))
                    mRide.setPaymentTrigger("pickupTime");

                // A failed save stops the flow here and shows the error; the payment starts only
                // after a successful save.
                mRide.save(new VoidCallback() {
                    @Override public void onSuccess() {
                        hideLoader("loading");
                        onPerformPayment();
                    }

                    @Override public void onError(final Throwable error) {
                        hideLoader("loading");
                        showError(error);

                    }
                });
            }
        });

        // Builds one entry per allowed passenger count, from 1 to the vehicle maximum: 1 gives "1
        // person", 3 gives "3 persons". A missing maximum reads as 0 and leaves the list empty.
        List<String> list = new ArrayList<String>();
        for(int i=1;i<=args.getInt(getString(R.string.vehicle_max));i++) {
            if (i == 1) list.add(i + " " + getString(R.string.person));
            else list.add(i + " " + getString(R.string.persons));
        }
        ArrayAdapter<String> peopleAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item,list);
        mPeopleCount.setAdapter(peopleAdapter);
        // Preselects the vehicle minimum, defaulting to 1, which is position 0.
        mPeopleCount.setSelection(getArguments().getInt(getString(R.string.vehicle_min), 1)-1);

        if(mIsDepPoiAirport || mIsDestPoiAirport)
            mFlightNumberContainer.setVisibility(View.VISIBLE);

        // A fixed price gets the fixed header and keeps the coupon entry; an estimate gets the
        // estimated header and the coupon entry is hidden.
        if(mIsFixedAmount) mPriceHeader.setText(R.string.on_meter_fixed);
        else {
            mPriceHeader.setText(R.string.on_meter_estimated);
            mAddCoupon.setVisibility(View.GONE);
        }

        // Opens the payment settings in ordering mode with the fixed-price flag; the choice made
        // there comes back as a sticky PaymentDataSelectedEvent once this fragment resumes.
        mPaymentMethodeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PaymentSettingsFragment paymentsettings = PaymentSettingsFragment.getInstance();
                final Bundle args = new Bundle();
                args.putBoolean(getString(R.string.bundle_isordering), true);
                args.putBoolean(getString(R.string.bundle_fixed_price), mIsFixedAmount);
                paymentsettings.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                        .addToBackStack(null).replace(R.id.container, paymentsettings).commit();
            }
        });

        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setTitle(R.string.title_order_summary);
    }

    /**
     * Attaches the selected payment to the ride's order and passes it on. It updates mPayment with
     * a PUT when one is held and the current order has no payments; otherwise it fetches the
     * order's payment and updates it, or when that fetch fails creates a new one with a POST.
     * Every success path ends in processPayment for price "0" or authorisePayment otherwise, and
     * every failure path closes the loader.
     */
    private void onPerformPayment() {

        // Stops when the method id is missing for a ride with a calculated amount.
        if((Utils.isNull(mSelectedMethodId) || mSelectedMethodId.equals("")) && !Utils.isNull(mRide.getCalculatedAmount())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error_title)
                    .setMessage(getActivity().getString(R.string.error_no_payment_method))
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // Each success path leaves the loader open for the payment and order steps, which close it
        // when they finish.
        showLoader("loading");
        // A fixed order pays the ride amount; an estimate sends "0", which routes to
        // processPayment instead of authorisePayment.
        final String price;
        if(mIsFixedAmount) price = String.valueOf(mRide.getAmount());
        else price = "0";
        // Reads the order manager's current order, so it depends on processOrder not having
        // cleared it; a failed processOrder restores it for this reason.
        if(mPayment != null && Utils.isNull(Backend.getDefault().getOrderManager().getCurrentOrder().getPayments()))
        {
            // Copies the current selection onto the held payment; the payment data id is left as
            // it was when only an in-cab method without payment data is chosen.
            mPayment.setPaymentMethodId(mSelectedMethodId);
            if (mSelectedPaymentData != null) {
                mPayment.setPaymentDataId(mSelectedPaymentData.getId());
            }
            mPayment.setOrderId(mRide.getOrderId());
            mPayment.setAmount(price);

            Backend.getDefault().getOrderManager().getOrderRepository()
                    .putPayment(mRide.getOrderId(), mPayment, new ObjectCallback<Payment>() {
                        @Override
                        public void onSuccess(final Payment payment) {
                            mPayment = payment;
                            if("0".equals(price)) processPayment();
                            else authorisePayment();
                        }

                        @Override
                        public void onError(Throwable error) {
                            hideLoader("loading");
                            if(error instanceof APIError)
                            {
                                // The demo-payment code gets its own dialog; any other failure
                                // shows the generic error.
                                if("DEMO_PAYMENT".equals(((APIError)error).getCode())) {
                                    new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.demo_payment_selected)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                                }
                                else
                                    showError(error);
                            }
                            else
                                showError(error);
                        }
                    });
        }
        else {
            // Without a usable held payment, the order's existing payment is fetched, given the
            // current selection and amount, and updated.
            Backend.getDefault().getOrderManager().getOrderRepository().getPayment(mRide.getOrderId(), new ObjectCallback<Payment>() {
                        @Override
                        public void onSuccess(final Payment payment) {
                            mPayment = payment;
                            mPayment.setPaymentMethodId(mSelectedMethodId);
                            if (mSelectedPaymentData != null) {
                                mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                            }
                            mPayment.setOrderId(mRide.getOrderId());
                            mPayment.setAmount(price);

                            Backend.getDefault().getOrderManager().getOrderRepository()
                                    .putPayment(mRide.getOrderId(), mPayment, new ObjectCallback<Payment>() {
                                        @Override
                                        public void onSuccess(final Payment payment) {
                                            if("0".equals(price)) processPayment();
                                            else authorisePayment();
                                        }

                                        @Override
                                        public void onError(Throwable error) {
                                            hideLoader("loading");
                                            showError(error);
                                        }
                                    });
                        }

                        // When no payment can be fetched, a new one is built and POSTed, but only
                        // if the current order has no payments. Otherwise the error is shown.
                        @Override
                        public void onError(Throwable error) {
                            // A new payment object is built from the current selection, with no
                            // payment data id when none is chosen.
                            if (mSelectedPaymentData != null) {
                                mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, mSelectedPaymentData.getId(), mRide.getOrderId(), price);
                            } else {
                                mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, null, mRide.getOrderId(), price);
                            }
                            // The new payment is posted only when the current order lists no
                            // payments; otherwise the error of the failed fetch is shown.
                            if(Utils.isNull(Backend.getDefault().getOrderManager().getCurrentOrder().getPayments()))
                            {
                                Backend.getDefault().getOrderManager().getOrderRepository().postPayment(mRide.getOrderId(), mPayment, new ObjectCallback<Payment>() {
                                @Override
                                public void onSuccess(Payment object) {
                                    mPayment = object;
                                    if("0".equals(price)) processPayment();
                                    else authorisePayment();
                                }

                                @Override
                                public void onError(Throwable error) {
                                    hideLoader("loading");
                                    if(error instanceof APIError)
                                    {
                                        if("DEMO_PAYMENT".equals(((APIError)error).getCode())) {
                                            // Dropping the payment makes the next confirm fetch
                                            // the order's payment instead of reusing this object.
                                            mPayment = null;
                                            new AlertDialog.Builder(getActivity())
                                            .setMessage(R.string.demo_payment_selected)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                        }
                                        else if(500 == ((APIError) error).getStatus() && error.getMessage().startsWith("HasOne relation")){
                                            // a payment already exists for this order: update it instead
                                            showLoader("loading");
                                            // Follows the same fetch, update and continue steps as
                                            // the other branches, and reopens the loader that the
                                            // failed POST closed.
                                            Backend.getDefault().getOrderManager().getOrderRepository().getPayment(mRide.getOrderId(), new ObjectCallback<Payment>() {
                                                @Override
                                                public void onSuccess(final Payment payment) {
                                                    mPayment = payment;
                                                    mPayment.setPaymentMethodId(mSelectedMethodId);
                                                    if (mSelectedPaymentData != null) {
                                                        mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                                                    }
                                                    mPayment.setOrderId(mRide.getOrderId());
                                                    mPayment.setAmount(price);

                                                    Backend.getDefault().getOrderManager().getOrderRepository()
                                                            .putPayment(mRide.getOrderId(), mPayment, new ObjectCallback<Payment>() {
                                                                @Override
                                                                public void onSuccess(final Payment payment) {
                                                                    hideLoader("loading");
                                                                    if("0".equals(price)) processPayment();
                                                                    else authorisePayment();
                                                                }

                                                                @Override
                                                                public void onError(Throwable error) {
                                                                    hideLoader("loading");
                                                                    showError(error);
                                                                }
                                                            });
                                                }

                                                // When even this fetch fails no error is shown; a
                                                // fresh payment object is kept in mPayment so the
                                                // next confirm starts from it.
                                                @Override
                                                public void onError(Throwable error) {
                                                    hideLoader("loading");
                                                    if (mSelectedPaymentData != null) {
                                                        mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, mSelectedPaymentData.getId(), mRide.getOrderId(), price);
                                                    } else {
                                                        mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, null, mRide.getOrderId(), price);
                                                    }
                                                }
                                            });
                                        }
                                        else
                                            showError(error);
                                    }
                                    else
                                        showError(error);
                                }
                            });
                        }
                            else
                            {
                                // The order already has payments but none could be fetched, so the
                                // fetch error is shown.
                                hideLoader("loading");
                                showError(error);
                            }
                    }
                });
        }
    }


    /**
     * Authorises the current payment. mProcessingPayment drops overlapping calls until a reply
     * comes back. Only the "authorised" status goes on to processOrder; any other status hides
     * the loader and says the payment was not completed.
     */
    public void authorisePayment()
    {
            if (!mProcessingPayment) {
                mProcessingPayment = true;
                // The payment's own id is passed to the call; the reply replaces mPayment with the
                // server's version, whose status decides the next step.
                mPayment.authorize(mPayment.getId(), new ObjectCallback<Payment>() {
                            @Override
                            public void onSuccess(final Payment payment) {
                                mProcessingPayment = false;
                                mPayment = payment;
                                if ("authorised".equals(mPayment.getStatus())) {
                                    // Skipped when an order is already being processed, so two
                                    // payment replies cannot process the order twice.
                                    if (!mProcessingOrder) {
                                        processOrder();
                                    }
                                } else {
                                    hideLoader("loading");
                                    showMessage(getString(R.string.payment_not_completed));
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                mProcessingPayment = false;
                                hideLoader("loading");
                                if(error instanceof APIError)
                                {
                                    // Payment-data and account error codes each map to their own
                                    // dialog; the missing-payment-data dialog also offers to open
                                    // the payment settings through a NavigationEvent.
                                    if("PAYMENT_DATA_NOT_FOUND".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.no_sign2pay)
                                                .setMessage(R.string.setup_sign2pay)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, null)
                                                .show();
                                    }
                                    else if("S2P_ACCOUNT_NOT_VERIFIED".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_not_verified_title)
                                                .setMessage(R.string.s2p_not_verified_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else if("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_flagged_title)
                                                .setMessage(R.string.s2p_flagged_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else if("S2P_CONSUMER_BANNED".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_banned_title)
                                                .setMessage(R.string.s2p_banned_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else if("S2P_INVALID_ACCOUNT".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_invalid_account)
                                                .setMessage(R.string.s2p_invalid_account_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else
                                        showError(error);
                                }
                                else if (error instanceof TimeoutException) {
                                    showMessage(getString(R.string.cancel_timeout));
                                }
                                else
                                    showError(error);
                            }
                        }
                );
            }
    }

    /**
     * Runs the same way as authorisePayment, but calls process instead of authorize and continues
     * to processOrder only when the status is "completed"; it is used when the payment amount is
     * "0".
     */
    public void processPayment()
    {
            if (!mProcessingPayment) {
                mProcessingPayment = true;
                // The server's reply replaces mPayment, so its status, not the request, decides
                // between processOrder and the not-completed message.
                mPayment.process(mPayment.getId(), new ObjectCallback<Payment>() {
                            @Override
                            public void onSuccess(final Payment payment) {
                                mProcessingPayment = false;
                                mPayment = payment;
                                if ("completed".equals(mPayment.getStatus())) {
                                    if (!mProcessingOrder) {
                                        processOrder();
                                    }
                                } else {
                                    hideLoader("loading");
                                    showMessage(getString(R.string.payment_not_completed));
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                mProcessingPayment = false;
                                hideLoader("loading");
                                if(error instanceof APIError)
                                {
                                    // The error codes and dialogs are the same as in
                                    // authorisePayment, including the offer to open the payment
                                    // settings.
                                    if("PAYMENT_DATA_NOT_FOUND".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.no_sign2pay)
                                                .setMessage(R.string.setup_sign2pay)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, null)
                                                .show();
                                    }
                                    else if("S2P_ACCOUNT_NOT_VERIFIED".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_not_verified_title)
                                                .setMessage(R.string.s2p_not_verified_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else if("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_flagged_title)
                                                .setMessage(R.string.s2p_flagged_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else if("S2P_CONSUMER_BANNED".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_banned_title)
                                                .setMessage(R.string.s2p_banned_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else if("S2P_INVALID_ACCOUNT".equals(((APIError)error).getCode())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.s2p_invalid_account)
                                                .setMessage(R.string.s2p_invalid_account_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    else
                                        showError(error);
                                }
                                else if (error instanceof TimeoutException) {
                                    showMessage(getString(R.string.cancel_timeout));
                                }
                                else
                                    showError(error);
                            }
                        }
                );
            }
    }
    /**
     * Processes the order manager's current order. On success it stores the default method if none
     * was stored, copies the foreign id, payment method label and order onto mRide, and navigates
     * to the active ride with the ride in the arguments. It depends on the processed order having
     * at least one ride and a payment with a method.
     */
    private void processOrder() {
            mProcessingOrder = true;
            // The current order is captured before the manager is cleared below, so the error
            // callback can still restore it.
            final Order currentOrder =  Backend.getDefault().getOrderManager().getCurrentOrder();
            currentOrder.process(currentOrder.getId(), new ObjectCallback<Order>() {
                        @Override public void onSuccess(final Order object) {
                                // The default-method preference is written only while empty, so
                                // the first successful order sets it and later orders leave it
                                // alone.
                                if("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")))
                                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedMethodId);
                                mProcessingOrder = false;
                                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                                Backend.getDefault().getOrderManager().setCurrentOrder(null);
                                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                                Backend.getDefault().getOrderManager().setCurrentRide(null);
                                // Takes the foreign id from the first ride of the processed order.
                                mRide.setForeignId(object.getRides().get(0).getForeignId());
                                mRide.setPaymentMethod(object.getPayments().getPaymentMethod().getLabel());
                                mRide.setOrder(object);
                                Bundle args = new Bundle();
                                args.putSerializable(getString(R.string.bundle_ride), mRide);
                                // The ride is passed as a serializable bundle entry to the active
                                // ride screen through the menu navigation type.
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, animlist, false, args));
                                hideLoader("loading");
                        }

                        @Override public void onError(final Throwable error) {
                                hideLoader("loading");
                                mProcessingOrder = false;
                                // The order is current again, so confirming once more retries it.
                                Backend.getDefault().getOrderManager().setCurrentOrderId(currentOrder.getId());
                                Backend.getDefault().getOrderManager().setCurrentOrder(currentOrder);
                                showError(error);
                        }
                    });
            // The current order and ride are cleared as soon as the request is sent, without
            // waiting for the reply; a failed reply makes the order current again.
            Backend.getDefault().getOrderManager().setCurrentOrderId(null);
            Backend.getDefault().getOrderManager().setCurrentOrder(null);
            Backend.getDefault().getOrderManager().setCurrentRideId(null);
            Backend.getDefault().getOrderManager().setCurrentRide(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Updates the payment row from what is stored, unless a PaymentDataSelectedEvent was already
     * applied. Stored payment data whose method is in the list wins, then the default-method
     * preference, else the row asks the user to choose.
     */
    private void setSelectedPaymentData()
    {
      if(!mEventHandled) {
        // Needs both stored payment data and the loaded method list; the loop stops at the first
        // method whose id equals the data's method id.
        if (mSelectedPaymentData != null && mPaymentMethods != null) {
            boolean isMethodFound = false;
            for (PaymentMethod method : mPaymentMethods) {

                if (mSelectedPaymentData.getPaymentMethodId().equals(method.getId())) {
                    isMethodFound = true;
                    if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                        mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                        mPaymentDataNumber.setVisibility(View.VISIBLE);
                    } else mPaymentDataNumber.setVisibility(View.GONE);
                    // The label is preferred when neither null nor empty; otherwise the holder
                    // name is shown.
                    if (!Utils.isNull(mSelectedPaymentData.getLabel()) && !mSelectedPaymentData.getLabel().isEmpty())
                        mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
                    else mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());

                    mPaymentDataLabel.setVisibility(View.VISIBLE);
                    mPaymentDataIcon.setVisibility(View.VISIBLE);

                    final String method_brand;
                    // Builds the icon resource name: type "card" with brand "visa" gives
                    // "ady_card_visa", type "paypal" gives "paypal", other types use the brand as
                    // it is.
                    if(mSelectedPaymentData.getBrand() != null && mSelectedPaymentData.getType().equalsIgnoreCase("card"))
                        method_brand = String.format("ady_card_%s",mSelectedPaymentData.getBrand());
                    else if("paypal".equals(mSelectedPaymentData.getType()))
                        method_brand = "paypal";
                    else method_brand = mSelectedPaymentData.getBrand();

                    // The name is resolved to a mipmap id; when Utils.isNull reports it as missing
                    // the generic card icon is used.
                    int resId = Application.getSharedInstance().getResId(method_brand,"mipmap");
                    if (!Utils.isNull(resId)) {
                        mPaymentDataIcon.setImageResource(resId);
                    } else mPaymentDataIcon.setImageResource(R.drawable.creditcard);

                    // The method id is taken from the payment data only when its method is in the
                    // loaded list.
                    mSelectedMethodId = mSelectedPaymentData.getPaymentMethodId();

                    break;
                }
            }
            // When the stored data's method is not in the list, the row asks for a choice and
            // mSelectedMethodId is left unchanged.
            if(!isMethodFound){
                mPaymentDataNumber.setText(R.string.select_paymentdata);
                mPaymentDataLabel.setVisibility(View.GONE);
                mPaymentDataIcon.setVisibility(View.GONE);
            }
        } else if (!"".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
            if(!Utils.isNull(mPaymentMethods)) {
                // The stored default method id is used even when the list does not contain it;
                // then the row text keeps what it had and only the visibility changes.
                mSelectedMethodId = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "");
                for(PaymentMethod method : mPaymentMethods) {
                    if (method.getId().equals(mSelectedMethodId)) {
                        mPaymentDataNumber.setText(method.getLabel());
                        // In-cab tags map to the card, cash and pin icons; any other tag leaves
                        // the icon as it was.
                        if("creditcard_in_cab".equals(method.getTag())) mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                        else if ("cash_in_cab".equals(method.getTag())) mPaymentDataIcon.setImageResource(R.drawable.cash);
                        else if ("debitcard_in_cab".equals(method.getTag())) mPaymentDataIcon.setImageResource(R.drawable.pin);
                        break;
                    }
                }

                mPaymentDataLabel.setVisibility(View.GONE);
                mPaymentDataNumber.setVisibility(View.VISIBLE);
                mPaymentDataIcon.setVisibility(View.VISIBLE);
            } else {
                mPaymentDataNumber.setText(R.string.select_paymentdata);
                mPaymentDataLabel.setVisibility(View.GONE);
                mPaymentDataIcon.setVisibility(View.GONE);
            }
        } else {
            mPaymentDataNumber.setText(R.string.select_paymentdata);
            mPaymentDataLabel.setVisibility(View.GONE);
            mPaymentDataIcon.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Registration delivers the latest sticky PaymentDataSelectedEvent straight away, so a choice
     * made in the payment settings reaches this fragment when it comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Stops events while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
        // Cleared so the rebuilt view first shows the stored choice; the sticky event delivered on
        // the next resume then sets it again and applies the user's pick.
        mEventHandled = false;
    }

    /**
     * Unregisters in case the fragment is destroyed while still registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Computes the selected method's fee and shows the price: a two-decimal amount for a fixed
     * price, a range for an estimate. It returns early while the activity is going away or the
     * method list is not loaded.
     */
    private void setPriceText()
    {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mPaymentMethods == null) {
            return;
        }
        // Stays 0 when no method matches mSelectedMethodId, for example while it is still null.
        long cost = 0;

        // transaction fee of the selected payment method, in cents
        for(PaymentMethod method : mPaymentMethods)
        {
            if(method.getId().equals(mSelectedMethodId))
            {
                // Percentage and fixed cost together: 2000 cents at percentage 2 with cost 25
                // gives (20 × 0.02 + 0.25) × 100 = 65 cents. The float result is truncated by the
                // long cast.
                if(method.getTransactionPercentage() != 0 && method.getTransactionCosts() != 0)
                {
                    cost = (long) ((mNettoPrice/100F*(method.getTransactionPercentage()/100F) + method.getTransactionCosts()/100F) * 100);
                }
                else if(method.getTransactionPercentage() != 0)
                {
                    // Percentage only: 2000 cents at percentage 2 gives 20 × 0.02 × 100 = 40
                    // cents.
                    cost = (long)(mNettoPrice/100F * (method.getTransactionPercentage()/100F)*100);
                }
                else if(method.getTransactionCosts() != 0)
                {
                    // A fixed cost alone is taken as cents directly, so 25 adds 25 cents.
                    cost = method.getTransactionCosts().longValue();
                }
                else
                {
                    cost = 0;
                }
            }
        }
        // The pattern drops trailing zeros, so 20 shows "20" and 20.5 shows "20.5"; the fixed
        // branch forces two decimals, so 2065 cents shows "20.65".
        DecimalFormat df = new DecimalFormat("#0.##");
        if(mIsFixedAmount)
        {
            df.setMinimumFractionDigits(2);
            // The fee is kept apart from mNettoPrice, so a further call shows the net price with
            // the current method's fee once; the confirm button later sends their sum as the
            // ride amount.
            mTransactionCost = cost;
            String amount = df.format((mNettoPrice + mTransactionCost)/100F);
            mPrice.setText(getString(R.string.currency) + " " + amount);
        }
        else
        {
            // The fee is kept apart here too.
            mTransactionCost = cost;
            // The estimate spans the floor of the price up to the ceiling of the price plus 10%.
            // Example: 2350 cents shows 23 - 26, because 2585/100 rounds up to 26.
            String low = df.format(Math.floor((mNettoPrice + mTransactionCost)/100F));
            String high = df.format(Math.ceil((mNettoPrice + mTransactionCost)*1.1F/100F));
            // A zero total in estimated mode shows the on-meter text and hides the price header
            // instead of "0 - 0".
            if(mNettoPrice + mTransactionCost > 0)
                mPrice.setText(String.format("%s%s - %s", getString(R.string.currency), low, high));
            else {
                mPrice.setText(String.format("%s", getString(R.string.on_meter)));
                mPriceHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a coupon: the discounted price replaces the net price and the ride amount, the
     * coupon row offers removal and the price is shown again with the fee. A zero discounted price
     * hides the payment method row. It needs mRide to be loaded.
     */
    @Subscribe
    public void onEvent(CouponEvent event)
    {
        mNettoPrice = (long) event.getDiscountedPrice();
        mRide.setCouponId(event.getCouponId());
        mRide.setAmount(String.valueOf(mNettoPrice));
        if(mNettoPrice == 0) mPaymentMethodeContainer.setVisibility(View.GONE);
        mCouponText.setText(R.string.coupon_remove);
        mPriceHeader.setText(R.string.discounted_price);
        mCouponActive = true;
        setPriceText();
    }

    /**
     * Applies the payment choice made in the payment settings. Without payment data it shows the
     * in-cab method with that id; with payment data it shows the card or account. The event is
     * then removed from the sticky store so it is not delivered again on the next registration.
     */
    @Subscribe(sticky = true)
    public void onEvent(final PaymentDataSelectedEvent event){
        // Marked first so setSelectedPaymentData, run from onActivityCreated or after the method
        // list loads, does not overwrite this choice.
        mEventHandled = true;
        if(event.getPaymentData()==null) {
            mSelectedPaymentData = null;
            mSelectedMethodId = event.getPaymentmethodId();
            // Needs mPaymentMethods loaded; the ride's payment method label is set only in this
            // branch.
            for(PaymentMethod method : mPaymentMethods) {
                if (method.getId().equals(mSelectedMethodId)) {
                    mPaymentDataNumber.setText(method.getLabel());
                    if("creditcard_in_cab".equals(method.getTag())) mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                    else if ("cash_in_cab".equals(method.getTag())) mPaymentDataIcon.setImageResource(R.drawable.cash);
                    else if ("debitcard_in_cab".equals(method.getTag())) mPaymentDataIcon.setImageResource(R.drawable.pin);
                    mRide.setPaymentMethod(method.getLabel());
                    break;
                }
            }
            mPaymentDataLabel.setVisibility(View.GONE);
            mPaymentDataNumber.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
        } else {

            mSelectedPaymentData = event.getPaymentData();
            mSelectedMethodId = event.getPaymentmethodId();
            if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                mPaymentDataNumber.setVisibility(View.VISIBLE);
            } else mPaymentDataNumber.setVisibility(View.GONE);
            // Only a null label falls back to the holder name here, so an empty label shows as
            // empty text.
            if (!Utils.isNull(mSelectedPaymentData.getLabel())) mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
            else mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
            mPaymentDataLabel.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
            // Any type other than "paypal" is looked up as "ady_card_<brand>", whereas
            // setSelectedPaymentData does this only for type "card".
            if(!mSelectedPaymentData.getType().equals("paypal")) {
                String method_brand = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                int resId = Application.getSharedInstance().getResId(method_brand, "mipmap");
                if (!Utils.isNull(resId)) {
                    mPaymentDataIcon.setImageResource(resId);
                } else mPaymentDataIcon.setImageResource(R.drawable.creditcard);
            }
            else
            {
                mPaymentDataIcon.setImageResource(R.drawable.paypal);
            }
        }
        // The price shows the fee of the method chosen now.
        setPriceText();
        EventBus.getDefault().removeStickyEvent(event);
    }
}
