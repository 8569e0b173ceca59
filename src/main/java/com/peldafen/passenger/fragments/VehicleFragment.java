/*
 * Lists the vehicle types offered for a ride and hands the chosen one to the order summary. The
 * list data comes from the "vehicles" parcelable list in the arguments, loaded in
 * onActivityCreated when no filled adapter exists, or is passed in through setData. The adapter
 * outlives the view, so after view recreation it is reattached to the new ListView instead of
 * reloaded. Tapping an item writes its fields into the arguments bundle and posts a navigation
 * event carrying that bundle.
 */
package com.peldafen.passenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.VehicleAdapter;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment allowing to get a list of Vehicles for a Ride
 */
public class VehicleFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private ListView mVehicleItems;
    /**
     * Kept across onDestroyView so a recreated view can reuse the loaded vehicles.
     */
    private VehicleAdapter mAdapter;
    private String mRideId;
    /**
     * The single footer view of the current ListView; inflated lazily and dropped with the view.
     */
    private ViewGroup mFooter;

    public static VehicleFragment getInstance() {
        return new VehicleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the given vehicles in the list, adding the footer once.
     */
    public void setData(List<VehicleType> vehicles) {
        // Each call builds a new adapter, replacing any earlier data. mVehicleItems must already
        // exist, so this only works after onCreateView.
        mAdapter = new VehicleAdapter(getActivity(), vehicles);
        if (mFooter == null && mVehicleItems.getFooterViewsCount() < 1) {
            mFooter = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.vehicle_list_footer, null, false);
        }
        if (mVehicleItems.getFooterViewsCount() < 1) {
            // The footer is not selectable, and no header views are added, so a click position
            // always equals the adapter index. It is added before setAdapter, which older Android
            // versions require.
            mVehicleItems.addFooterView(mFooter, "footer", false);
        }
        mVehicleItems.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_vehicle, container, false);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mVehicleItems = (ListView) mRootView.findViewById(R.id.vehicle_list);
        mVehicleItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The fragment's own arguments bundle is filled with the chosen vehicle's fields
                // and passed on as the next screen's data.
                Bundle bundle = getArguments();
                bundle.putString(getString(R.string.bundle_vehicle_type), mAdapter.getItem(position).getTag());
                bundle.putLong(getString(R.string.bundle_price), mAdapter.getItem(position).getAmount());
                bundle.putInt(getString(R.string.vehicle_max), Integer.valueOf(mAdapter.getItem(position).getMaxPeople()));
                bundle.putInt(getString(R.string.vehicle_min), mAdapter.getItem(position).getMinPeople());
                bundle.putBoolean(getString(R.string.bundle_fixed_price), mAdapter.getItem(position).isFixedAmount());
                bundle.putString(getString(R.string.vehicle_type_id), mAdapter.getItem(position).getIcon());

                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, bundle));
            }
        });

        return mRootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        mMenuToolbar = null;
        mVehicleItems = null;
        // The footer belonged to the old list; the next view inflates its own.
        mFooter = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setTitle(R.string.title_pick_vehicle);
        // A missing or empty adapter triggers a load from the arguments. For example, after the
        // view is recreated with an adapter holding three items, that adapter is reattached
        // instead.
        if (mAdapter == null || mAdapter.isEmpty()) {
            ArrayList<VehicleType> vehicleTypes = getArguments().getParcelableArrayList("vehicles");
            if (vehicleTypes != null) {
                setData(vehicleTypes);
            }
        } else {
            // The new ListView starts without a footer, so the footer is set up again as in
            // setData before the existing adapter is attached.
            if (mFooter == null && mVehicleItems.getFooterViewsCount() < 1) {
                mFooter = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.vehicle_list_footer, null, false);
            }
            if (mVehicleItems.getFooterViewsCount() < 1) {
                mVehicleItems.addFooterView(mFooter, "footer", false);
            }
            mVehicleItems.setAdapter(mAdapter);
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
