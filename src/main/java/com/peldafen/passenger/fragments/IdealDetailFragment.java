/*
 * Shows one saved bank payment record and lets the user rename it, delete it, or mark it as the
 * default payment method. The record arrives serialized in the arguments, and onActivityCreated
 * fills the views from it before attaching the listeners. The default choice lives in a shared
 * preference holding a record id, which the switch writes and clears and which deletion also
 * clears. Saving and deleting call the backend asynchronously and pop this screen only on success
 * and only while the fragment is still added.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class IdealDetailFragment extends BaseFragment {

    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    /**
     * Set from the arguments in onActivityCreated and read everywhere after that; the fragment
     * must be created with this argument, since nothing below checks it for null.
     */
    private PaymentData mBankData;
    private TextView mBankNumber;
    private TextView mName;
    private AppCompatEditText mDescription;
    private ViewGroup mRemove;
    private Switch mDefaultSwitch;
    private Button mButton;
    private ImageView mIcon;


    public static IdealDetailFragment getInstance(){
        return new IdealDetailFragment();
    }

    public IdealDetailFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_ideal_details, container, false);
        mToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        mBankNumber = (TextView)mRootView.findViewById(R.id.bank_number);
        mName = (TextView)mRootView.findViewById(R.id.bank_description);
        mIcon = (ImageView)mRootView.findViewById(R.id.bank_icon);
        mDescription = (AppCompatEditText)mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch)mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button)mRootView.findViewById(R.id.button);
        mRemove = (ViewGroup)mRootView.findViewById(R.id.remove_container);

        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setTitle(R.string.title_ideal_detail);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if(getArguments() != null){
            mBankData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_ideal_bank));
        }

        // The switch starts on only when the stored default id equals this record's id; it is set
        // before its listener is attached further down, so this initial state does not write the
        // preference again.
        String defaultPaymentDataId = Application.getPrefString(R.string.shared_pref_default_paymentmethod,"");
        if(defaultPaymentDataId.equals(mBankData.getId())){
            mDefaultSwitch.setChecked(true);
        }

        // Without a card number the label keeps whatever text the layout gives it.
        if(!Utils.isNull(mBankData.getCardNumber())) {
            mBankNumber.setText(mBankData.getCardNumber());
        }
        mName.setText(mBankData.getHolderName());
        mDescription.setText(mBankData.getLabel());

        // A brand that is a full web address is loaded as an image with Picasso; any other brand
        // becomes a drawable name, e.g. "Some Bank" turns into "some_bank", and a missing brand
        // falls back to the generic ideal drawable.
        if(!Utils.isNull(mBankData.getBrand()) && Patterns.WEB_URL.matcher(mBankData.getBrand()).matches()){
            Picasso.with(getActivity()).load(mBankData.getBrand()).into(mIcon);
        }else{
            int resId = !Utils.isNull(mBankData.getBrand()) ?
                    Application.getSharedInstance().getResId(mBankData.getBrand().
                            replace(" ", "_").toLowerCase(), "drawable") :
                    R.drawable.ideal;

            mIcon.setImageResource(resId);
        }

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited label, trimmed of surrounding spaces, is written straight into the
                // record's data map, so the save below sends it.
                mBankData.getData().put("label", mDescription.getText().toString().trim());
                // The tag must match the one hidden in both callbacks, otherwise the loader stays
                // visible.
                showLoader("loading");

                mBankData.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoader("loading");
                        // Popped only if still attached, because the reply can arrive after the
                        // user has left the screen.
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
                // Deletion must be confirmed; the negative button has no listener and simply
                // closes the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_paymentdata)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBankData.destroy(new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // After the backend delete succeeds, the record is also
                                        // passed to Application.deletePaymentData, and the default
                                        // preference is removed when the switch shows this record
                                        // as the default, so no stale id stays behind.
                                        Application.getSharedInstance().deletePaymentData(mBankData);
                                        if (mDefaultSwitch.isChecked()) {
                                            Application.removePref(R.string.shared_pref_default_paymentmethod);
                                        }
                                        if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        // On failure nothing local changes and the screen stays
                                        // open.
                                        showError(t);
                                    }
                                });
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Attached last, so only user toggles reach it: switching on stores this record's id as
        // the default, and switching off removes the preference whatever id it held.
        mDefaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, mBankData.getId());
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
