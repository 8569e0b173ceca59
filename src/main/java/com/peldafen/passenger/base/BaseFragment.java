/*
 * Shared base for the app's fragments. It provides four transition animation resource ids, static
 * Joda date formatters, loader control delegated to the hosting BaseActivity, and error dialogs.
 * Each formatter is built lazily and pinned to one time zone. showError sets mErrorShowing, and
 * because the fragment itself is the dialog's click listener, the OK button clears the flag again
 * through onClick. onPause hides the loader tagged "loading" and closes the soft keyboard.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BaseFragment extends Fragment implements DialogInterface.OnClickListener {

    /**
     * Filled in onCreate in a fixed order: enter, exit, back-stack enter, back-stack exit.
     */
    public ArrayList<Integer> animlist;
    /**
     * Static, so every instance shares these formatters. They stay null until the first onCreate
     * runs, and are then reused by all later fragments.
     */
    public static DateTimeFormatter sDateFormat;
    public static DateTimeFormatter sReadFormat;
    public static DateTimeFormatter sReadFormatSecondary;
    public static DateTimeFormatter sDateFormatSecondary;
    public static DateTimeFormatter sDateFormat12Hour;
    /**
     * True from a showError call until the user taps OK, or until showError returns without
     * showing a dialog.
     */
    private boolean mErrorShowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animlist = new ArrayList<Integer>();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);
        // The null checks mean only the first fragment to be created builds each formatter. Joda
        // formatters are immutable, so sharing them across instances and threads is fine.
        if(sDateFormat == null){
            sDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZone(DateTimeZone.forID("Europe/Belgrade"));
        }

        if(sReadFormat == null){
            // Parses timestamps with a literal 'T' separator, seconds and a numeric offset, with
            // no fractional seconds. The next formatter accepts the same form with milliseconds.
            // withZone makes parsed and printed values use the fixed zone rather than the device's
            // zone.
            sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(DateTimeZone.forID("Europe/Belgrade"));
        }
        if(sReadFormatSecondary == null){
            sReadFormatSecondary = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Belgrade"));
        }
        if(sDateFormatSecondary == null){
            // Display forms with the full month name: this one uses a 24-hour clock, and the
            // 12-hour one below uses hh plus an AM/PM marker.
            sDateFormatSecondary = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Belgrade"));
        }
        if(sDateFormat12Hour == null){
            sDateFormat12Hour = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Belgrade"));
        }

    }

    protected void showLoader(String tag) {
        showLoader(tag, null);
    }

    /**
     * Does nothing when the fragment is detached or hosted by any other activity type. The tag is
     * passed through so that hideLoader and isLoaderShowing can refer to the same loader.
     */
    protected void showLoader(String tag, String message) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).getLoaderView().show(tag, message);
        }
    }

    /**
     * Returns false when detached or when the host is not a BaseActivity, rather than failing.
     */
    protected boolean isLoaderShowing(String tag) {
        return getActivity() != null && getActivity() instanceof BaseActivity ?
            ((BaseActivity)getActivity()).getLoaderView().isShowing(tag) : false;
    }

    protected boolean isErrorShowing() {
        return mErrorShowing;
    }

    protected void hideLoader(String tag) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).getLoaderView().hide(tag);
        }
    }

    /**
     * Has no click listener, so unlike showError it never touches mErrorShowing.
     */
    protected AlertDialog showMessage(String message) {
        return new AlertDialog.Builder(getActivity())
            .setNeutralButton(android.R.string.ok, null)
            .setMessage(message)
            .show();
    }

    protected AlertDialog showError(Throwable ex) {
        ex.printStackTrace();
        mErrorShowing = true;
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (ex instanceof APIError) {
                // An authorization error that mentions AccessToken logs the user out. It goes to
                // LoginActivity whether logout succeeds or fails, so the user always lands on the
                // login screen. No dialog is shown, so this path falls through to the reset below
                // and returns null.
                if ("NOT_AUTHORIZED".equals(((APIError) ex).getCode()) && ex.getMessage().contains("AccessToken")) {
                    Backend.getDefault().getUserManager().logout(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            // Finishing the host keeps Back from returning to the screen that
                            // failed.
                            getActivity().finish();
                        }

                        @Override
                        public void onError(Throwable t) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            getActivity().finish();
                        }
                    });
                } else {
                    // Passing this as the listener routes the OK tap to onClick, which clears
                    // mErrorShowing.
                    return new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(ex.getMessage())
                            .show();
                }
            } else if (ex instanceof RestAdapter.UnauthorizedException) {
                return new AlertDialog.Builder(getActivity())
                        .setNeutralButton(android.R.string.ok, this)
                        .setMessage("Geen toegang!")
                        .show();
            } else if (ex instanceof UnknownHostException) {
                // A host-lookup failure gets the localized error_unknown_host text instead of the
                // raw exception message.
                return new AlertDialog.Builder(getActivity())
                        .setNeutralButton(android.R.string.ok, this)
                        .setMessage(getString(R.string.error_unknown_host))
                        .show();
            } else {
                return new AlertDialog.Builder(getActivity())
                        .setNeutralButton(android.R.string.ok, this)
                        .setMessage(ex.getMessage())
                        .show();
            }
        }

        // No dialog shows, so none will reset the flag.
        mErrorShowing = false;
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the loader with the tag "loading" is hidden here; loaders under other tags stay up.
        hideLoader("loading");
        // The focused view's window token is what hideSoftInputFromWindow needs. With no focused
        // view there is no keyboard to close.
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the error dialogs set only a neutral button.
        mErrorShowing = false;
    }

}
