/*
 * Shows a saved payment card passed in the arguments as a serialized PaymentData, and lets the
 * user relabel it, mark it as default or delete it. The default choice lives only in a shared
 * preference holding a card id. The switch starts checked when that preference matches this card,
 * and toggling it writes or removes the preference. Save puts the trimmed label into the card's
 * data map before calling card.save. Delete asks for confirmation before calling card.destroy, and
 * both return to the previous screen on success.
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
import android.widget.ImageView;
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

public class CreditcardDetailFragment extends BaseFragment {

    private ViewGroup mRootView;
    private TextView mCardDescription, mCardHolder, mCardNumber, mExpireDate;
    private ImageView mBrand;
    private AppCompatEditText mDescription;
    private Button mButton;
    private Switch mDefaultSwitch;
    /**
     * Read from the arguments in onActivityCreated. When there are no arguments it stays null and
     * the display block is skipped.
     */
    private PaymentData card;

    private ViewGroup mRemoveContainer;

    private MenuToolbar mToolbar;

    public static CreditcardDetailFragment getInstance(){
        return new CreditcardDetailFragment();
    }

    public CreditcardDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_details, container, false);
        mCardHolder = (TextView) mRootView.findViewById(R.id.card_holder);
        mCardNumber = (TextView) mRootView.findViewById(R.id.creditcard_card_number);
        mExpireDate = (TextView) mRootView.findViewById(R.id.expire_date);
        mCardDescription = (TextView) mRootView.findViewById(R.id.card_description);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button2);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mRemoveContainer = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        mBrand = (ImageView) mRootView.findViewById(R.id.card_brand);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getArguments() != null){
            card = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_creditcard));
        }

        mToolbar.setTitle(R.string.title_creditcard_details);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if(card != null){
            mCardHolder.setText(card.getHolderName());
            mCardNumber.setText(card.getCardNumber());
            // The label fields are written only for a non-null label, so the layout's own text
            // remains otherwise.
            if(card.getLabel() != null) {
                mCardDescription.setText(card.getLabel());
                mDescription.setText(card.getLabel());
            }
            mExpireDate.setText(card.getExpireDate());
            // The switch is set before its listener is attached below, so this initial check does
            // not write the preference again.
            if(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(card.getId())){
                mDefaultSwitch.setChecked(true);
            }
            String card_logo = card.getBrand();
            // A brand without the "ady_card_" prefix gets it, so "visa" becomes "ady_card_visa",
            // which is looked up by name among mipmap resources. When Utils.isNull reports no
            // resource, the generic creditcard drawable is shown.
            if(card_logo != null && !card.getBrand().startsWith("ady_card_")) {
                card_logo = String.format("ady_card_%s", card.getBrand());
            }
            int resId = Application.getSharedInstance().getResId(card_logo, "mipmap");
            if(!Utils.isNull(resId)){
                mBrand.setImageResource(resId);
            }else{
                mBrand.setImageResource(R.drawable.creditcard);
            }

        }

        mDefaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    // Checking stores this card's id as the default. Unchecking removes the
                    // preference entirely.
                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, card.getId());
                }else{
                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                }
            }
        });

        mRemoveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card is destroyed only after the user confirms. The negative button has no
                // listener and just closes the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_paymentdata).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        card.destroy(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                // The card is removed from the local cache only after the backend
                                // delete succeeds. A failed delete leaves the screen as it is,
                                // with the error shown.
                                Application.getSharedInstance().deletePaymentData(card);
                                // The switch mirrors whether this card is the default, so when it
                                // is checked the preference is cleared and no default is left
                                // pointing at the deleted card.
                                if(mDefaultSwitch.isChecked()){
                                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                                }
                                // The reply can arrive after the fragment has left, so the back
                                // stack is popped only while it is still added.
                                if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onError(Throwable e) {
                                showError(e);
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.no, null).show();
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label goes into the card's data map under "label", so the save call that
                // follows carries it.
                card.getData().put("label", mDescription.getText().toString().trim());
                showLoader("loading");
                card.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // The loader is hidden first on both paths. Returning to the previous
                        // screen happens only on success and only while the fragment is still
                        // added.
                        hideLoader("loading");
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
