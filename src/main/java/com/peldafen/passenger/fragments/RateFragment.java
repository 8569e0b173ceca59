package com.peldafen.passenger.fragments;

import com.peldafen.passenger.base.BaseFragment;

/**
 * Place of the rating screen in the active ride's data panel; back on the ride screen pops it.
 */
public class RateFragment extends BaseFragment {
}
