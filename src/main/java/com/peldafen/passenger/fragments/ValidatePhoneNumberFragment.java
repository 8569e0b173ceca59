/*
 * Lets the user confirm their phone number by entering an SMS code, and then moves on to the next
 * screen. Once the code field holds exactly the configured code length, either typed or filled in
 * by an SmsEvent, the field is disabled and a progress dialog is shown. The current user is then
 * fetched and verifyPhone is called on it. On success the cached user is marked verified and
 * navigation depends on mVerifyOnly and the host activity; on failure an error dialog appears.
 * EventBus events arrive only between onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.SmsEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/**
 * Fragment allowing the user to validate his phone with SMS code.
 */
public class ValidatePhoneNumberFragment extends BaseFragment {

    private static final String TAG = "ValidatePhoneNumber";
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mCode;
    private TextView mPhoneNumber;
    private TextView mChangeNumber;
    private TextView mResend;
    /**
     * A new dialog is created for each verification attempt, and both callbacks dismiss the one
     * made most recently.
     */
    private ProgressDialog mPDialog;
    /**
     * Filled asynchronously in onCreate and read only by the change-number link, so it is null
     * until that lookup succeeds.
     */
    private User currentUser;
    /**
     * Read from the arguments in onActivityCreated. When true, success leads to the profile
     * fragment in MainActivity or to gotoMain in LoginActivity; when false it always calls
     * gotoMain on a LoginActivity.
     */
    private boolean mVerifyOnly = false;

    public static ValidatePhoneNumberFragment getInstance() {
        return new ValidatePhoneNumberFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The error branch is empty, so a failed lookup just leaves currentUser null.
        Backend.getDefault().getUserManager().getUserRepository().getCurrentUser(new ObjectCallback<User>() {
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
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_validate_phone_number, container, false);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mCode = (AppCompatEditText) mRootView.findViewById(R.id.validate_code);
        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("test", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("test", "onTextChanged");
            }

            @Override
            public void afterTextChanged(final Editable s) {
                Log.e("test", "afterTextChanged");
                // Fires only at exactly sms_code_length characters; if that length were 4, "123"
                // does nothing and "1234" starts verification.
                if (s.length() == getActivity().getResources().getInteger(R.integer.sms_code_length)) {

                    // Disabling the field stops further edits from starting a second verification
                    // while this one runs; both callbacks re-enable it.
                    mCode.setEnabled(false);
                    mPDialog = new ProgressDialog(getActivity());
                    mPDialog.setMessage("Code wordt gecontrolleerd");
                    mPDialog.setCancelable(false);
                    mPDialog.setIndeterminate(false);
                    mPDialog.show();

                    // The code is copied to a String now because the Editable can still change
                    // before the asynchronous calls use it.
                    final String token = s.toString();

                    // One callback serves both the user lookup and verifyPhone, so either failure
                    // shows the same wrong-code dialog.
                    final ObjectCallback<User> verifyPhoneCallback = new ObjectCallback<User>() {
                        @Override
                        public void onSuccess(User user) {
                            // mCode is cleared in onDestroyView, and the view can be gone by the
                            // time the response arrives.
                            if (mCode != null) {
                                mCode.setEnabled(true);
                            }
                            mPDialog.dismiss();
                            // If the response has no user or the phone is still unverified, the
                            // dialog is dismissed and the field re-enabled, but no message is
                            // shown and the screen stays.
                            if (user != null && user.isPhoneVerified()) {
                                Toast.makeText(getContext(), "Success", Toast.LENGTH_SHORT).show();
                                // Updates the repository's cached user so later reads see the
                                // verified state without another fetch.
                                Backend.getDefault().getUserManager().getUserRepository().getCachedCurrentUser().setPhoneVerified(true);
                                if (mVerifyOnly) {
                                    if (getActivity() instanceof MainActivity) {
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_profile_fragment, R.id.container, animlist, false));
                                    } else if (getActivity() instanceof LoginActivity) {
                                        ((LoginActivity) getActivity()).gotoMain();
                                    }
                                } else {
                                    ((LoginActivity) getActivity()).gotoMain();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            mPDialog.dismiss();
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.error_title)
                                    .setMessage(R.string.error_wrong_code)
                                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            if (mCode != null) {
                                mCode.setEnabled(true);
                            }
                        }
                    };

                    // The user is fetched from the UserManager at submit time rather than taken
                    // from currentUser, so this path does not depend on the onCreate lookup.
                    Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                        @Override
                        public void onSuccess(User object) {
                            object.verifyPhone(token, verifyPhoneCallback);
                        }

                        @Override
                        public void onError(Throwable t) {
                            verifyPhoneCallback.onError(t);
                        }
                    });

                }

            }
        });

        mPhoneNumber = (TextView) mRootView.findViewById(R.id.validate_phone_number);

        mResend = (TextView) mRootView.findViewById(R.id.validate_resend);

        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The resend request uses the UserManager's current user id, so it works even
                // while currentUser is still null.
                Backend.getDefault().getUserManager().getUserRepository().resendPhoneToken(Backend.getDefault().getUserManager().getCurrentUserId(), new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.sms_resend)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }

                    @Override
                    public void onError(Throwable t) {
                        showError(t);
                    }
                });
            }
        });

        mChangeNumber = (TextView) mRootView.findViewById(R.id.validate_change_number);

        mChangeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentUser is set asynchronously in onCreate and stays null on error; until the
                // lookup succeeds this click does nothing.
                if (currentUser == null) return;
                // Users of type "password" go to email registration through a back-stacked
                // transaction, so Back returns here; all other types post a navigation event
                // instead.
                if ("password".equals(currentUser.getType())) {
                    RegisterEmailFragment registerEmailFragment =
                            RegisterEmailFragment.getInstance();

                    // The four animlist entries map in order to enter, exit, popEnter and popExit.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(animlist.get(0), animlist.get(1),
                                    animlist.get(2), animlist.get(3))
                            .replace(R.id.container, registerEmailFragment)
                            .addToBackStack(null)
                            .commit();
                } else {
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, false));
                }
            }
        });

        return mRootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These view references are dropped with the view; the verify callbacks null-check mCode
        // because of this.
        mRootView = null;
        mMenuToolbar = null;
        mChangeNumber = null;
        mResend = null;
        mCode = null;
        mPhoneNumber = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mMenuToolbar.setTitle(R.string.title_validate_number);
        mMenuToolbar.clearLogo();
        mMenuToolbar.setMode(ToolbarMode.CANCEL);
        // Without arguments, the phone number text stays at its layout default and mVerifyOnly
        // stays false.
        if (getArguments() != null) {
            String phoneNumber = getArguments().getString(getString(R.string.bundle_phone_number));
            mPhoneNumber.setText(phoneNumber);
            mVerifyOnly = getArguments().getBoolean(getString(R.string.bundle_phone_verify_only));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribe to events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribe from events
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * setText triggers afterTextChanged, so an SMS code of the right length starts verification
     * automatically. Events only arrive while resumed, when the view exists.
     */
    @Subscribe
    public void onEvent(SmsEvent event) {
        if (event.mCode != null) {
            mCode.setText(event.mCode);
        }
    }

    /**
     * A CancelEvent received while this screen is visible replaces it with the payment settings
     * fragment.
     */
    @Subscribe
    public void onEvent(CancelEvent event) {
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
    }
}
