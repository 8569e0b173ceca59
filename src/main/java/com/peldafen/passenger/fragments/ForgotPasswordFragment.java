/*
 * Asks for an email address and sends a password-reset request for it. onCreateView attaches the
 * button listener, which checks the trimmed input against Android's email pattern before calling
 * resetPassword. On success a message appears, and dismissing it pops the back stack.
 * onActivityCreated sets up the toolbar and prefills the field from the bundle_email argument.
 * onDestroyView drops the view references.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.views.MenuToolbar;

public class ForgotPasswordFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mEmail;
    private Button mButton;

    public ForgotPasswordFragment() {

    }

    public static ForgotPasswordFragment getInstance(){
        return new ForgotPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.forgot_password_email);
        mButton = (Button) mRootView.findViewById(R.id.forgot_password_button);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that fails the pattern, such as text without "@", only shows an error
                // message and sends no request.
                if(!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches()) {
                    showMessage(getString(R.string.error_invalid_email));
                }else{
                    showLoader("loading");
                    // The same trimmed text that passed the check is sent.
                    Backend.getDefault().getUserManager().resetPassword(mEmail.getText().toString().trim(), new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            hideLoader("loading");
                            // The reply can arrive after the fragment has left, so the success
                            // message is shown only while the fragment is still added.
                            if(isAdded()){
                                // showMessage returns the dialog, so any way of closing it, not
                                // only a button, returns to the previous screen.
                                showMessage(getActivity().getString(R.string.pasword_reset_successful)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loading");
                            // As on success, a reply after the fragment detached shows nothing.
                            if(!isAdded()) return;
                            if(t instanceof APIError){
                                // Only the exact, case-sensitive USER_NOT_FOUND code gets its own
                                // message. Every other failure goes to showError.
                                if("USER_NOT_FOUND".equals(((APIError) t).getCode())){
                                    showMessage(getString(R.string.user_not_found));
                                }else{
                                    showError(t);
                                }
                            }else{
                                showError(t);
                            }
                        }
                    });
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references releases the view hierarchy while the fragment sits on the
        // back stack. onCreateView builds them again.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mButton = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup is skipped when there is no activity or it is finishing.
        if(getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(R.string.title_forgot_password);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);

            if(getArguments() != null && getArguments().containsKey(getString(R.string.bundle_email))) {
                // The argument fills the field only while it is empty, so text already in the
                // field is kept.
                if(mEmail.getText().toString().length() == 0) {
                    mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
                }
            }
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
}
