/*
 * Lists the selectable banks and, when one is tapped, creates and saves a new payment record for
 * the current user before moving on to the payment setup screen. onCreate reads the payment method
 * id from the arguments and builds the adapter. onCreateView inflates the list and toolbar, and
 * onActivityCreated then wires the adapter and tap handler, which needs both to exist. The next
 * screen receives the chosen bank's issuer id and the saved record's id.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.BankAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.HashMap;

public class IdealBankSelectFragment extends BaseFragment {

    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    private ListView mList;
    private BankAdapter mAdapter;
    /**
     * Payment method id from the arguments; it stays null if none were passed and is then handed
     * to the new record as null.
     */
    private String mPaymentMethodId;

    public static IdealBankSelectFragment getInstance(){
        return new IdealBankSelectFragment();
    }

    public IdealBankSelectFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
        }

        // Built in onCreate rather than onCreateView, so the same adapter instance is reused if
        // the view is recreated; the false flag is passed unchanged to Application.getBanks.
        mAdapter = new BankAdapter(getActivity(), Application.getBanks(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_ideal_banks, container, false);
        mToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        mList = (ListView)mRootView.findViewById(R.id.ideal_banks_list);

        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(R.string.title_ideal);

        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The record starts from an empty map; its id is read only inside the save
                // callback below, after the save has succeeded, which is why the next screen is
                // opened there.
                final PaymentData paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<String, Object>());
                paymentData.setPaymentMethodId(mPaymentMethodId);
                paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

                // The tapped row is captured at click time as a map whose issuer_id entry is what
                // the setup screen needs.
                final HashMap<String, String> map = mAdapter.getItem(position);

                paymentData.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // A reply after the user left opens nothing.
                        if (!isAdded()) return;
                        IdealSetupFragment next = IdealSetupFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.bundle_issuer_id), map.get("issuer_id"));
                        bundle.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
                        next.setArguments(bundle);
                        // Added to the back stack so Back returns to this list; the four
                        // animations are read from animlist in the base fragment, which must hold
                        // at least four entries.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                .addToBackStack(null)
                                .replace(R.id.container, next).commit();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On failure the user stays on the list, and tapping again creates a fresh
                        // record.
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
