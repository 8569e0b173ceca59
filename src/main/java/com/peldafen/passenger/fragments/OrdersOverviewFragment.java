/*
 * Lists the user's active rides and then their past rides in an expandable list, with past rides
 * loaded page by page. onActivityCreated creates the adapter and starts the chain: active rides
 * load first, and only their success triggers the first page of past rides. Scrolling to the
 * bottom asks for the next page, using the adapter's current past count as the skip. The canLoad
 * flag lets only one page request run at a time. Tapping a ride, or the empty card, posts a
 * NavigationEvent on the event bus instead of changing fragments here.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import java.util.List;

public class OrdersOverviewFragment extends BaseFragment{
    private ViewGroup mRootView;
    private ExpandableListView mList;
    private RidesAdapter mAdapter;
    private MenuToolbar mMenuToolbar;
    private CardView mEmptyView;
    /**
     * False at first. It becomes true only after a past page returns at least one ride, or after a
     * page fails. It is cleared before each load triggered by scrolling, so requests never
     * overlap.
     */
    private boolean canLoad;

    public static OrdersOverviewFragment getInstance() {
        return new OrdersOverviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_orders_overview, container, false);
        mList = (ExpandableListView)mRootView.findViewById(R.id.orders_overview_list);
        mMenuToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        mMenuToolbar.setTitle(R.string.title_orders_overview);
        mEmptyView = (CardView)mRootView.findViewById(R.id.emptyview);

        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty card asks whichever component receives navigation events to
                // show the main screen.
                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false));
            }
        });

        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                Bundle bundle = new Bundle();
                // The tapped ride goes into the bundle under the ride key for the detail screen.
                // Returning true marks the click as handled.
                Ride ride = mAdapter.getChild(groupPosition, childPosition);
                bundle.putSerializable(getString(R.string.bundle_ride), ride);
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_active_ride_fragment, R.id.container, animlist, true, bundle));
                return true;
            }
        });

        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning false keeps the list's default expand and collapse on group taps.
                return false;
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen. For example, first 10, visible 5 and total
                // 15 gives 15 == 15. An empty list also matches (0 + 0 == 0), but canLoad is still
                // false then.
                if(firstVisibleItem + visibleItemCount == totalItemCount){

                    // Scroll to bottom
                    if(canLoad && !isErrorShowing()) {
                        canLoad = false;
                        getPastRides();
                    }
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released with the view. The past-rides callback checks mList for null before
        // touching it, since a reply may arrive after this.
        mRootView = null;
        mList = null;
        mMenuToolbar = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is set up for an activity that is absent or already finishing.
        if(getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            showLoader("loading");
            mAdapter = new RidesAdapter(getActivity());
            // The fetch is asynchronous, so the adapter is attached and its groups expanded below
            // before any rides arrive. getPastRides attaches and expands again only if the list
            // still has no adapter.
            getActiveRides();

            if (mAdapter != null && mList.getAdapter() == null) {
                mList.setAdapter(mAdapter);
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    mList.expandGroup(i);
                }
            }

            // The list shows the empty card in its place whenever the adapter reports no items.
            mList.setEmptyView(mEmptyView);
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

    /**
     * First link of the load chain. The loader shown in onActivityCreated is hidden only when
     * getPastRides finishes or either request fails.
     */
    public void getActiveRides(){
        Backend.getDefault().getOrderManager().getRideRepository().getActiveRides(Backend.getDefault().getUserManager().getCurrentUserId(), new ListCallback<Ride>() {
            @Override
            public void onSuccess(List<Ride> rideList) {

                for(Ride ride: rideList){
                    // The payment label is copied onto the ride only when order, payments and
                    // payment method are all present. Other rides keep whatever value they already
                    // had.
                    if (ride.getOrder() != null && ride.getOrder().getPayments() != null && ride.getOrder().getPayments().getPaymentMethod() != null) {
                        ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getLabel());
                    }
                }

                mAdapter.setActiveRidesData(rideList);
                // Continues the chain with the first past page. Its skip is the adapter's past
                // count at that point.
                getPastRides();
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                showError(t);
            }
        });
    }

    public void getPastRides(){
        // With no adapter there is nothing to fill, so only the loader is hidden.
        if(mAdapter == null){
            hideLoader("loading");
        }else{
            // Skip is the number of past rides the adapter holds, so each page starts after those.
            // With 20 loaded, the next request passes 20.
            int skip = mAdapter.getPastCount();
            Backend.getDefault().getOrderManager().getRideRepository().getPastRides(Backend.getDefault().getUserManager().getCurrentUserId(), skip ,new ListCallback<Ride>() {
                @Override
                public void onSuccess(List<Ride> rideList) {

                    for(Ride ride: rideList){
                        if (ride.getOrder() != null && ride.getOrder().getPayments() != null && ride.getOrder().getPayments().getPaymentMethod() != null) {
                            ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getLabel());
                        }
                    }

                    mAdapter.setPastRidesData(rideList);

                    if (mAdapter != null && mList != null && mList.getAdapter() == null) {
                        mList.setAdapter(mAdapter);
                        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                            mList.expandGroup(i);
                        }
                    }

                    // An empty page leaves canLoad false, which stops paging on scroll for good.
                    if(rideList.size() > 0){
                        canLoad = true;
                    }
                    hideLoader("loading");
                }

                @Override
                public void onError(Throwable t) {
                    // A failure turns loading back on so the next scroll to the bottom retries.
                    // The isErrorShowing check blocks that retry while the error is still on
                    // screen.
                    canLoad = true;
                    hideLoader("loading");
                    showError(t);
                }
            });
        }
    }
}
