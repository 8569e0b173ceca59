/*
 * Shows a registration form and, when a user is already logged in, reuses the same form to edit
 * that user's data, sending either kind of data to the backend through the user manager. onCreate
 * prepares the country flag adapter and asks the user manager for the logged-in user, storing the
 * result in currentUser. onCreateView binds the views and attaches text watchers that keep one
 * validity flag per field. onActivityCreated switches the form into edit mode when currentUser is
 * already set, and the continue button uses the flags, the terms checkbox and the loader state to
 * either update the user or register a new one. On success it posts a navigation event to the
 * phone validation screen; formatNumber is the only code that sets the phone validity flag.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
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
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register option for a user, sending his data to the backend. When a user is already
 * logged in, the same screen is used to edit his data.
 */
public class RegisterEmailFragment extends BaseFragment {

    /**
     * Log tag, used only when registration fails with an error other than the user-exists case.
     */
    private static final String TAG = "REGISTEREMAILFRAGMENT";

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    /**
     * Input fields whose trimmed text is read again on every continue click, so the validity flags
     * below only summarise them.
     */
    private AppCompatEditText mFirstName, mLastName, mPhoneNumber, mEmail, mPassword;
    private ImageView mFlag;
    private FlagAdapter mAdapter;
    /**
     * Region code used as the default region when parsing the phone number, for example "NL". It
     * changes whenever a flag is picked from the adapter.
     */
    private String mCountry;

    private ViewGroup mSocialContainer, mTermsContainer;
    private Button mContinue;
    private TextView mTopText;
    private CheckBox mTermsCheckbox;
    /**
     * Logged-in user delivered by the isLoggedIn callback; null means the form is a new
     * registration.
     */
    private User currentUser;
    /**
     * Per-field validity flags, recalculated by the text watchers and, for the phone, by
     * formatNumber. The continue click reads them without revalidating the fields.
     */
    private boolean mValidEmail, mValidFirstName, mValidLastName, mValidPhoneNumber, mValidPassword;

    public RegisterEmailFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches no arguments, so the email pre-fill in onActivityCreated only happens when a caller
     * sets arguments on the fragment itself.
     */
    public static RegisterEmailFragment getInstance() {

        RegisterEmailFragment fragment = new RegisterEmailFragment();
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built from the countries string array; each item is a region code that is
        // also used to look up a drawable with the same name.
        mAdapter = new FlagAdapter
                (getActivity(), getActivity()
                        .getResources().getStringArray(R.array.countries));
        // Every new fragment starts with the NL region. The preference written by the flag picker
        // is not read here.
        mCountry = "NL";
        // The result arrives through a callback, and onActivityCreated checks currentUser. Edit
        // mode is therefore only applied when this callback has run before that point; an error
        // leaves currentUser null and the form stays in registration mode.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {

            @Override
            public void onSuccess(User object) {

                currentUser = object;

            }

            @Override
            public void onError(Throwable t) {

            }

        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);


        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mSocialContainer = (ViewGroup) mRootView.findViewById(R.id.social_container);
        // The social login options belong to the shared register layout and are hidden for the
        // email form.
        mSocialContainer.setVisibility(View.GONE);
        mTopText = (TextView) mRootView.findViewById(R.id.register_text);

        mFlag = (ImageView) mRootView.findViewById(R.id.register_phone_flag);
        // Tapping the flag opens a list of countries. Picking one swaps the flag image, sets the
        // parsing region and saves the choice as a preference.
        mFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Picasso.with(getActivity()).
                                        load(mAdapter.getResId(mAdapter.getItem(which), "drawable"))
                                        .into(mFlag);
                                mCountry = mAdapter.getItem(which);
                                Application.setPrefString(R.string.phone_country, mAdapter.getItem(which));

