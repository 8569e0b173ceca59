/*
 * Runs the screen shown before the main activity. On creation it asks the backend whether a
 * session exists. If one does, it stores the user's company as JSON in preferences, may update the
 * stored language, and then opens either the main activity or phone validation. Otherwise the user
 * chooses login or registration, and each choice posts a NavigationEvent on the EventBus that
 * places a fragment in the container. It also starts POI and payment fetches and builds a Google
 * sign-in client whose results it passes to the fragment in the container. EventBus registration
 * follows onResume and onPause, so close-app events reach this screen only while it is in front.
 */
package com.peldafen.passenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.managers.NavigationManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnConnectionFailedListener interface is needed because enableAutoManage takes this activity
 * as the failure listener, but the callback does nothing.
 */
public class LoginActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = "LoginActivity";

    private TextView       mLogin;
    private TextView       mRegister;
    private ViewGroup      mContent;
    private VideoView      mVideoView;
    /**
     * Built and connected in onCreate, returned by getGoogleApiClient, and released in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");

        setContentView(R.layout.activity_login);

        // The returned instance is not kept, and the call runs before any NavigationEvent is
        // posted below.
        NavigationManager.getInstance(this);

        // The check is asynchronous, so the views below are set up before any result arrives. When
        // there is no session the error branch only logs, and the login and register choices stay
        // on screen.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
            @Override
            public void onSuccess(final User user) {

                // The company fetch runs alongside the navigation below rather than before it, so
                // gotoMain may run before the company has been stored. If the fetch fails, the
                // preference is left as it was.
                Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                    @Override
                    public void onSuccess(Company object) {
                        try {

                            // The company is turned into a map and then into JSON text. A
                            // JSONException is only printed, so nothing is written.
                            JSONObject oCompany = (JSONObject) JsonUtil.toJson(object.toMap());
                            Application.setPrefString(R.string.shared_pref_company, oCompany.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
                // When the device language is set and differs from the user's stored language,
                // navigation waits until the upper-cased language has been saved. If that update
                // fails, the user goes on all the same.
                String language = Locale.getDefault().getLanguage();
                // For example, a device language of "nl" and a stored language of "NL" match
                // ignoring case, so no update is sent. A device language of "en" with a stored
                // "NL" sends "EN".
                if(!language.isEmpty() && !language.equalsIgnoreCase(user.getLanguage())){
                    Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(language.toUpperCase(), new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            if(user.isPhoneVerified()) {
                                gotoMain();
                            } else {
                                gotoVerifyPhone(user);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            // An error runs the same branch as success, so the verified or
                            // unverified route is chosen either way.
                            onSuccess();
                        }
                    });

                } else if(!isFinishing()) {
                    // This branch is reached only when the activity is not already finishing. A
                    // verified phone leads to the main activity, and an unverified one leads to
                    // validation with the stored number.
                    if(user.isPhoneVerified()) {
                        Log.e("test", "onSuccess: going to main");
                        gotoMain();
                    } else {
                        Log.e("test", "onSuccess: going to verifyphone");
                        gotoVerifyPhone(user);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                Log.e("test", "onError: niks doen");
            }
        });
        // Each button posts a REPLACEFRAGMENT event that names its target fragment through a nav
        // string resource and places it in R.id.container.
        mLogin = (TextView) findViewById(R.id.login);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_login_fragment, R.id.container, animlist, true));
            }
        });

        mRegister = (TextView) findViewById(R.id.register);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_register_fragment, R.id.container, animlist, true));
            }
        });

        mContent = (ViewGroup) findViewById(R.id.content);

        mVideoView = (VideoView) findViewById(R.id.video_bg);
        // The video is hidden from the start. onResume and onPause still start and pause it,
        // because they only check the field for null.
        mVideoView.setVisibility(View.GONE);

        // fetch all the poi's
        Backend.getDefault().getCompanyManager().getPOIRepository().findAll(new ListCallback<POI>() {
            @Override
            public void onSuccess(List<POI> objects) {
                 Log.e(TAG, "onSuccess: poi fetchall");
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "onError: poi fetchall " + t);
            }
        });
        // Both callbacks here are empty, so these two calls matter only for whatever Application
        // does with the lists itself.
        Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> objects) {

            }

            @Override
            public void onError(Throwable t) {

            }
        }, true);
        Application.getAllPaymentData(new ListCallback<PaymentData>() {
            @Override
            public void onSuccess(List<PaymentData> objects) {

            }

            @Override
            public void onError(Throwable t) {

            }
        }, true);

        // The ID token request uses the string resource google_login_token. Sign-in results come
        // back through onActivityResult with request code LoginFragment.RC_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                .requestEmail()
                .requestIdToken(getString(R.string.google_login_token))
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The number and the verify-only flag go into the bundle under keys taken from string
     * resources, and the bundle travels with the navigation event to the validation fragment.
     */
    private void gotoVerifyPhone(User user) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
        bundle.putBoolean(getString(R.string.bundle_phone_verify_only),true);
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
    }

    /**
     * Calling finish after startActivity removes this screen, so pressing back in the main
     * activity does not return here.
     */
    public void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isRegistered check stops a second registration when onResume runs again without a
        // matching unregister.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        if(mVideoView != null) {
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means events posted while the screen is hidden, such as
        // CloseAppEvent, are not delivered to it.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if(mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRegister = null;
        mLogin = null;
        // stopAutoManage releases the client's link to this activity before the connection is
        // closed.
        mGoogleApiClient.stopAutoManage(this);
        mGoogleApiClient.disconnect();
    }


    @Override
    public void onBackPressed() {
        // Pressing back during phone validation asks for confirmation. Choosing OK logs out and
        // then pops the whole back stack down to entry 0 inclusive, whether or not the logout
        // succeeds, which leaves the bare login screen. Cancel only closes the dialog, and any
        // other fragment posts a plain BACK event instead.
        if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof ValidatePhoneNumberFragment) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.back_validate_warning)
                    .setTitle(R.string.back_validate_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Backend.getDefault().getUserManager().logout(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    LoginActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    LoginActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            });
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
        else
            EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("test", "onActivityResult:" + requestCode);
        // Google sign-in result, handled by the visible login or register fragment
        if (requestCode == LoginFragment.RC_SIGN_IN) {
            // The result is forwarded by hand to whichever fragment currently sits in the
            // container. If that fragment is neither LoginFragment nor RegisterFragment, a result
            // with this request code is dropped. Any other request code goes to the superclass.
            if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment) {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
            } else if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment) {
                ((RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onEvent(CloseAppEvent closeAppEvent){
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage(R.string.close_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity also closes the activities below this one that share its
                        // task affinity.
                        finish();
                        finishAffinity();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public GoogleApiClient getGoogleApiClient(){
        return mGoogleApiClient;
    }
}
