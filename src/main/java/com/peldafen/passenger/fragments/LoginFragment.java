/*
 * Drives the login screen, offering Facebook, Google and email with password sign-in against the
 * app's backend. Each route first gets credentials (a Facebook Graph "me" request, a Google
 * sign-in result delivered through onActivityResult, or the two text fields), then calls the
 * matching login method of the backend user manager. Every successful login then fetches the
 * user's company and stores it in shared preferences, may push the device language, and posts a
 * NavigationEvent that opens the main activity or phone validation. A 401 from a social login
 * offers registration with the profile prefilled. onCreate must run before onActivityResult, since
 * it creates the Facebook callback manager.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.UserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen fragment. It casts its host to LoginActivity to get the Google client and to
 * BaseActivity for the online check, so it must be hosted by an activity of both kinds.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Log tag used by most log calls here; the Facebook cancel and error callbacks log under
     * "login" instead.
     */
    private static final String TAG = "LoginFragment";
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;

    private View mFacebook;
    private View mGoogle;
    private AppCompatEditText mEmail;
    private AppCompatEditText mPassword;
    private Button mButton;
    private TextView mForgotPassword;

    /**
     * Receives the Facebook login activity result forwarded from onActivityResult and dispatches
     * it to the FacebookCallback registered in onCreate.
     */
    private CallbackManager mCallbackManager;
    /**
     * Created lazily by mPerformGoogleLogin on its first retry and reused afterwards, bound to the
     * looper of the thread that first needed it, which is the main thread for a button tap.
     */
    private Handler mHandler;
    /**
     * Taken from the host LoginActivity in onCreate; the Google sign-in intent is built only once
     * this client reports that it is connected.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed to startActivityForResult for Google sign-in; onActivityResult compares
     * against it to tell the Google result apart from results meant for Facebook.
     */
    public static final int RC_SIGN_IN = 9001;



    /**
     * Returns a new fragment with no arguments; all listeners and clients are set up later in
     * onCreate and onCreateView.
     */
    public static LoginFragment getInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised with the application context before the callback manager is
        // created and the shared LoginManager is used just below.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        // The callback is registered on the shared LoginManager; it fires only after
        // onActivityResult hands the Facebook result to mCallbackManager.
        com.facebook.login.LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.e(TAG, "onSuccess: login success " + loginResult);


                // A successful Facebook login yields only a token, so a Graph "me" request fetches
                // the profile: its id goes to the backend, and its name and email prefill
                // registration if the backend answers 401.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    final JSONObject jsonObject,
                                    GraphResponse response) {
                                Log.e(TAG, "onCompleted: request complete " + response);
                                // On a Graph error no backend login is tried; the error text from
                                // the response is shown in a dialog instead.
                                if(response.getError() == null) {
                                    String id = jsonObject.optString("id");
                                    showLoader("loading");
                                    // The backend checks the Facebook id together with the
                                    // Facebook access token string; the loader shown just above is
                                    // hidden in both the success and error callbacks.
                                    Backend.getDefault().getUserManager().loginFacebook(id, loginResult.getAccessToken().getToken(), new UserRepository.LoginCallback<User>() {
                                        @Override
                                        public void onSuccess(final AccessToken token, final User currentUser) {
                                          Log.e(TAG, "onSuccess: backend login ");
                                            hideLoader("loading");
                                            // The company fetch runs alongside the language step
                                            // below, and navigation does not wait for it. On
                                            // success the company map is turned into a JSON object
                                            // and its string is stored under the company
                                            // preference key; an error leaves the stored value as
                                            // it was.
                                            Backend.getDefault().getUserManager().getUserRepository().getCompany((String) currentUser.getId(), new ObjectCallback<Company>() {
                                                @Override
                                                public void onSuccess(Company object) {
                                                    try {
                                                        Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable t) {

                                                }

                                            });
                                            // The device language is pushed to the backend only
                                            // when it is non-empty and differs, ignoring case,
                                            // from the stored one. Navigation then waits for that
                                            // update; a failed update goes on all the same.
                                            String lang = Locale.getDefault().getLanguage();
                                            // Example: device language "de" and stored "DE" are
                                            // equal ignoring case, so navigation happens at once;
                                            // a stored "EN" sends "DE" to the backend first.
                                            if (!lang.isEmpty() && !lang.equalsIgnoreCase(currentUser.getLanguage())) {
                                                Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(lang.toUpperCase(), new VoidCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        // A verified phone leads straight to the main
                                                        // activity; otherwise the phone validation fragment
                                                        // replaces the container content, given the stored
                                                        // phone number and the verify-only flag.
                                                        if (currentUser.isPhoneVerified()) {
                                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                                        } else {
                                                            Bundle b = new Bundle();
                                                            b.putString(getString(R.string.bundle_phone_number), currentUser.getPhoneNumber());
                                                            b.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, b));
                                                        }
                                                    }

                                                    // A failed language update does not keep the
                                                    // user from going on.
                                                    @Override
                                                    public void onError(Throwable t) {
                                                        onSuccess();
                                                    }
                                                });

                                            } else if (currentUser.isPhoneVerified()) {
                                                // Same navigation choice as inside the language
                                                // callback, taken at once when no language update is
                                                // needed.
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                            } else {
                                                Bundle b = new Bundle();
                                                b.putString(getString(R.string.bundle_phone_number), currentUser.getPhoneNumber());
                                                b.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, b));
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            hideLoader("loading");
                                            // Only an APIError with status 401 leads to the
                                            // register offer; other API errors end here with the
                                            // loader hidden and no message.
                                            if(t instanceof APIError) {
                                                if(401 == ((APIError) t).getStatusCode()) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setMessage(getString(R.string.error_no_account))
                                                            .setPositiveButton(getString(R.string.button_register), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    // Splitting on a single space gives a one-element
                                                                    // array for a name with no space, so only the first
                                                                    // name is set, and doubled spaces produce empty
                                                                    // middle pieces.
                                                                    String[] list = jsonObject.optString("name").split(" ");

                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString(getString(R.string.bundle_first_name),list[0]);
                                                                    // With three or more parts the loop runs i from 2 to
                                                                    // the length, each time overwriting the same key
                                                                    // with list[i-1], so the last part wins: "Ana Maria
                                                                    // Silva" stores first name "Ana" and last name
                                                                    // "Silva".
                                                                    if(list.length > 2) {
                                                                        int i = 2;
                                                                        while (i <= list.length) {
                                                                            bundle.putString(getString(R.string.bundle_last_name),list[i-1]);
                                                                            i++;
                                                                        }
                                                                    } else if(list.length == 2) {
                                                                        bundle.putString(getString(R.string.bundle_last_name),list[1]);
                                                                    }
                                                                    // Besides the name, the bundle passes the Graph
                                                                    // email and id, the Facebook token and a
                                                                    // Facebook-login flag to the validate fragment;
                                                                    // optString yields an empty string when a field such
                                                                    // as email was not returned.
                                                                    bundle.putString(getString(R.string.bundle_email),jsonObject.optString("email"));
                                                                    bundle.putString(getString(R.string.bundle_facebook_id),jsonObject.optString("id"));
                                                                    bundle.putString(getString(R.string.bundle_facebook_token),loginResult.getAccessToken().getToken());
                                                                    bundle.putBoolean(getString(R.string.bundle_facebook_login),true);
                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true,bundle));
                                                                }
                                                            })
                                                            .setNegativeButton(getString(R.string.button_cancel), null)
                                                            .show();
                                                }
                                            } else if(!((BaseActivity) getActivity()).isOnline()) {
                                                // The connection dialog appears only for errors that
                                                // are not an APIError while the host reports being
                                                // offline; other such failures end without a
                                                // message.
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(getString(R.string.error_no_connection))
                                                        .setNeutralButton(android.R.string.ok, null)
                                                        .show();
                                            }

                                        }
                                    });
                                } else {

                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(response.getError().getErrorMessage())
                                            .setNeutralButton(android.R.string.ok, null)
                                            .show();
                                    Log.e(TAG, "onCompleted: error" + response.getError());
                                }
                            }
                        });
                // Sends the Graph request in the background; onCompleted above receives its
                // response.
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                // Cancelling the Facebook login only logs; the user sees no message.
                Log.e("login", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("login", "error");
                // SDK-level Facebook login failures show the exception's localized message.
                new AlertDialog.Builder(getActivity())
                        .setMessage(exception.getLocalizedMessage())
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        });

        // The Google API client belongs to the host LoginActivity; this fragment only reads its
        // connection state and builds the sign-in intent from it.
        mGoogleApiClient = ((LoginActivity)getActivity()).getGoogleApiClient();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mFacebook = mRootView.findViewById(R.id.login_facebook);
        mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so the offline case shows the connection dialog
                // and the Facebook flow is never started.
                if (!((BaseActivity) getActivity()).isOnline()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.error_no_connection))
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                } else {
                    List<String> permissionNeeds = new ArrayList<String>();
                    permissionNeeds.add("public_profile");
                    permissionNeeds.add("email");
                    // Passing the fragment makes the Facebook result arrive in this fragment's
                    // onActivityResult; the email permission is requested so the Graph response
                    // can prefill registration.
                    com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, permissionNeeds);
                }
            }
        });

        mGoogle = mRootView.findViewById(R.id.login_google);
        mGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the runnable so that a tap made before the Google client connects
                // is retried rather than dropped.
                mPerformGoogleLogin.run();
            }
        });
        mEmail = (AppCompatEditText)mRootView.findViewById(R.id.login_email);


        mPassword = (AppCompatEditText)mRootView.findViewById(R.id.login_email_password);
        // The email login button is visible only while the password field holds at least one
        // character, and is GONE when it is empty.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    // mButton is assigned a few lines below, still inside onCreateView, so it is
                    // set before any typing reaches this watcher.
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.GONE);
                }
            }
        });

        mButton = (Button)mRootView.findViewById(R.id.login_email_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading("login");
                // Email and password go to the backend exactly as typed, without trimming.
                Backend.getDefault().getUserManager().loginDefault(mEmail.getText().toString(), mPassword.getText().toString(), new UserRepository.LoginCallback<User>() {
                    @Override
                    public void onSuccess(final AccessToken token, final User currentUser) {
                        stopLoading("login");
                        // As in the social logins, the company is fetched and stored in the
                        // background without delaying navigation.
                        Backend.getDefault().getUserManager().getUserRepository().getCompany((String) currentUser.getId(), new ObjectCallback<Company>() {
                            @Override
                            public void onSuccess(Company object) {
                                try {
                                    Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable t) {

                            }

                        });
                        String lang = Locale.getDefault().getLanguage();
                        if(!lang.isEmpty() && !lang.equalsIgnoreCase(currentUser.getLanguage())) {
                            Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(lang.toUpperCase(), new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    // Same rule as the other routes: a verified phone opens the
                                    // main activity, otherwise phone validation gets the stored
                                    // phone number and the verify-only flag.
                                    if(currentUser.isPhoneVerified()) {
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                    } else {
                                        Bundle b = new Bundle();
                                        b.putString(getString(R.string.bundle_phone_number),currentUser.getPhoneNumber());
                                        b.putBoolean(getString(R.string.bundle_phone_verify_only),true);
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true,b));
                                    }
                                }

                                // A failed language update does not keep the user from
                                // going on.
                                @Override
                                public void onError(Throwable t) {
                                    onSuccess();
                                }
                            });

                        }else if(currentUser.isPhoneVerified()) {
                            EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                        } else {
                            // Unlike the language-update branch above, which passes the phone
                            // number, this bundle carries the trimmed email to the phone
                            // validation fragment.
                            Bundle b = new Bundle();
                            b.putString(getString(R.string.bundle_email),mEmail.getText().toString().trim());
                            b.putBoolean(getString(R.string.bundle_phone_verify_only),true);
                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true,b));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        stopLoading("login");
                        if (t instanceof APIError) {
                            Log.e(TAG, "onError: " + ((APIError) t).getName());
                            // A 401 status or an UnauthorizedException both count as no account;
                            // the status code is checked for null first, so comparing the boxed
                            // value never unboxes null.
                            if((((APIError) t).getStatusCode() != null && ((APIError) t).getStatusCode() == 401) || t instanceof RestAdapter.UnauthorizedException)  {
                                // An UnauthorizedException shows only the no-account text; a plain
                                // 401 APIError puts the server message first, as "<server
                                // message>, <no-account text>".
                                if(t instanceof RestAdapter.UnauthorizedException) {
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString(R.string.error_no_account))
                                            .setNeutralButton(android.R.string.ok, null)
                                            .show();
                                } else {
                                    String msg = ((APIError) t).getMessage();
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(msg + ", " + getString(R.string.error_no_account))
                                            .setNeutralButton(android.R.string.ok, null)
                                            .show();
                                }

                            } else if(((APIError) t).getStatusCode() != null && ((APIError) t).getStatusCode() == 403) {
                                // A 403 opens phone validation with the trimmed email but without
                                // the verify-only flag that the other phone validation bundles
                                // set.
                                Bundle b = new Bundle();
                                b.putString(getString(R.string.bundle_email),mEmail.getText().toString().trim());
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true,b));
                            }
                        } else if(getActivity() != null && (!((BaseActivity) getActivity()).isOnline())) {
                            // Here getActivity is checked for null before the cast, and the dialog
                            // appears only when the host is still attached and reports being
                            // offline.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.error_no_connection))
                                    .setNeutralButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                });
            }
        });

        mForgotPassword = (TextView)mRootView.findViewById(R.id.login_forgot_password);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgot password forwards whatever is in the email field, trimmed, together with
                // the verify-only flag.
                Bundle b = new Bundle();
                b.putString(getString(R.string.bundle_email),mEmail.getText().toString().trim());
                b.putBoolean(getString(R.string.bundle_phone_verify_only),true);
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_forgot_password_fragment, R.id.container, animlist, true,b));
            }
        });
        return mRootView;
    }

    private void startLoading(String tag) {
    }

    private void stopLoading(String tag) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar is configured only while the activity is alive; mMenuToolbar was found in
        // onCreateView, which runs before this method.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(R.string.title_login);
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG,"onActivityResult: ok "+resultCode +" "+requestCode);
        // Google results are matched by RC_SIGN_IN; every other request code, including
        // Facebook's, goes to mCallbackManager, which calls the FacebookCallback registered in
        // onCreate.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns a Google sign-in result into a backend login: on success the Google account id and ID
     * token go to loginGoogle, otherwise a Google-failure dialog is shown.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
       Log.e(TAG, "handleSignInResult: "+result.isSuccess() + " "+result.getStatus() );
        if (result.isSuccess()) {
            // Signed in with Google, now log in at the backend.
            showLoader("loading");
            // The backend receives the Google account id and its ID token; the loader shown above
            // is hidden by the company request below whichever way it ends.
            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new UserRepository.LoginCallback<User>() {
                @Override
                public void onSuccess(final AccessToken token, final User currentUser) {
                    Log.e(TAG, "onSuccess: accestoken " );
                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String) currentUser.getId(), new ObjectCallback<Company>() {
                        @Override
                        public void onSuccess(Company object) {
                            // In this route the loader stays up until the company fetch answers,
                            // whereas the Facebook route hides it as soon as the backend login
                            // returns.
                            hideLoader("loading");
                            try {
                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            }
                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loading");
                        }

                    });
                    String lang = Locale.getDefault().getLanguage();
                    // Same language rule and navigation choice as the other two login routes,
                    // passing the stored phone number when the phone is not verified.
                    if(!lang.isEmpty() && !lang.equalsIgnoreCase(currentUser.getLanguage())) {
                        Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(lang.toUpperCase(), new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                if(currentUser.isPhoneVerified()) {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                } else {
                                    Bundle b = new Bundle();
                                    b.putString(getString(R.string.bundle_phone_number),currentUser.getPhoneNumber());
                                    b.putBoolean(getString(R.string.bundle_phone_verify_only),true);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true,b));
                                }
                            }

                            // A failed language update does not keep the user from going
                            // on.
                            @Override
                            public void onError(Throwable t) {
                                onSuccess();
                            }
                        });

                    } else if(currentUser.isPhoneVerified()) {
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                    } else {
                        Bundle b = new Bundle();
                        b.putString(getString(R.string.bundle_phone_number),currentUser.getPhoneNumber());
                        b.putBoolean(getString(R.string.bundle_phone_verify_only),true);
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true,b));
                    }

                }

                @Override
                public void onError(Throwable t) {
                    // In this route both the 401 register offer and the offline check sit inside
                    // the APIError branch; a 401 is tested with a null check on the status code
                    // first.
                    if (t instanceof APIError) {
                        hideLoader("loading");
                        Log.e(TAG, "onError: "+t.getClass());
                        if (((APIError) t).getStatusCode() != null && 401 == ((APIError) t).getStatusCode()) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.error_no_account))
                                    .setPositiveButton(getString(R.string.button_register), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The Google display name is split as the Facebook
                                            // name is: the first part becomes the first name, the
                                            // last of three or more parts becomes the last name,
                                            // and a single word sets no last name.
                                            String list[] = result.getSignInAccount().getDisplayName().split(" ");

                                            Bundle b = new Bundle();
                                            b.putString(getString(R.string.bundle_first_name), list[0]);
                                            if(list.length > 2) {
                                                int i=2;
                                                while (i <= list.length) {
                                                    b.putString(getString(R.string.bundle_last_name),list[i-1]);
                                                    i++;
                                                }
                                            } else if(list.length ==2){
                                                b.putString(getString(R.string.bundle_last_name),list[1]);
                                            }
                                            // The registration bundle carries the Google email,
                                            // account id and ID token plus a Google-login flag for
                                            // the validate fragment.
                                            b.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                                            b.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                                            b.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                                            b.putBoolean(getString(R.string.bundle_google_login), true);
                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, b));
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.button_cancel), null)
                                    .show();
                        } else if (!((BaseActivity) getActivity()).isOnline()) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.error_no_connection))
                                    .setNeutralButton(android.R.string.ok, null)
                                    .show();
                        }

                    }
                }
            });
        } else {
            // Any unsuccessful Google result, including a cancelled sign-in, shows the generic
            // Google failure dialog.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.error_google_login_failed))
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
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

    // Starts the Google sign-in, retrying every 200 ms until the API client is connected.
    Runnable mPerformGoogleLogin = new Runnable() {
        @Override
        public void run() {
            // Once connected, the sign-in intent is started from the fragment, so its result
            // returns through this fragment's onActivityResult with RC_SIGN_IN.
            if (mGoogleApiClient.isConnected()) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                if (mHandler == null) {
                    mHandler = new Handler();
                }

                // Removing any pending copy first keeps at most one retry queued, so repeated taps
                // while disconnected do not stack up; polling then repeats every 200 ms with no
                // limit until the client connects.
                mHandler.removeCallbacks(mPerformGoogleLogin);
                mHandler.postDelayed(mPerformGoogleLogin, 200);
            }
        }
    };
}
