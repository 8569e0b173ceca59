/*
 * Routes navigation requests posted on the EventBus into fragment changes and activity switches
 * for whichever activity was bound last. getInstance creates one shared instance, which registers
 * itself with the bus once. Each time a different context is passed, getInstance rebinds that
 * instance's context and support FragmentManager. onEvent(NavigationEvent) dispatches by type to
 * showFragment, addFragments, startActivity or the back handling, and all of them act on the same
 * mFragmentManager. Fragments are chosen by R.string ids used as keys, and each event carries the
 * container view id they are placed into.
 */
package com.peldafen.passenger.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.OrderNextEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.fragments.VehicleFragment;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide navigator that turns NavigationEvent posts into fragment transactions and activity
 * starts. One instance is meant to serve each activity in turn through getInstance.
 */
public class NavigationManager {
    /**
     * Shared instance created lazily by getInstance; it lives on across activity switches and
     * keeps the last bound context.
     */
    private static NavigationManager sInstance = null;
    /**
     * Target of every transaction and back stack query here; getInstance replaces it with the
     * fragment manager of each newly passed activity.
     */
    private FragmentManager mFragmentManager;
    private Context mContext;

    /*
    Constructor, subscribes to the event bus
     */
    public NavigationManager(Context context) {
        // The context must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        // This constructor leaves mContext null, so the first getInstance call always rebinds.
        mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        // Registration happens only here, so the shared instance stays subscribed while
        // getInstance swaps its fragment manager, and each NavigationEvent post reaches onEvent on
        // it.
        EventBus.getDefault().register(this);
    }