                                // When a number is already entered, it is parsed again under the
                                // new region. This updates the phone validity flag and the text
                                // colour, which can change for the same digits when the country
                                // changes.
                                if (!mPhoneNumber.getText().toString().trim().isEmpty() && mPhoneNumber != null) {

                                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));

                                }

                            }
                        });
                builder.show();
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

                // A name is valid at two or more characters after trimming, so "  A " fails and
                // "Al" passes. The last name watcher below uses the same rule.
                if (s.toString().trim().length() >= 2) {

                    mValidFirstName = true;

                } else {

                    mValidFirstName = false;
                }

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

                if (s.toString().trim().length() >= 2) {

                    mValidLastName = true;

                } else {

                    mValidLastName = false;
                }

            }
        });


        mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.register_phone_number);
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field resets the red error colour only. mValidPhoneNumber keeps its
                // last value until formatNumber runs again.
                if (s.length() == 0) {
                    mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                }
            }
        });
        // Leaving the field normalises the number. The activity check avoids resolving colours
        // through a finishing or detached activity. Calling setText here also fires the watcher
        // above.
        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && getActivity() != null && !getActivity().isFinishing() && mPhoneNumber != null) {

                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));

                }
            }
        });

        mPassword = (AppCompatEditText) mRootView.findViewById(R.id.register_password);
        // Masks the password. Resetting the typeface afterwards keeps the field in the default
        // font instead of the one the transformation may switch to.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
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

                // A password is valid at six or more characters after trimming, so "abc12" fails
                // and "abc123" passes.
                if (s.toString().trim().length() >= 6) {

                    mValidPassword = true;

                } else {

                    mValidPassword = false;
                }

            }
        });


        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.register_email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Validity follows Android's built-in email pattern applied to the trimmed text.
                if (Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches()) {

                    mValidEmail = true;

                } else {

                    mValidEmail = false;
                }

            }
        });


        mTermsCheckbox = (CheckBox) mRootView.findViewById(R.id.terms_checkbox);
        mTermsContainer = (ViewGroup) mRootView.findViewById(R.id.terms_container);
        // The whole terms row toggles the checkbox, so tapping the label works like tapping the
        // box.
        mTermsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked());
            }
        });

        final TextView termsText = (TextView) mRootView.findViewById(R.id.terms_condition_text);
        // Lets links inside the terms text respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());


        mContinue = (Button) mRootView.findViewById(R.id.register_continue);
        mContinue.setText(R.string.button_register);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reformats first, so the phone flag judges the number as it stands now.
                mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                // In edit mode, currentUser != null skips the field flags entirely. Both paths
                // still need the terms box checked and no "loading" loader showing, which prevents
                // a second submit while a request is pending.
                if (((mValidFirstName && mValidLastName && mValidPhoneNumber && mValidEmail) || currentUser != null)
                        && !isLoaderShowing("loading") && mTermsCheckbox.isChecked()) {

                    // The phone value is read after the reformat, so it is the E.164 form when
                    // valid and the raw trimmed text otherwise.
                    final String phone = mPhoneNumber.getText().toString().trim();

                    if (currentUser != null) {

                        // Both update branches below share this loader and the done callback; the
                        // too-short branch shows a message and never calls done.
                        showLoader("loading");
                        VoidCallback done = new VoidCallback() {

                            @Override
                            public void onSuccess() {

                                hideLoader("loading");

                                Bundle b = new Bundle();
                                b.putString(getString(R.string.bundle_phone_number), phone);

                                // No stored default payment method means the validation screen
                                // gets verify-only false. Any stored value sets it to true.
                                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                                    b.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                                } else {
                                    b.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                }

                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, b));

                            }

                            @Override
                            public void onError(Throwable t) {

                                hideLoader("loading");
                                showError(t);

                            }

                        };


                        // Edit mode hides the password field, so it is usually empty and the
                        // update sends a null password. A non-empty password is only sent when it
                        // also passes the six-character rule.
                        if (!mPassword.getText().toString().trim().isEmpty() && mValidPassword) {
                            String password = mPassword.getText().toString().trim();

                            Backend.getDefault().getUserManager().getUserRepository().updateUser(
                                    mFirstName.getText().toString().trim(),
                                    mLastName.getText().toString().trim(),
                                    phone.trim(),
                                    mEmail.getText().toString().trim(),
                                    password,
                                    null,
                                    done);
                        } else {

                            if (!mPassword.getText().toString().trim().isEmpty()) {
                                showMessage(getString(R.string.password_too_short));

                            } else {

                                Backend.getDefault().getUserManager().getUserRepository().updateUser(
                                        mFirstName.getText().toString().trim(),
                                        mLastName.getText().toString().trim(),
                                        phone.trim(),
                                        mEmail.getText().toString().trim(),
                                        null,
                                        null,
                                        done);
                            }
                        }

                    } else {

                        // Registration requires a valid password, but the names, phone and email
                        // were already checked by the condition above.
                        if (mValidPassword) {
                            showLoader("loading");
                            Backend.getDefault().getUserManager().registerUser

                                    (mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(),
                                            mEmail.getText().toString().trim(), mPassword.getText().toString().trim(),
                                            phone.trim(), new ObjectCallback<User>() {

                                        @Override
                                        public void onSuccess(User object) {


                                            hideLoader("loading");

                                            // The company is fetched and stored without blocking
                                            // navigation. If this call fails, nothing is stored
                                            // and the user still moves on.
                                            Backend.getDefault().getUserManager().getUserRepository().getCompany((String) object.getId(), new ObjectCallback<Company>() {
                                                @Override
                                                public void onSuccess(Company object) {


                                                    try {

                                                        // Saves the company as a JSON string preference
                                                        // built from its map. A JSONException is only
                                                        // printed and leaves the preference unchanged.
                                                        Application.setPrefString(R.string.shared_pref_company,
                                                                ((JSONObject) JsonUtil.toJson(object.toMap())).toString());

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }

                                                @Override
                                                public void onError(Throwable t) {

                                                }
                                            });

                                            Bundle b = new Bundle();
                                            b.putString(getString(R.string.bundle_phone_number), phone);
                                            b.putBoolean(getString(R.string.bundle_phone_verify_only), false);

                                            // A new registration always goes to phone validation
                                            // with verify-only false. The fourth argument is true
                                            // here and false on the update path.
                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, b));

                                        }


                                        @Override
                                        public void onError(Throwable t) {

                                            hideLoader("loading");

                                            if (t instanceof APIError) {
                                                // Only a 403 with the code USER_EXISTS gets the
                                                // dedicated "email already in use" dialog, and it
                                                // returns before logging. Every other failure shows
                                                // the generic error and is logged below.
                                                if (403 == ((APIError) t).getStatusCode()) {

                                                    if ("USER_EXISTS".equals(((APIError) t).getCode())) {
                                                        new AlertDialog.Builder(getActivity())
                                                                .setMessage(getString(R.string.dialog_email_already_in_use))
                                                                .setPositiveButton(android.R.string.ok, null)
                                                                .show();
                                                        return;
                                                    } else {
                                                        showError(t);
                                                    }
                                                } else showError(t);

                                            } else showError(t);

                                            Log.e(TAG, "onError: " + t);


                                        }
                                    });
                        } else {

                            showMessage(getString(R.string.password_too_short));

                        }

                    }

                } else {

                    // Messages are chosen in a fixed order, so only the first problem found is
                    // shown: terms, names, phone, email, password. When the fields are valid but
                    // the loader is showing, none of these branches match and the tap does
                    // nothing.
                    if (!mTermsCheckbox.isChecked()) {

                        showMessage(getString(R.string.terms_not_accepted));

                    } else if (!mValidLastName || !mValidFirstName) {

                        showMessage(getString(R.string.error_invalid_name));

                    } else if (!mValidPhoneNumber) {

                        showMessage(getString(R.string.error_invalid_phonenumber));

                    } else if (!mValidEmail) {

                        showMessage(getString(R.string.error_invalid_email));

                    } else if (!mValidPassword) {

                        showMessage(getString(R.string.password_too_short));
                    }
                }


            }
        });


        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup is skipped while the activity is finishing, since it only touches views of a
        // screen that is going away.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(R.string.title_register);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);

            mTopText.setText(R.string.register_email_top_text);

            // Edit mode hides the intro text, the terms row and the password field, pre-checks the
            // terms box and fills the fields from the user. The field flags are not needed here
            // because currentUser bypasses them on submit.
            if (currentUser != null) {

                mTopText.setVisibility(View.GONE);
                mTermsContainer.setVisibility(View.GONE);
                mTermsCheckbox.setChecked(true);
                mMenuToolbar.setTitle(R.string.title_edit);
                mFirstName.setText(currentUser.getFname());
                mLastName.setText(currentUser.getLastName());
                // The phone text is set without formatNumber, so the phone colour and flag stay
                // unset until focus leaves the field or continue is pressed.
                mPhoneNumber.setText(currentUser.getPhoneNumber());
                mEmail.setText(currentUser.getEmail());
                mPassword.setVisibility(View.GONE);
                mContinue.setText(R.string.button_save);

            }


            // An empty terms string hides the row and pre-checks the box, so the checkbox
            // condition on submit cannot block the user.
            if ("".equals(getString(R.string.terms_condition))) {

                mTermsContainer.setVisibility(View.GONE);
                mTermsCheckbox.setChecked(true);

            }

            // A passed email is applied last, so it replaces the email filled from currentUser in
            // edit mode.
            if (getArguments() != null) {

                mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));

            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Validates the number for the selected country and returns it in E.164 format when valid.
    private String formatNumber(String phone) {

        // If the number parses and is valid, the field goes to the default colour and the number
        // is formatted as E.164. For example, "0612345678" with region NL, if valid, becomes
        // "+31612345678". An invalid number or a parse failure marks it invalid, turns the text
        // red and returns the input unchanged.
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;

        try {
            phoneNumber = phoneUtil.parse(phone, mCountry);
            if (phoneUtil.isValidNumber(phoneNumber)) {

                mValidPhoneNumber = true;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));

                phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

            } else {

                mValidPhoneNumber = false;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

            }

        } catch (NumberParseException e) {
            mValidPhoneNumber = false;
            mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        }

        // Callers write this value back with setText, so a valid number is shown normalised while
        // an invalid one stays exactly as typed.
        return phone;

    }
}
