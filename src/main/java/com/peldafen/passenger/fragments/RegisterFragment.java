/*
 * Runs a registration screen where a user either types an email address or signs up through
 * Facebook or Google. A social sign-in first tries the backend login: success means the account
 * already exists, so the company record is cached in preferences and a dialog leads on to the main
 * activity, while a backend error sends the profile's name, email, id and token to the validation
 * screen through a navigation event. A valid typed email reveals a continue button that opens
 * RegisterEmailFragment with that address. Sign-in results come back through onActivityResult,
 * which routes Google results by request code and passes all other codes to the Facebook callback
 * manager set up in onCreate. An isLoggedIn query started in onCreate switches the screen into
 * edit mode, whether it replies before or after the view exists.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the email field and the social buttons are shown; the name, phone, password and terms
 * sections of the shared layout are hidden in onCreateView.
 */
public class RegisterFragment extends BaseFragment
{
    // Request code for the Google sign-in activity
    private static final int SIGN_IN_CODE = 9001;

    private String TAG = "RegisterFragment";

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;

    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail;
    private AppCompatEditText mPassword;

    private CallbackManager mCallbackManager;
    private GoogleApiClient mGoogleApiClient;
    private Button mEmailButton;

    private ViewGroup mFBButton;
    private ViewGroup mGoogleButton;
    private ViewGroup mSocialContainer;

    /**
     * Result of the last email pattern check, kept so the back-key and test-button handlers can
     * restore the continue button's visibility without matching the text again.
     */
    private boolean mValidEmail;

    private CheckBox mCheckBox;
    private TextView mTermsText;
    private ViewGroup mTestButton;

    private String mCountry = "NL";
    private ImageView mFlag;
    /**
     * Filled in by the isLoggedIn reply in onCreate and read in onActivityCreated; it stays null
     * when no user is logged in or the reply has not arrived yet.
     */
    private User currentUser;


