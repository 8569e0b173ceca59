/*
 * Shows one on-account payment entry passed in through the fragment's arguments and lets the user
 * edit its description, make it the default method, or delete it. Views are looked up in
 * onCreateView, and all data binding and listeners are set in onActivityCreated. Save writes the
 * trimmed description into the model's data map, saves it remotely and pops back on success.
 * Remove asks for confirmation, destroys the entry remotely, then drops it from the application's
 * list and clears the default preference if this entry was the default. The default switch writes
 * to shared preferences as soon as it is toggled, apart from saving.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class OnAccountDetailsFragment extends BaseFragment{
    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    private TextView mDebtorName;
    private TextView mStatus;
    private AppCompatEditText mDescription;
    private Switch mDefaultSwitch;
    /**
     * Read from the arguments in onActivityCreated, and every later step there and in the
     * listeners uses it. The fragment must therefore be created with arguments that hold it under
     * that key.
     */
    private PaymentData mDebtorData;
    private Button mSave;
    private ViewGroup mRemove;

    public static OnAccountDetailsFragment getInstance() {
        return new OnAccountDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_on_account_details, container, false);
        mDebtorName = (TextView)mRootView.findViewById(R.id.debtor_name);
        mStatus = (TextView)mRootView.findViewById(R.id.status);
        mDescription = (AppCompatEditText)mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch)mRootView.findViewById(R.id.is_default_switch);
        mSave = (Button)mRootView.findViewById(R.id.button);
        mRemove = (ViewGroup)mRootView.findViewById(R.id.remove_container);
        mToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setTitle(R.string.title_on_account_details);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        if(getArguments() != null) {
            mDebtorData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal)); //use the same bundle type as paypal
        }
        // The stored default id sets the switch's first state. Because the change listener is
        // attached further down, this setChecked does not write the preference back.
        String defaultPayment = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "");
        if(defaultPayment.equals(mDebtorData.getId())){
            mDefaultSwitch.setChecked(true);
        }
        mDebtorName.setText(mDebtorData.getHolderName());
        mStatus.setText(mDebtorData.getOnAccountStatus());
        // The description field is filled only when Utils.isNull rejects the label. Otherwise it
        // keeps its layout content.
        if (!Utils.isNull(mDebtorData.getLabel())){
            mDescription.setText(mDebtorData.getLabel());
        }

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited description goes into the raw data map under "label" before save, so
                // the save carries it. The "loading" loader is shown here and hidden by the same
                // key in both callbacks.
                mDebtorData.getData().put("label", mDescription.getText().toString().trim());
                showLoader("loading");
                mDebtorData.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoader("loading");
                        // Popping happens only while the fragment is still attached, since a late
                        // reply may find no activity.
                        if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loading");
                        showError(t);
                    }
                });
            }
        });

        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button has no listener, so it only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.delete_paymentdata)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                  mDebtorData.destroy(new VoidCallback() {
                                      @Override
                                      public void onSuccess() {
                                          // Local cleanup runs only after the server delete
                                          // succeeds. If the switch shows this entry as the
                                          // default, the preference is cleared so it does not keep
                                          // pointing at a removed id.
                                          Application.getSharedInstance().deletePaymentData(mDebtorData);
                                          if(mDefaultSwitch.isChecked()){
                                              Application.removePref(R.string.shared_pref_default_paymentmethod);
                                          }
                                          if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                                      }

                                      @Override
                                      public void onError(Throwable t) {
                                          // On a failed delete the local list and the default
                                          // preference stay unchanged.
                                          showError(t);
                                      }
                                  });
                            }})
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });

        // Switching on stores this entry's id as the default, replacing whichever id was stored.
        // Switching off removes the default preference altogether, not just this entry's claim.
        mDefaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, mDebtorData.getId());
                }else{
                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
