/*
 * Shows and edits the signed-in user's profile: first and last name, phone number with a country
 * flag, email, an optional new password and a home address picked on a map or from place
 * suggestions. onActivityCreated loads the user and their address from the backend into the
 * fields, and text watchers on those fields keep validity flags that the save button checks. The
 * save button has two modes, switched by mapOpen: while the map is open it adopts mSearchAddress
 * as mAddress and closes the map; otherwise it saves the address first (when one is set), sends
 * the user update, reloads the user and may move to phone verification. EventBus events feed map
 * search results back in, and they are received only between onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * Expects to be hosted by MainActivity, because onCreate casts the activity to get the shared API
 * client.
 */
public class ProfileFragment extends BaseFragment {


    // Extra Textview Google Places
    private AutoCompleteAdapter mAdapter;
    /**
     * Address picked while the map is open, either from a tapped suggestion or from an
     * OrderAddressEvent; it becomes mAddress only when save is pressed in map mode.
     */
    private Address mSearchAddress;
    // End Extra Textview

    private static final String TAG = "ProfileFragment";
    private ViewGroup mRootView;
    /**
     * openMap and closeMap toggle this form container and mMapContainer so that exactly one of
     * them is visible.
     */
    private ViewGroup mNAWContainer;
    private ViewGroup mMapContainer;

    private MenuToolbar mMenuToolbar;

    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail;
    /**
     * Home address that will be saved and linked to the user; while it is null the profile update
     * sends a null address id. It is cleared in onDestroyView and refilled by the load in
     * onActivityCreated.
     */
    private Address mAddress;
    private CustomAutoComplete mAddressText;
    private Button mSave;

    /**
     * Child fragment that exists only while the map is open; openMap creates a new one each time
     * and closeMap removes it and sets this field to null.
     */
    private MapFragment mMapFragment;

    private AppCompatEditText mPassword,mPasswordCheck;
    /**
     * Trimmed contents of the two password fields, kept so that each watcher can compare its text
     * with the other field; both start empty, so the equality checks in the save handler work
     * before anything is typed.
     */
    private String mNewPassword = "",mNewPasswordCheck = "";

    /**
     * Set only in the load callback of onActivityCreated; the save handler dereferences it, so a
     * save needs the load to have finished.
     */
    private User mCurrentUser;

    //Country flag from profile
    private ImageView mFlag;
    /**
     * Built from R.array.countries; getItem returns a country code that is used both as the stored
     * preference value and to look up the flag drawable.
     */
    private FlagAdapter mFlagAdapter;

    //Phonenumber country
    private String mCountry;
    //google api client
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;


    /**
     * The validity flags are written by the text watchers and by formatNumber; a non-map save goes
     * ahead only when the first name, last name, phone and email flags are all true.
     */
    private boolean mValidFirstName;
    private boolean mValidLastName;
    private boolean mValidPhoneNumber;
    private boolean mValidEmail;
    /**
     * True only when both password fields hold the same trimmed text of at least six characters.
     */
    private boolean mValidPassword;
    /**
     * True between openMap and closeMap; it switches both the save button and backPressed between
     * map handling and form handling.
     */
    private boolean mapOpen;


