/*
 * Puts a map screen and an order screen into one container through this fragment's child fragment
 * manager, with the order screen stacked above the map. Back presses from the host are passed on
 * to the order child. Permission results are passed on to the map child. Both forwarding methods
 * read the child manager set in onCreate, so they rely on onCreate having run first.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;

public class MainFragment extends BaseFragment{
    private ViewGroup mRootView;
    private View mContainer;
    /**
     * Child manager that owns the map and order fragments. Both forwarding methods loop over its
     * fragments.
     */
    private FragmentManager mFragmentManager;
    private View mMapcontainer;

    public static MainFragment getInstance() {
        MainFragment mainFragment = new MainFragment();
        return mainFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child manager, not the activity's, ties the map and order fragments to this
        // fragment's own lifecycle and saved state.
        mFragmentManager = getChildFragmentManager();
        MapFragment mapFragment = MapFragment.getInstance();
        OrderFragment orderFragment = OrderFragment.getInstance();
        // Replace puts the map in first and add stacks the order fragment above it. A recreated
        // fragment keeps the children restored from its saved state.
        if (savedInstanceState == null)
            mFragmentManager.beginTransaction().replace(R.id.container, mapFragment, "map").add(R.id.container, orderFragment, "order").commit();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_main, container, false);
        mMapcontainer = mRootView.findViewById(R.id.map_container);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
     * Every OrderFragment among the children gets the back press. With no such child the call does
     * nothing.
     */
    public void backPressed(){
        for (Fragment fragment: mFragmentManager.getFragments()){
            if(fragment instanceof OrderFragment){
                ((OrderFragment) fragment).backPressed();
            }
        }
    }

    /**
     * After the default handling, each MapFragment child receives the same request code,
     * permissions and results unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment: mFragmentManager.getFragments()){
            if(fragment instanceof MapFragment){
               ((MapFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