    /**
     * Returns a new fragment with no arguments; the screen needs none because all its state comes
     * from the login check and user input.
     */
    public static RegisterFragment getInstance()
    {
        return new RegisterFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The SDK must be initialized before the callback manager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        // Receives the Facebook login activity result that onActivityResult forwards for any
        // request code other than SIGN_IN_CODE.
        mCallbackManager = CallbackManager.Factory.create();

        // The callback is registered on the shared LoginManager, so the Facebook button only
        // starts the login and the result is handled here.
        com.facebook.login.LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult)
            {
                Log.e(TAG, "onSuccess: login success " + loginResult);

                // Every later branch hides the loader with the same "loading" key. On cancel and
                // on SDK error the loader is hidden even though this line never ran for that
                // attempt.
                showLoader("loading");

                // Asks the Graph API for the logged-in profile. Only "id", "name" and "email" are
                // read from the reply, through optString, which returns an empty string for a
                // missing key.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response)
                    {
                        Log.e(TAG, "onCompleted: request complete " + response);

                        // Only a null response.getError() counts as success. Any other value has its getErrorMessage()
                        // text shown in a dialog instead.
                        if(response.getError() == null)
                        {
                            final String userId = object.optString("id");

                            // Backend login with the Facebook user id and access token. Success is
                            // taken to mean the account already exists, and an error is taken to
                            // mean it does not, which leads to the registration flow.
                            Backend.getDefault().getUserManager().loginFacebook(userId, loginResult.getAccessToken().getToken(), new UserRepository.LoginCallback<User>() {
                                @Override
                                public void onSuccess(AccessToken token, final User currentUser)
                                {
                                    hideLoader("loading");
                                    Log.e(TAG, "onSuccess: backend login ");

                                    // The company fetch runs on its own: its result is stored as a
                                    // JSON string under shared_pref_company, errors are ignored,
                                    // and the dialog below does not wait for it.
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String)currentUser.getId(), new ObjectCallback<Company>() {
                                        @Override
                                        public void onSuccess(Company company)
                                        {
                                            try
                                            {
                                                Application.setPrefString(R.string.shared_pref_company,JsonUtil.toJson(company.toMap()).toString());
                                            }
                                            catch(JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t)
                                        {

                                        }
                                    });

                                    // A reply after the user left has no screen to show it on.
                                    if(!isAdded()) return;
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.dialog_account_exists_already_title))
                                            .setMessage(getString(R.string.dialog_account_exists_already))
                                            .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Opens the main activity through the event bus
                                                    // instead of navigating directly from this fragment.
                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,R.string.nav_main_activity,getActivity().getApplicationContext()));
                                                }
                                            }).show();

                                }

                                @Override
                                public void onError(Throwable t)
                                {
                                    hideLoader("loading");

                                    Log.e(TAG, "onError: backend error");
                                    // The loader is already hidden above, so leaving early here
                                    // still clears it.
                                    if(!isAdded()) return;

                                    String full_name = object.optString("name");
                                    // Splits on single spaces, and names[0] always exists because
                                    // split returns at least one element, even for an empty name.
                                    // A one-word name stores only a first name, and two words
                                    // store the second as the last name.
                                    String[] names = full_name.split(" ");

                                    Bundle data = new Bundle();
                                    data.putString(getString(R.string.bundle_first_name), names[0]);

                                    // For three or more words the loop writes each word from the
                                    // second onward to the same key, so the last word remains: "a
                                    // b c" stores "a" as first name and "c" as last name, and the
                                    // middle words are dropped.
                                    if(names.length > 2)
                                    {
                                        for(int i=2; i<=names.length;i++)
                                        {
                                            data.putString(getString(R.string.bundle_last_name), names[i-1]);
                                        }
                                    }
                                    else if(names.length == 2)
                                    {
                                        data.putString(getString(R.string.bundle_last_name), names[1]);
                                    }

                                    data.putString(getString(R.string.bundle_email), object.optString("email"));
                                    data.putString(getString(R.string.bundle_facebook_id), object.optString("id"));
                                    data.putString(getString(R.string.bundle_facebook_token), loginResult.getAccessToken().getToken());
                                    // This flag tells the validation screen which social provider
                                    // the id and token belong to.
                                    data.putBoolean(getString(R.string.bundle_facebook_login),true);

                                    // Replaces the screen in R.id.container with the validation
                                    // fragment and passes the prefilled bundle along.
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,R.string.nav_validate_fragment,R.id.container,animlist,true,data));

                                }
                            });



                        }
                        else
                        {
                            hideLoader("loading");
                            Log.e(TAG, "onCompleted: error" + response.getError() );

                            // The Graph reply arrives asynchronously, so the activity may be gone
                            // by the time it comes back; a dialog is only built while the activity
                            // is alive.
                            if(getActivity() != null && !getActivity().isFinishing())
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(response.getError().getErrorMessage())
                                        .setNeutralButton(android.R.string.ok, null)
                                        .show();
                            }

                        }
                    }
                });


                // Sends the request off the calling thread; onCompleted above handles the reply.
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
                Log.e("login", "cancel");
                hideLoader("loading");
            }

            @Override
            public void onError(FacebookException exception)
            {
                Log.e("login", "error");
                hideLoader("loading");

                if(getActivity() != null && !getActivity().isFinishing())
                {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(exception.getLocalizedMessage())
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }

            }
        });

        // The reply can come before or after the view exists. If it comes before, only currentUser
        // is set and onActivityCreated applies edit mode. If it comes after, the branch below
        // applies it, and the null check on mEmail also skips it once onDestroyView has cleared
        // the views.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>(){
            @Override
            public void onSuccess(User user)
            {
                currentUser = user;
                // A reply after onActivityCreated puts the shown screen into edit mode here.
                if (user != null && mEmail != null)
                {
                    mMenuToolbar.setTitle(R.string.title_edit);
                    mGoogleButton.setVisibility(View.GONE);
                    mFBButton.setVisibility(View.GONE);
                    mEmail.setText(user.getEmail());
                }
            }

            @Override
            public void onError(Throwable t)
            {

            }
        });

        // The host activity must be a BaseActivity, or this cast throws ClassCastException; the
        // client is shared with the activity rather than built here.
        mGoogleApiClient = ((BaseActivity)getActivity()).getGoogleApiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_register,container,false);

        mMenuToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        mSocialContainer = (ViewGroup)mRootView.findViewById(R.id.social_container);
        mCheckBox = (CheckBox)mRootView.findViewById(R.id.terms_checkbox);
        mTermsText = (TextView)mRootView.findViewById(R.id.terms_condition_text);

        // Hiding the name, phone and password sections reduces the layout to a single email field
        // for this step.
        mRootView.findViewById(R.id.name_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.phone_container).setVisibility(View.GONE);
        mTestButton = (ViewGroup) mRootView.findViewById(R.id.test_button);
        mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);

        // Tapping outside the fields drops focus from the email field, which restores the social
        // section through its focus listener, and closes the keyboard.
        mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEmail.clearFocus();

                View view = getActivity().getCurrentFocus();

                if (view != null)
                {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        ((TextView)mRootView.findViewById(R.id.register_google_text)).setText(R.string.register_google);
        ((TextView)mRootView.findViewById(R.id.register_facebook_text)).setText(R.string.register_facebook);

        mRootView.findViewById(R.id.terms_container).setVisibility(View.GONE);

        mEmail = (AppCompatEditText)mRootView.findViewById(R.id.register_email);

        // While the email field has focus, the social buttons and register text are hidden to make
        // room for typing, and losing focus brings them back. The test button turns INVISIBLE,
        // which keeps its layout space, and then GONE, which removes it.
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Focus can change while the fragment is being torn down, so the views are only
                // touched while the activity is alive and the root view has not been cleared.
                if(getActivity() != null && !getActivity().isFinishing() && mRootView != null)
                {
                    if (hasFocus)
                    {
                        mSocialContainer.setVisibility(View.GONE);
                        mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                        mTestButton.setVisibility(View.INVISIBLE);

                    } else
                    {
                        mSocialContainer.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                        mTestButton.setVisibility(View.GONE);
                    }
                }
            }
        });


        mEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches())
                {
                    mValidEmail = true;
                    mEmailButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    mValidEmail = false;
                    mEmailButton.setVisibility(View.GONE);
                }
            }
        });

        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done only clears focus and hides the keyboard. Returning true for every action
                // consumes them all, including actions other than Done.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {

                    mEmail.clearFocus();
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

                }

                return true;
            }
        });

        mEmail.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                Log.e(TAG, "onKey: " + event );

                // Only ACTION_UP is handled, so one back press is not processed twice on the down
                // and up events. In the first state, while the social section is hidden, back only
                // leaves typing mode instead of leaving the screen.
                if (KeyEvent.KEYCODE_BACK == keyCode && mSocialContainer.getVisibility() != View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP)
                {
                    mEmail.clearFocus();

                    mSocialContainer.setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);

                    if(!mValidEmail)
                    {
                        mEmailButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        mEmailButton.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                else if (KeyEvent.KEYCODE_BACK == keyCode && mSocialContainer.getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP)
                {
                    getActivity().getSupportFragmentManager().popBackStack();

                    return true;
                }

                return false;
            }
        });

        // Does the same restore as the back key, and also hides the keyboard and this button
        // itself.
        mTestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEmail.clearFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

                mSocialContainer.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                mTestButton.setVisibility(View.GONE);

                if(!mValidEmail)
                {
                    mEmailButton.setVisibility(View.GONE);
                }
                else
                {
                    mEmailButton.setVisibility(View.VISIBLE);
                }
            }
        });



        mFBButton = (ViewGroup)mRootView.findViewById(R.id.register_facebook);

        mFBButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // public_profile and email are the read permissions that let the Graph request
                // return the name and email used for the validation bundle.
                List<String> permissions = new ArrayList<>();
                permissions.add("public_profile");
                permissions.add("email");
                // Passing the fragment makes the login result arrive in this fragment's
                // onActivityResult, which forwards it to mCallbackManager.
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(RegisterFragment.this,permissions);

            }
        });

        mGoogleButton = (ViewGroup)mRootView.findViewById(R.id.register_google);

        mGoogleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The result comes back in onActivityResult under SIGN_IN_CODE and is passed on to
                // handleSignInResult.
                startActivityForResult(signInIntent, SIGN_IN_CODE);

            }
        });



        mEmailButton = (Button) mRootView.findViewById(R.id.register_continue);
        mEmailButton.setText(R.string.button_continue);
        // Starts hidden and only appears once the text watcher above sees a valid email address.
        mEmailButton.setVisibility(View.GONE);

        mEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RegisterEmailFragment fragment = RegisterEmailFragment.getInstance();

                Bundle bundle = new Bundle();
                // The trimmed address is passed on, so the next screen gets the same string that
                // passed the pattern check.
                bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
                fragment.setArguments(bundle);

                // setCustomAnimations takes enter, exit, pop-enter and pop-exit, so animlist must
                // hold at least four entries. addToBackStack lets back return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();

            }
        });

        return mRootView;
    }

    /**
     * Releases the view references so a fragment kept on the back stack does not hold its old view
     * hierarchy. The login callback checks mEmail against null after this point.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mRootView = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mPassword = null;
        mFBButton = null;
        mEmailButton = null;
    }

    /**
     * Runs after onCreateView, so the toolbar and buttons exist here. Edit mode is applied only if
     * the login reply has already set currentUser; a later reply is handled inside the isLoggedIn
     * callback instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() != null && !getActivity().isFinishing())
        {
            mMenuToolbar.setTitle(R.string.title_register);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);

            if(currentUser != null)
            {
                // Edit mode: the title changes, both social buttons are hidden, and the email is
                // filled in. Filling in the email also runs the text watcher, which shows the
                // continue button if the stored address is valid.
                mMenuToolbar.setTitle(R.string.title_edit);
                mGoogleButton.setVisibility(View.GONE);
                mFBButton.setVisibility(View.GONE);

                mEmail.setText(currentUser.getEmail());

            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Google results are identified by SIGN_IN_CODE; every other request code goes to the Facebook
     * callback manager, which picks out its own codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SIGN_IN_CODE)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        else
        {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A failed Google result only logs: no loader is shown and no message appears. On success the
     * backend login decides between the existing-account dialog and the registration flow, the
     * same as the Facebook path.
     */
    private void handleSignInResult(final GoogleSignInResult result)
    {
        Log.d(TAG,"handleSignInResult:" + result.isSuccess());

        if(result.isSuccess())
        {
            showLoader("loading");
            // Backend login with the Google account id and ID token. As with Facebook, success
            // means the account exists and an error leads to registration.
            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new UserRepository.LoginCallback<User>() {
                @Override
                public void onSuccess(AccessToken token, User currentUser)
                {
                    // The company fetch runs on its own: its result is cached as JSON under
                    // shared_pref_company, errors are ignored, and the dialog does not wait for
                    // it.
                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String)currentUser.getId(), new ObjectCallback<Company>() {
                        @Override
                        public void onSuccess(Company company)
                        {
                            try
                            {
                                Application.setPrefString(R.string.shared_pref_company,JsonUtil.toJson(company.toMap()).toString());
                            }
                            catch(JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable t)
                        {

                        }
                    });

                    // An existing account is announced here and the dialog button opens the main
                    // activity. Unlike the Facebook path, the loader is hidden only after the
                    // dialog is shown.
                    // A reply after the user left has no screen to show it on.
                    if(!isAdded()) return;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.dialog_account_exists_already_title))
                            .setMessage(getString(R.string.dialog_account_exists_already))
                            .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Moves to the main activity through the event bus once the
                                    // user confirms.
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,R.string.nav_main_activity,getActivity().getApplicationContext()));
                                }
                            }).show();

                    hideLoader("loading");
                }

                @Override
                public void onError(Throwable t)
                {
                    hideLoader("loading");
                    // The loader is already hidden above, so leaving early here still clears it.
                    if(!isAdded()) return;

                    String full_name = result.getSignInAccount().getDisplayName();
                    // Same name split as the Facebook path: the first word is the first name, and
                    // for two or more words the last word is the last name, so "a b c" gives "a"
                    // and "c".
                    String[] names = full_name.split(" ");

                    Bundle data = new Bundle();
                    data.putString(getString(R.string.bundle_first_name), names[0]);

                    if(names.length > 2)
                    {
                        for(int i=2; i<=names.length;i++)
                        {
                            data.putString(getString(R.string.bundle_last_name), names[i-1]);
                        }
                    }
                    else if(names.length == 2)
                    {
                        data.putString(getString(R.string.bundle_last_name), names[1]);
                    }

                    data.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                    data.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                    data.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                    // Marks the bundle as a Google registration, so the validation screen reads
                    // the google id and token keys instead of the Facebook ones.
                    data.putBoolean(getString(R.string.bundle_google_login),true);

                    // Replaces the screen in R.id.container with the validation fragment and
                    // passes the prefilled bundle along.
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,R.string.nav_validate_fragment,R.id.container,animlist,true,data));

                }
            });

        }
    }
}