    /**
     * Returns a fresh fragment with no arguments; all state comes from the backend load in
     * onActivityCreated.
     */
    public static ProfileFragment getInstance() {

        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the suggestion adapter, the flag adapter and mCountry are
        // already set when the views are wired. The country falls back to "NL" when no preference
        // is stored.
        super.onCreate(savedInstanceState);
        //google api client
        mGoogleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();

        //adapter from google places
        mAdapter = new AutoCompleteAdapter(getActivity(), mGoogleApiClient, null, false);

        //flagadapter
        mFlagAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));

        // get country from preferences
        mCountry = Application.getPrefString(R.string.phone_country, "NL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to its
        // container.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mMenuToolbar.setTitle(R.string.title_profile);

        mNAWContainer = (ViewGroup) mRootView.findViewById(R.id.naw_container);
        mMapContainer = (ViewGroup) mRootView.findViewById(R.id.map_container);

        mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.profile_first_name);
        mLastName = (AppCompatEditText) mRootView.findViewById(R.id.profile_last_name);
        mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.profile_cellnumber);
        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.profile_email);
        mPassword = (AppCompatEditText) mRootView.findViewById(R.id.profile_password);
        mPasswordCheck = (AppCompatEditText) mRootView.findViewById(R.id.profile_password_check);
        mAddressText = (CustomAutoComplete) mRootView.findViewById(R.id.profile_home_adres);

        // Gaining focus triggers the click listener, so moving focus into the address field opens
        // the map just as a tap does.
        mAddressText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.callOnClick();
                }
            }
        });

        //set the adapter to address TextView to show suggestions
        mAddressText.setAdapter(mAdapter);

        mAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG,"onClick: click");
                // The map opens only while it is closed; further clicks while it is open change
                // nothing.
                if ((!mapOpen))
                {
                    mAddressText.clearFocus();
                    openMap();
                }
            }
        });

        mAddressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // When the Done button is clicked, move the Map to the address.
                if (EditorInfo.IME_ACTION_DONE == i) {
                    // Done posts the trimmed typed text as a MapCameraEvent for a map to move to;
                    // returning false leaves the default editor action handling in place.
                    EventBus.getDefault().post(new MapCameraEvent(mAddressText.getText().toString().trim()));
                    mAddressText.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
                }
                return false;
            }
        });
        mAddressText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position indexes the same adapter that supplied the suggestions, and
                // the place details are then fetched asynchronously by id.
                final AutocompletePrediction item = (AutocompletePrediction) mAdapter.getItem(i);
                final String placeId = item.getPlaceId();
                Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
                        .setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(PlaceBuffer places) {
                                // On a failed lookup the buffer is released and mSearchAddress
                                // keeps its earlier value.
                                if (!places.getStatus().isSuccess()) {
                                    // Request did not complete successfully
                                    places.release();
                                    return;
                                }else {
                                    // Only the first place in the buffer is used; the camera moves
                                    // to it and mSearchAddress gets its coordinates, place id and
                                    // formatted address before the buffer is released.
                                    Place place = places.get(0);
                                    EventBus.getDefault().post(new MapCameraEvent(place.getLatLng()));
                                    mSearchAddress = new Address(
                                            place.getLatLng().latitude,
                                            place.getLatLng().longitude,
                                            place.getId(),
                                            place.getAddress().toString());
                                    places.release();
                                }
                            }
                        });
                // The keyboard is hidden straight away, before the place lookup has returned.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
                mAddressText.clearFocus();
            }
        });

        mSave = (Button) mRootView.findViewById(R.id.profile_save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mAddress takes whatever mSearchAddress holds, which is null if no place has been
                // picked since the fragment was created, so confirming without a pick leaves no
                // address to save.
                if (mapOpen){
                    mAddress = mSearchAddress;
                    closeMap();

                }else if(mValidEmail && mValidFirstName && mValidLastName && mValidPhoneNumber){
                    // Each field is sent as null when its trimmed text equals the stored value, so
                    // the update carries only changed fields; for example, an unchanged first name
                    // "Ann" gives null while an edited email gives the new text.
                    final String firstName = (mFirstName.getText().toString().trim().equals(mCurrentUser
                            .getFirstName()))
                            ? null : mFirstName.getText().toString().trim();
                    final String phone = (mPhoneNumber.getText().toString().trim().equals(mCurrentUser
                            .getPhoneNumber()))
                            ? null : mPhoneNumber.getText().toString().trim();
                    final String lastName = (mLastName.getText().toString().trim().equals(mCurrentUser
                            .getLastName()))
                            ? null : mLastName.getText().toString().trim();
                    final String email = (mEmail.getText().toString().trim().equals(mCurrentUser
                            .getEmail()))
                            ? null : mEmail.getText().toString().trim();
                    String password = null;

                    // With an address the address is saved first, so its id can be linked to the
                    // user; without one the update below sends a null address id.
                    if(mAddress != null){
                        // Password checks apply only to users whose type is "password", and a
                        // mismatch is reported before length. For example, "secret1" against
                        // "secret2" reports not same, while "abc" in both fields reports too short
                        // because mValidPassword is false.
                        if (("password".equals(mCurrentUser.getType()))
                            && !(mNewPassword.equals(mNewPasswordCheck))) {

                        showMessage(getString(R.string.password_not_same));
                        }else if(("password".equals(mCurrentUser.getType()))
                               && (!mNewPassword.isEmpty() && !mNewPasswordCheck.isEmpty()) && !mValidPassword) {
                            showMessage(getString(R.string.
                                password_too_short));
                        }else {

                        //first check if the password has been changed
                        if ("password".equals(mCurrentUser.getType())
                            && (!mNewPassword.isEmpty() && mValidPassword)){
                            password = mNewPassword;
                        }
                            // Gives the address the backend address repository so that save can
                            // persist it.
                            mAddress.setRepository(Backend.getDefault().getOrderManager().getAddressRepository());
                            // The loader is shown under the "loading" key, and every success or
                            // error path below hides it with the same key.
                            showLoader("loading");
                            // A final copy of the password is needed because the nested
                            // anonymous callbacks capture it.
                            final String finalPassword = password;
                            // The user update runs inside the save callback, so mAddress.getId()
                            // is read only after the save has finished.
                            mAddress.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    Backend.getDefault().getUserManager().getUserRepository().updateUser(firstName, lastName,
                                            phone, email, finalPassword, mAddress.getId(),
                                            new VoidCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    // The user is fetched again after the update so the
                                                    // dialog acts on the current phone verification
                                                    // state.
                                                    Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                                                        @Override
                                                        public void onSuccess(final User user) {
                                                            hideLoader("loading");
                                                            // The dialog text depends only on whether a password
                                                            // was sent; both dialogs are not cancelable, so
                                                            // pressing OK is the only way to close them.
                                                            if (finalPassword != null) {
                                                                new AlertDialog.Builder(getActivity())
                                                                        .setMessage(getString(R.string.profile_password_updated))
                                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                                // An unverified phone leads to the phone validation
                                                                                // screen, which gets the number currently in the
                                                                                // field and the verify-only flag.
                                                                                if (!user.isPhoneVerified()) {
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putString(getString(R.string.bundle_phone_number),
                                                                                            mPhoneNumber.getText().toString().trim());
                                                                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);

                                                                                    // Replaces the fragment in R.id.container with the
                                                                                    // phone validation screen, passing the bundle built
                                                                                    // above.
                                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container,
                                                                                            animlist, false, bundle));
                                                                                }
                                                                            }
                                                                        })
                                                                        .setCancelable(false)
                                                                        .show();

                                                            } else {
                                                                new AlertDialog.Builder(getActivity())
                                                                        .setMessage(getString(R.string.profile_updated))
                                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                                if (!user.isPhoneVerified()) {
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putString(getString(R.string.bundle_phone_number),
                                                                                            mPhoneNumber.getText().toString().trim());
                                                                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);

                                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container,
                                                                                            animlist, false, bundle));
                                                                                }
                                                                            }
                                                                        })
                                                                        .setCancelable(false)
                                                                        .show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Throwable throwable) {
                                                            hideLoader("loading");
                                                            showError(throwable);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    hideLoader("loading");
                                                    showError(throwable);
                                                }
                                            });
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                }
                            });
                        }

                    }else {
                        // The path without an address repeats the same password rules, then calls
                        // updateUser directly with a null address id and no address save.
                        if ("password".equals(mCurrentUser.getType())
                            && !(mNewPassword.equals(mNewPasswordCheck))) {

                        showMessage(getString(R.string.password_not_same));
                        }else if ("password".equals(mCurrentUser.getType())
                               && (!mNewPassword.isEmpty() && !mNewPasswordCheck.isEmpty()) && !mValidPassword) {
                            showMessage(getString(R.string.
                                password_too_short));
                        }else {
                            //first check if the password has been changed
                            String password1 = null;
                            if ("password".equals(mCurrentUser.getType())
                               && (!mNewPassword.isEmpty() && mValidPassword)) {
                                password1 = mNewPassword;
                            }


                            showLoader("loading");
                            final String finalPassword = password1;
                            // password1 and finalPassword hold the same value; the final copy
                            // exists for the nested callbacks that capture it.
                            Backend.getDefault().getUserManager().getUserRepository().updateUser(firstName, lastName,
                                    phone, email, password1, null,
                                    new VoidCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                                                @Override
                                                public void onSuccess(final User user) {
                                                    hideLoader("loading");
                                                    if (finalPassword != null) {
                                                        new AlertDialog.Builder(getActivity())
                                                                .setMessage(getString(R.string.profile_password_updated))
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        if (!user.isPhoneVerified()) {
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putString(getString(R.string.bundle_phone_number),
                                                                                    mPhoneNumber.getText().toString().trim());
                                                                            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);

                                                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container,
                                                                                    animlist, false, bundle));
                                                                        }
                                                                    }
                                                                })
                                                                .setCancelable(false)
                                                                .show();

                                                    } else {
                                                        new AlertDialog.Builder(getActivity())
                                                                .setMessage(getString(R.string.profile_updated))
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        if (!user.isPhoneVerified()) {
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putString(getString(R.string.bundle_phone_number),
                                                                                    mPhoneNumber.getText().toString().trim());
                                                                            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);

                                                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container,
                                                                                    animlist, false, bundle));
                                                                        }
                                                                    }
                                                                })
                                                                .setCancelable(false)
                                                                .show();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    hideLoader("loading");
                                                    showError(throwable);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            hideLoader("loading");
                                            showError(throwable);
                                        }
                                    });
                        }
                    }

                }else {
                    // Errors are reported in a fixed order: email first, then the names, then the
                    // phone.
                    if (!mValidEmail){
                        showMessage(getString(R.string.error_invalid_email));
                    }else if (mValidFirstName && mValidLastName){
                        if (!mValidPhoneNumber){
                            showMessage(getString(R.string.error_invalid_phonenumber));
                        }else {
                            showMessage("something is invalid");
                        }
                    }else {
                        showMessage(getString(R.string.error_invalid_name));
                    }
                }
            }
        });
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // At least 2 characters after trimming, so "A" stays invalid and "Al" is valid.
                // Shorter text later clears the flag.
                mValidFirstName = s.toString().trim().length()>=2;
            }
        });
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first name: at least two characters after trimming.
                mValidLastName = s.toString().trim().length()>=2;
            }
        });

        // All three callbacks are overridden without calling the parent methods, so the parent
        // class's as-you-type formatting does not run; only the validity check below does.
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher only ever raises the flag; it is lowered only when formatNumber
                // fails to parse a number.
                if (PhoneNumberUtils.isGlobalPhoneNumber(s.toString().trim())){
                    mValidPhoneNumber = true;
                }
            }
        });

        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the field loses focus its text is replaced by the E164 form; for example,
                // with country "NL", "0612345678" becomes "+31612345678". The checks skip this
                // when the activity is gone or finishing, or the view has been released.
                if (!b){
                    if (getActivity() != null) {
                        if (!getActivity().isFinishing()){
                            if (mPhoneNumber != null) {
                                mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                            }
                        }
                    }

                }

            }
        });

        // The first flag shown comes from the same preference key and "NL" default as mCountry.
        mFlag = (ImageView) mRootView.findViewById(R.id.phone_flag);
        Picasso.with(getActivity())
                .load(mFlagAdapter.getResId(Application.getPrefString(R.string.phone_country, "NL"),"drawable"))
                .into(mFlag);

        mFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing a country updates the flag, mCountry and the stored preference, then
                // reformats any entered number under the new region.
                new AlertDialog.Builder(getActivity()).setAdapter(mFlagAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Picasso.with(getActivity())
                                .load(mFlagAdapter.getResId(mFlagAdapter.getItem(i),"drawable"))
                                .into(mFlag);
                        mCountry = mFlagAdapter.getItem(i);
                        Application.setPrefString(R.string.phone_country, mFlagAdapter.getItem(i));
                        // To format Phone number;
                        if (!mPhoneNumber.getText().toString().trim().isEmpty()) {
                            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                        }
                    }
                })
                        .show();
            }
        });


        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Valid only when the whole trimmed text matches the platform email pattern.
                mValidEmail = Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches();
            }
        });
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        // The default typeface is set after the password transformation so the masked field uses
        // the standard font.
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNewPassword = s.toString().trim();
                // Validity is recomputed in both password watchers because either field may change
                // last; for example, "secret1" with a check field of "secret1" gives true, and
                // "secret" with "secret1" gives false.
                mValidPassword = s.toString().trim().length()>=6 && s.toString().trim().equals(mNewPasswordCheck);
            }
        });

        mPasswordCheck.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordCheck.setTypeface(Typeface.DEFAULT);
        mPasswordCheck.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNewPasswordCheck = s.toString().trim();
                // Mirrors the password watcher, comparing against mNewPassword so the result stays
                // correct whichever field was edited last.
                mValidPassword = s.toString().trim().length() >= 6
                    && s.toString().trim().equals(mNewPassword);
            }
        });


        return mRootView;
    }

    /**
     * Callers check mapOpen first, so mMapFragment is set when it is removed here; the form comes
     * back and the button shows the save label again.
     */
    private void closeMap() {
        mapOpen = false;
        mSave.setText(getString(R.string.button_save));
        mMapContainer.setVisibility(View.GONE);
        mNAWContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().remove(mMapFragment).commit();
        mMapFragment = null;
    }

    /**
     * A new map fragment is created each time and placed into map_container with the tag
     * "mapFragment", while the button changes to the select-address label.
     */
    private void openMap() {
        mapOpen = true;
        mSave.setText(getString(R.string.button_select_home_address));
        mNAWContainer.setVisibility(View.GONE);
        mMapContainer.setVisibility(View.VISIBLE);
        mMapFragment = new MapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mMapFragment, "mapFragment").commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references when the view is destroyed; mAddress is cleared too, so it is
        // set again only when onActivityCreated reloads it.
        mRootView = null;
        mMapContainer = null;
        mNAWContainer = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mAddress = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads the user by the current user id, fills the fields, then loads the linked address
        // if there is one; the loader is hidden on each outcome.
        showLoader("loading");
        Backend.getDefault().getUserManager().getUserRepository()
                .findById(Backend.getDefault().getUserManager().getCurrentUserId(), new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(final User user) {
                        mCurrentUser = user;
                        // setText fires the text watchers, so loaded values set the validity flags
                        // without any typing.
                        mFirstName.setText(mCurrentUser.getFirstName());
                        mLastName.setText(mCurrentUser.getLastName());
                        mEmail.setText(mCurrentUser.getEmail());
                        // The stored number is shown in E164 form, and formatNumber also updates
                        // mValidPhoneNumber.
                        mPhoneNumber.setText(formatNumber(mCurrentUser.getPhoneNumber()));
                        // Accounts whose type is not "password" do not see the password fields,
                        // and the password checks in the save handler skip them.
                        if(!"password".equals(mCurrentUser.getType())){
                            mPassword.setVisibility(View.GONE);
                            mPasswordCheck.setVisibility(View.GONE);
                        }

                        if (user.getAddressId() != null)
                            Backend.getDefault().getOrderManager().getAddressRepository().findById(user.getAddressId(), new ObjectCallback<Address>() {
                                @Override
                                public void onSuccess(Address address) {
                                    hideLoader("loading");
                                    mAddress = address;
                                    // The display prefers "street number, city" and falls back to
                                    // the international alias; if neither is present the field is
                                    // left as it is.
                                    if (!Utils.isNull(mAddress.getStreetName())
                                            && !Utils.isNull(mAddress.getCity()))
                                        mAddressText.setText(mAddress.getStreetName() + " " + mAddress.getHouseNumber() + ", " +
                                                mAddress.getCity());
                                    else if (!Utils.isNull(mAddress.getInternationalAlias()))
                                        mAddressText.setText(mAddress.getInternationalAlias());
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                    showError(throwable);
                                }
                            });
                        else {
                            hideLoader("loading");
                        }


                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideLoader("loading");
                        showError(throwable);
                    }
                });

        mMenuToolbar.setLogo(R.drawable.ic_action_menu);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The guards make registration idempotent; registering in onResume and unregistering in
        // onPause limits event handling to the time the fragment is resumed.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(mAdapter);
    }

    /**
     * Delivered on the main thread, so the text field can be updated directly. The event's address
     * becomes mSearchAddress, and the field shows its first address line plus the locality.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(OrderAddressEvent event) {
        if (event.mAddress != null) {
            mSearchAddress = new Address(
                    event.mAddress.getLatitude(),
                    event.mAddress.getLongitude(),
                    event.mAddress.getLocality(),
                    event.mAddress.getPostalCode(),
                    event.mAddress.getAddressLine(0),
                    event.mAddress.getCountryCode());
            mAddressText.setText(event.mAddress.getAddressLine(0) + ", " + event.mAddress.getLocality());
        }
    }

    @Subscribe
    public void onEvent(SearchClearFocusEvent event) {
        // Drops focus from the address field and hides the keyboard when a search clear-focus
        // event arrives.
        mAddressText.clearFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
    }

    public void backPressed() {
        // In map mode, back closes the map and shows mAddress again, for example "Main 5, Town",
        // so an unconfirmed pick is dropped from the field; otherwise it posts CloseAppEvent.
        if (mapOpen) {
            closeMap();
            if (mAddress != null) {
                mAddressText.setText(mAddress.getStreetName() + " " + mAddress.getHouseNumber() + ", " + mAddress.getCity());
            } else {
                mAddressText.setText("");
            }
        } else {
            EventBus.getDefault().post(new CloseAppEvent());
        }

    }

    //format phone number to country regulations
    private String formatNumber(String phone){
        // Parses the number with mCountry as the default region. A valid number sets the flag and
        // is returned in E164 form; a number that parses but is not valid returns null and leaves
        // the flag unchanged; a parse error clears the flag and returns null. Callers pass the
        // result to setText, which shows null as empty text.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber phoneNumberHelp = phoneUtil.parse(phone, mCountry);
            if (phoneUtil.isValidNumber(phoneNumberHelp)) {
                mValidPhoneNumber = true;
                return phoneUtil.format(phoneNumberHelp, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException ex) {
            mValidPhoneNumber = false;
            return null;
        }
        return null;
    }
}
