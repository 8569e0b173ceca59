/*
 * Collects and checks the sign-up details (first and last name, phone number, email, terms
 * acceptance) for someone coming from a Facebook or Google sign-in, or for a user who is already
 * logged in. It then either updates that user or registers a new Facebook or Google user, and
 * posts a navigation event to the phone verification screen. onCreate asks the backend for the
 * logged-in user in the background and stores it in currentUser. onCreateView wires the fields,
 * and onActivityCreated prefills them from the fragment arguments or from currentUser. Validity
 * flags are shared state: text watchers write the name and email flags, and formatNumber writes
 * the phone flag using the country that the flag dialog stores in mCountry.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseFragment for showLoader, hideLoader, showError, showMessage and the animlist value
 * passed with every navigation event.
 */
public class ValidateFBFragment extends BaseFragment {

	private ViewGroup mRootView;
	private MenuToolbar mMenuToolbar;
	private ViewGroup mFacebook;
	private ViewGroup mGoogle;
	private ImageView mFlag;
	private AppCompatEditText mFirstName;
	private AppCompatEditText mLastName;
	private AppCompatEditText mPhoneNumber;
	private AppCompatEditText mEmail;
	private CheckBox mTermsCheckbox;
    private ViewGroup mTermsContainer;
	private Button mButton;
	/**
	 * Written only by formatNumber, so it reflects the last formatting pass, not each keystroke.
	 * Typing after a pass leaves it unchanged until the field loses focus or continue is pressed.
	 */
	private boolean mValidPhonenumber;
    /**
     * Used only by the log call in the Google registration error handler.
     */
    private String TAG = "validateFB";
    /**
     * Together with the two name flags below, set by the field watchers on each text change;
     * onActivityCreated can also set them to true after prefilling.
     */
    private boolean mValidEmail;
    private boolean mValidFirstName;
    private boolean mValidLastName;
    /**
     * Filled asynchronously by the isLoggedIn callback in onCreate. If it is non-null when
     * continue is pressed, the user is updated instead of registered; null means no user came
     * back, or no answer has arrived yet.
     */
    private User currentUser;
    /**
     * Its items are country codes: they become mCountry, the region formatNumber parses with, and
     * they are also used to look up the matching flag drawable.
     */
    private FlagAdapter mAdapter;