    /*
    @param context
    @return instance
    Gets an instance of the NavigationManager
     */
    public static NavigationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NavigationManager(context);
        }
        // Equality here is the context's equals, so passing another activity rebinds, while
        // repeated calls from the same one change nothing; the cast below also requires an
        // AppCompatActivity.
        if (sInstance.mContext == null || !sInstance.mContext.equals(context)) {
            sInstance.mContext = context;
            sInstance.mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        }
        return sInstance;
    }

    /*
    @param fragmentId
    @param layoutId
    @param animations
    @param addToBackStack
    @param args
    Shows a fragment
     */
    public void showFragment(Integer fragmentId, int layoutId, ArrayList<Integer> animations, boolean addToBackStack, Bundle args) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        Fragment fragment = null;

        // The switch keys on R.string ids used as navigation keys, not on their text, and each
        // case takes that fragment class's getInstance result.
        switch (fragmentId) {
            case R.string.nav_main_fragment:
                fragment = MainFragment.getInstance();
                break;
            case R.string.nav_login_fragment:
                fragment = LoginFragment.getInstance();
                break;
            case R.string.nav_about_fragment:
                fragment = AboutFragment.getInstance();
                break;
            case R.string.nav_map_fragment:
                fragment = MapFragment.getInstance();
                break;
            case R.string.nav_order_fragment:
                fragment = OrderFragment.getInstance();
                break;
            case R.string.nav_profile_fragment:
                fragment = ProfileFragment.getInstance();
                break;
            case R.string.nav_register_fragment:
                fragment = RegisterFragment.getInstance();
                break;
            case R.string.nav_validate_fragment:
                fragment = ValidateFBFragment.getInstance();
                break;
            case R.string.nav_forgot_password_fragment:
                fragment = ForgotPasswordFragment.getInstance();
                break;
            case R.string.nav_orders_overview_fragment:
                fragment = OrdersOverviewFragment.getInstance();
                break;
            case R.string.nav_ordersummary_fragment:
                fragment = OrderSummaryFragment.getInstance();
                break;
            case R.string.nav_vehicle_fragment:
                fragment = VehicleFragment.getInstance();
                break;
            case R.string.nav_paymentsettings_fragment:
                fragment = PaymentSettingsFragment.getInstance();
                break;
            case R.string.nav_payment_creditcard_fragment:
                fragment = CreditcardDetailFragment.getInstance();
                break;
            case R.string.nav_active_ride_fragment:
                fragment = ActiveRideFragment.getInstance();
                break;
            case R.string.nav_validate_phone_fragment:
                fragment = ValidatePhoneNumberFragment.getInstance();
                break;
        }

        // Arguments are set only when given, so with null args the fragment keeps whatever
        // arguments it already carries.
        if (args != null) {
            fragment.setArguments(args);
        }

        // Animations are read as 2 ids (enter, exit) or 4 ids (enter, exit, popEnter, popExit);
        // null or any other size leaves the transaction unanimated. They are set before replace so
        // that they apply to it.
        if (animations != null) {
            if (animations.size() == 2) {
                fragmentTransaction.setCustomAnimations(animations.get(0), animations.get(1));
            }
            else if (animations.size() == 4) {
                fragmentTransaction.setCustomAnimations(animations.get(0), animations.get(1), animations.get(2), animations.get(3));
            }
        }

        // Without the back stack this replace cannot be popped, so a later BACK treats the entry
        // below, if any, as the top.
        if (!addToBackStack) {
            fragmentTransaction.replace(layoutId, fragment);

        }
        else {
            // The tag is the class string plus the back stack size plus one: with 2 entries, a
            // MainFragment gets "class com.peldafen.passenger.fragments.MainFragment3". The back
            // stack entry is named with getTag, read after replace was given that tag.
            fragmentTransaction.replace(layoutId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack(fragment.getTag());
            // Debug log of the name given to the new back stack entry.
            Log.e("test", "backstack: " + fragment.getTag());

        }
        // commit schedules the transaction to run on the main thread instead of running it at
        // once, so back stack counts change only after it has run.
        fragmentTransaction.commit();
    }

    /*
    @param stringIds
    @param layoutId
    @param animations
    @param addToBackStack
    Shows multiple fragments
     */
    public void addFragments(ArrayList<Integer> stringIds, int layoutId, List<Integer> animations, boolean addToBackStack) {
        // All fragments go into one transaction, committed once at the end, so they appear
        // together; with addToBackStack they form a single back stack entry that one pop undoes.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        // The first id replaces what the container holds, and each later id is added on top of it
        // in the same container.
        for (int i = 0; i < stringIds.size(); i++) {
            Fragment fragment = null;
            switch (stringIds.get(i)) {
                case R.string.nav_main_fragment:
                    fragment = MainFragment.getInstance();
                    break;
                case R.string.nav_login_fragment:
                    fragment = LoginFragment.getInstance();
                    break;
                case R.string.nav_about_fragment:
                    fragment = AboutFragment.getInstance();
                    break;
                case R.string.nav_map_fragment:
                    fragment = MapFragment.getInstance();
                    break;
                case R.string.nav_order_fragment:
                    fragment = OrderFragment.getInstance();
                    break;
                case R.string.nav_profile_fragment:
                    fragment = ProfileFragment.getInstance();
                    break;
                case R.string.nav_register_fragment:
                    fragment = RegisterFragment.getInstance();
                    break;
                case R.string.nav_validate_fragment:
                    fragment = ValidateFBFragment.getInstance();
                    break;
                case R.string.nav_forgot_password_fragment:
                    fragment = ForgotPasswordFragment.getInstance();
                    break;
                case R.string.nav_orders_overview_fragment:
                    fragment = OrdersOverviewFragment.getInstance();
                    break;
                case R.string.nav_ordersummary_fragment:
                    fragment = OrderSummaryFragment.getInstance();
                    break;
                case R.string.nav_vehicle_fragment:
                    fragment = VehicleFragment.getInstance();
                    break;
                case R.string.nav_paymentsettings_fragment:
                    fragment = PaymentSettingsFragment.getInstance();
                    break;
                case R.string.nav_payment_creditcard_fragment:
                    fragment = CreditcardDetailFragment.getInstance();
                    break;
                case R.string.nav_validate_phone_fragment:
                    fragment = ValidatePhoneNumberFragment.getInstance();
                    break;
            }
            if (i == 0) {
                if (!addToBackStack) {
                    fragmentTransaction.replace(layoutId, fragment);
                } else {
                    // The back stack count is read before the commit, so every fragment in one
                    // call gets the same suffix: with 1 existing entry, each tag ends in 2.
                    fragmentTransaction.replace(layoutId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack(fragment.getId()+"");
                }
            } else {
                if (!addToBackStack) {
                    fragmentTransaction.add(layoutId, fragment);
                } else {
                    fragmentTransaction.add(layoutId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack(fragment.getId()+"");
                }
            }

            // Same 2- or 4-id animation rule as showFragment, applied on each pass of the loop.
            if (animations != null) {
                if (animations.size() == 2) {
                    fragmentTransaction.setCustomAnimations(animations.get(0), animations.get(1));
                }
                else if (animations.size() == 4) {
                    fragmentTransaction.setCustomAnimations(animations.get(0), animations.get(1), animations.get(2), animations.get(3));
                }
            }

        }
        fragmentTransaction.commit();
    }

    /*
    Removes the currently showing fragment
     */
    public void removeFragment() {
        // Pops only when an entry exists, so an empty stack is left untouched.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            // popBackStackImmediate runs the pop synchronously, so the count read next already
            // excludes it: 2 entries become 1, and the name of entry 0 is logged.
            mFragmentManager.popBackStackImmediate();

            if (mFragmentManager.getBackStackEntryCount() - 1 >= 0) {
                Log.e("test", "fragstr: " + mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName());
            }
        }
    }

    /*
        @param activityId
        @param context
        Starts an activity
     */
    public void startActivity(int activityId, Context context) {
        // activityId is an R.string id used as a key, and other ids do nothing. The context
        // argument only builds the Intent.
        switch (activityId) {
            case R.string.nav_login_activity:
                Intent intent = new Intent(context, LoginActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on top of
                // its task instead of stacking a copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Both the start and the finish go through the fragment in R.id.container, so with
                // no fragment there nothing is started. Finishing its activity drops the current
                // screen from the history.
                if (mFragmentManager.findFragmentById(R.id.container) != null) {
                    mFragmentManager.findFragmentById(R.id.container).startActivity(intent);
                    mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
                break;
            case R.string.nav_main_activity:
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (mFragmentManager.findFragmentById(R.id.container) != null) {
                    mFragmentManager.findFragmentById(R.id.container).startActivity(intent2);
                    mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
                break;
        }
    }

    /*
    @param event
    NavigationEvent that is produced by eventbus
     */
    @Subscribe
    public void onEvent(NavigationEvent event) {
        // Types not listed in this switch are ignored.
        switch (event.mType) {
            case MENU:
                if (mFragmentManager.getBackStackEntryCount() > 0) {
                    // Pops back to the first back stack entry, including it, so a menu selection
                    // starts from an empty stack.
                    mFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE); // clear fragment stack
                }
                showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
                break;
            case ACTIVITY:
                startActivity(event.mStringId, event.mContext);
                break;
            case REPLACEFRAGMENT:
                // Unlike MENU, the existing back stack stays in place.
                showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
                break;
            case MULTIFRAGMENT:
                addFragments(event.mStringIds, event.mContainerId, event.mAnimList, event.mAddBackstack);
                break;
            case BACK:

                // Four fragment types handle back themselves through backPressed before any
                // popping. The check looks only at R.id.container, not at the event's container.
                if (mFragmentManager.findFragmentById(R.id.container) instanceof MainFragment) {
                    Log.e("test", "fragment: " + mFragmentManager.findFragmentById(R.id.container).getClass() + "");

                    ((MainFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                }
                else if (mFragmentManager.findFragmentById(R.id.container) instanceof PaymentSettingsFragment) {
                    ((PaymentSettingsFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                }
                else if (mFragmentManager.findFragmentById(R.id.container) instanceof ProfileFragment) {
                    ((ProfileFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                }
                else if (mFragmentManager.findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                    ((ActiveRideFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                }
                else {
                    // For other fragments an empty stack leaves nothing to go back to, so a
                    // CloseAppEvent is posted; otherwise the top entry is popped.
                    if (mFragmentManager.getBackStackEntryCount() == 0) {
                        EventBus.getDefault().post(new CloseAppEvent());
                    } else if (mFragmentManager.getBackStackEntryCount() > 0) {
                        removeFragment();
                    }
                }
                break;
        }
    }

    @Subscribe
    public void onEvent(OrderNextEvent event) {

    }

    @Subscribe
    public void onEvent(OrderBackEvent event) {

    }
}