    //permissions needed for accessing the device telephony manager
    private String[] mPermissions = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE,
    };

    //default country phone code
    private String mCountry = "NL"; // Dutch country code

	/**
	 * Returns a fragment without arguments, so any social sign-in data read in onActivityCreated
	 * and in the continue handler has to be added by the caller through setArguments.
	 */
	public static ValidateFBFragment getInstance(){
		return new ValidateFBFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        // A failed lookup is ignored and leaves currentUser null, so the screen then behaves as a
        // registration form.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>(){
            @Override
            public void onSuccess(User object) {
                // No view is refreshed here, so the prefill in onActivityCreated only uses this
                // user if the callback has already run by then.
                currentUser = object;
            }

            @Override
            public void onError(Throwable t) {

            }
        });

        //adapter listing the country flags
        mAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The password field is hidden, and nothing in this class reads it.
		mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_register, container, false);
		mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
		mFacebook = (ViewGroup) mRootView.findViewById(R.id.register_facebook);
        mGoogle = (ViewGroup) mRootView.findViewById(R.id.register_google);
        mFlag = (ImageView)mRootView.findViewById(R.id.register_phone_flag);

		// Picking a country in the dialog loads its flag, makes it the parsing region, saves it,
		// and re-formats any number already typed under the new region, which also updates the
		// phone flag and the text colour.
		mFlag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index position
								// of the selected item
								Picasso.with(getActivity()).load(mAdapter.getResId(mAdapter.getItem(which), "drawable")).into(mFlag);
                                // Must be assigned before the formatNumber call below, because
                                // formatNumber parses with mCountry.
                                mCountry = mAdapter.getItem(which);
                                // Saved under the phone_country preference; nothing in this class
                                // reads it back, so each new fragment starts with the initial
                                // mCountry value.
                                Application.setPrefString(R.string.phone_country, mAdapter.getItem(which));
                                // An empty field is skipped, because formatNumber would fail to
                                // parse "" and turn the empty field red.
                                if (!mPhoneNumber.getText().toString().trim().isEmpty())
                                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                            }
						})
						.show();
			}
		});
		mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.register_firstname);
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Two trimmed characters mark the name valid; shortening the name later makes it
                // invalid again.
                mValidFirstName = s.toString().trim().length() >= 2;
            }
        });
        mLastName = (AppCompatEditText) mRootView.findViewById(R.id.register_lastname);
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first name: for example "  A " trims to length 1 and stays
                // invalid, while "Li" is valid.
                mValidLastName = s.toString().trim().length() >= 2;
            }
        });

		mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.register_phone_number);
		// Clearing the field resets the colour to the default but leaves mValidPhonenumber as the
		// last formatNumber pass set it.
		mPhoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0){
					mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
				}

			}
		});
        // Leaving the field re-formats it. The guards skip this while the activity is finishing or
        // after onDestroyView has cleared mPhoneNumber, since formatNumber recolours that view.
        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    if (getActivity() != null && !getActivity().isFinishing() && mPhoneNumber != null)
                        mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                }
            }
        });
		mEmail = (AppCompatEditText) mRootView.findViewById(R.id.register_email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mValidEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches();
            }
        });

		mTermsCheckbox = (CheckBox)mRootView.findViewById(R.id.terms_checkbox);
        mTermsContainer = (ViewGroup)mRootView.findViewById(R.id.terms_container);
        // Tapping anywhere on the terms row toggles the checkbox, not just the box itself.
        mTermsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked());
            }
        });
		TextView termsText = (TextView) mRootView.findViewById(R.id.terms_condition_text);
		// LinkMovementMethod makes the links inside the terms text clickable.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		mButton = (Button) mRootView.findViewById(R.id.register_continue);
		mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
				// Each name and email flag follows its field's current text; the phone flag is
				// recomputed here.
				if (mValidPhonenumber && mValidEmail && mValidFirstName && mValidLastName && mTermsCheckbox.isChecked()){
					final Bundle bundle = new Bundle();
					final String phoneNumber = mPhoneNumber.getText().toString().trim();
					// The phone-verify-only flag is false in every path below. This bundle, which
					// also carries the phone number, is the one sent by both registration paths.
					bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
					bundle.putString(getString(R.string.bundle_phone_number), phoneNumber);
                    //user is already logged in, so update their info and go to phone verification
                    if (currentUser != null){
                        //show the loader
                        showLoader("loading");
                        //update user data
                        Backend.getDefault().getUserManager().getUserRepository().updateUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(), phoneNumber.trim(), mEmail.getText().toString().trim(), null, null, new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                hideLoader("loading");
                                // The update path builds a fresh bundle carrying only the
                                // verify-only flag, not the phone number, and passes false as the
                                // final NavigationEvent argument where the registration paths pass
                                // true.
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                                // navigate to phone verification
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));

                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                // Failure details go to BaseFragment.showError, and the user stays
                                // on this screen.
                                showError(t);
                            }
                        });

                    }else if (getArguments() != null) {
                        // No user is logged in here, so this fragment must have been opened with
                        // arguments naming the login provider. Without them, or if neither the
                        // Facebook nor the Google flag is set, pressing continue does nothing.
                        if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
                            showLoader("loading");
                            // The Facebook id and token come from the fragment arguments; the
                            // trimmed form values are passed in the order first name, last name,
                            // email, phone.
                            Backend.getDefault().getUserManager().registerFacebookUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(), mEmail.getText().toString().trim(), phoneNumber.trim(), getArguments().getString(getString(R.string.bundle_facebook_id)), getArguments().getString(getString(R.string.bundle_facebook_token)), new ObjectCallback<User>() {
                                @Override
                                public void onSuccess(final User object) {
                                    // The loader is hidden before the company lookup starts.
                                    // Navigation below does not wait for that lookup, so the
                                    // company preference may be written after the next screen is
                                    // already showing.
                                    hideLoader("loading");
                                    //request the company for this user
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String) object.getId(), new ObjectCallback<Company>() {
                                        @Override
                                        public void onSuccess(Company company) {
                                            //store the company to be used in other parts of the app
                                            try {
                                                // The company is stored as the JSON text of its map.
                                                // A conversion error is only printed, and a failed
                                                // lookup leaves the preference as it was.
                                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(company.toMap())).toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });
                                    // The returned user is added to the outer bundle, which is
                                    // final so these callbacks can use it alongside the phone
                                    // number.
                                    bundle.putSerializable(getString(R.string.bundle_model), object);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    hideLoader("loading");
                                    // Shows a generic error dialog; the exception itself is not
                                    // shown or logged in this path.
                                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.error_title))
                                            .setMessage(getString(R.string.error_something_went_wrong))
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        }else if (getArguments().getBoolean(getString(R.string.bundle_google_login))){
                            showLoader("loading");
                            // Mirrors the Facebook path with the Google id and token, except that
                            // this path logs the error and does not add the user to the bundle
                            // before navigating.
                            Backend.getDefault().getUserManager().registerGoogleUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(), mEmail.getText().toString().trim(), phoneNumber.trim(), getArguments().getString(getString(R.string.bundle_google_id)), getArguments().getString(getString(R.string.bundle_google_token)), new ObjectCallback<User>() {
                                @Override
                                public void onSuccess(final User object) {
                                    hideLoader("loading");
                                    //request the company for this user
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String) object.getId(), new ObjectCallback<Company>() {
                                        @Override
                                        public void onSuccess(Company company) {
                                            //store the company to be used in other parts of the app
                                            try {
                                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(company.toMap())).toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });
                                    // Navigates with the outer bundle, which holds the verify-only
                                    // flag and the phone number.
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    hideLoader("loading");
                                    Log.e(TAG, "onError: " + e);
                                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.error_title))
                                            .setMessage(getString(R.string.error_something_went_wrong))
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
				}else{
					// Which field failed is not reported. The terms message appears only when the
					// box is unchecked, and the toast appears every time.
					if (!mTermsCheckbox.isChecked())
						showMessage(getString(R.string.terms_not_accepted));
					Toast.makeText(getActivity(), "something is invalid", Toast.LENGTH_SHORT).show();
				}
            }
        });
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views are cleared once the view is gone; the phone focus listener checks mPhoneNumber
		// for null before using it.
		mRootView = null;
		mMenuToolbar = null;
		mFirstName = null;
		mLastName = null;
		mPhoneNumber = null;
		mEmail = null;
		mButton = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Returning here also skips the prefill and the toolbar setup below.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

        // When the terms text resource is empty, the terms row is hidden and the box is
        // pre-checked, so the continue check does not block on it.
        if ("".equals(getString(R.string.terms_condition))){
            mTermsContainer.setVisibility(View.GONE);
            mTermsCheckbox.setChecked(true);
        }

		// Arguments take precedence over currentUser: when both exist, only the argument data is
		// used to prefill.
		if (getArguments() != null){
			mFirstName.setText(getArguments().getString(getString(R.string.bundle_first_name)));
            // setText above has already run the watcher, which sets the flag for two or more
            // trimmed characters. This check can only set it to true, for example for "Ann"
            // (length 3).
            if (mFirstName.getText().toString().length() > 2)
                mValidFirstName = true;
			// The empty default keeps a missing last name out of the field and out of the provider
			// label built below.
			mLastName.setText(getArguments().getString(getString(R.string.bundle_last_name), ""));
            if (mLastName.getText().toString().length() > 2)
                mValidLastName = true;
			// setText runs the email watcher, so mValidEmail already reflects this prefilled
			// address.
			mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
            if (Patterns.EMAIL_ADDRESS.matcher(mEmail.toString().trim()).matches())
                    mValidEmail = true;

			// Google is checked first here, so if both flags are set the Google styling is
			// applied, while the continue handler tries Facebook first.
			if (getArguments().getBoolean(getString(R.string.bundle_google_login))){
                // The other provider's button and the intro text are hidden, and the chosen
                // provider's button is restyled with its icon, brand colour and the user's name,
                // with its background removed.
                mFacebook.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                TextView google = (TextView) mGoogle.findViewById(R.id.register_google_text);
                google.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                google.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                google.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
                mGoogle.setBackground(null);
            } else if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))){
                mGoogle.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                TextView fb = (TextView) mFacebook.findViewById(R.id.register_facebook_text);
                fb.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon_blue), null, null, null);
                fb.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                fb.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
                mFacebook.setBackground(null);
            }

			//request permission to read the device phone number
			TelephonyManager telephonyManager = (TelephonyManager)getActivity().getApplicationContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			// Both READ_PHONE_STATE and READ_SMS must be granted before reading the line number.
			// The request result is not handled here, so the number is only filled on a later
			// call once the permissions are granted.
			if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
					android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED){
				// Runtime permission requests exist only from API 23. Below that, permissions come
				// from install time, so the denied branch only skips reading the number.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					getActivity().requestPermissions(mPermissions, 0);
				}
			}

			else if (telephonyManager.getLine1Number() != null && !telephonyManager.getLine1Number().isEmpty()){
				// The device number is only placed in the field; formatNumber is not called, so
				// the phone flag stays as it was until focus leaves the field or continue is
				// pressed.
				mPhoneNumber.setText(telephonyManager.getLine1Number().trim());
			}
		}else if (currentUser != null){
            // setText runs the name and email watchers, so those flags follow the user's stored
            // values, while the phone flag waits for formatNumber.
            mFirstName.setText(currentUser.getFname());
            mLastName.setText(currentUser.getLastName());
            mPhoneNumber.setText(currentUser.getPhoneNumber());
            mEmail.setText(currentUser.getEmail());
            // The user's type string selects the styling. Any type other than "google" or
            // "facebook" leaves both provider buttons and the intro text visible.
            if ("google".equals(currentUser.getType())){
                mFacebook.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                TextView google = (TextView) mGoogle.findViewById(R.id.register_google_text);
                google.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                google.setText(currentUser.getFname() + " " + currentUser.getLastName());
                google.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
                mGoogle.setBackground(null);
            }else if ("facebook".equals(currentUser.getType())){
                mGoogle.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                TextView fb = (TextView) mFacebook.findViewById(R.id.register_facebook_text);
                fb.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon_blue), null, null, null);
                fb.setText(currentUser.getFname() + " " + currentUser.getLastName());
                fb.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
                mFacebook.setBackground(null);
            }
        }

		// Reached on every path that passes the early return, including when there are no
		// arguments and no current user.
		mMenuToolbar.setTitle(R.string.title_register);
		mMenuToolbar.setMode(ToolbarMode.BACK);
		mMenuToolbar.setLogo(R.drawable.back_arrow);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Parses the text with mCountry as the default region. A valid number sets the flag, restores
	 * the default colour and returns the E.164 form. An invalid or unparsable number clears the
	 * flag, turns the field red and returns the input unchanged; for example "abc" throws
	 * NumberParseException and "abc" is returned. Because it recolours mPhoneNumber, it must only
	 * run while the view exists.
	 */
	private String formatNumber(String phoneNumber) {
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber parsedNumber;

		try {
			// libphonenumber uses the region only for numbers without a leading "+"; a number such
			// as "+44…" is parsed by its own country code whatever mCountry holds.
			parsedNumber = phoneNumberUtil.parse(phoneNumber, mCountry);
			if (phoneNumberUtil.isValidNumber(parsedNumber)){
				mValidPhonenumber = true;
				mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
				// E.164 is the leading "+" followed by the country code and digits, with no
				// spaces, and this is the form sent to the backend.
				phoneNumber = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }else{
				mValidPhonenumber = false;
				mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            }
		} catch (NumberParseException e) {
			mValidPhonenumber = false;
			mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
		}
		return phoneNumber;
	}
}
