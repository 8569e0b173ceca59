/*
 * Asks the backend to link an on-account payment method for a debtor code the user types. At
 * creation it reads the company stored as JSON in preferences to get a phone number, and shows
 * that number in the call text. On success the new payment data is added to the application's list
 * and two screens are popped. A "DEBTOR_NOT_FOUND" API error instead offers to open the dialer
 * with the company phone. Any other error goes to showError.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import org.json.JSONObject;
import org.json.JSONTokener;

public class OnAccountRequestFragment extends BaseFragment{
    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    private Button mRequest;
    /**
     * Set by loadCompanyPhone in onCreate. It stays null when no company is stored or parsing
     * fails.
     */
    private String mCompanyPhone;
    private TextView mCallCompany;
    private AppCompatEditText mDebtorCode;

    public static OnAccountRequestFragment getInstance() {
        return new OnAccountRequestFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading happens in onCreate so the phone is known before onActivityCreated formats it
        // into the call text.
        loadCompanyPhone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_on_account_request, container, false);
        mToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        mCallCompany = (TextView)mRootView.findViewById(R.id.call_text);
        mDebtorCode = (AppCompatEditText)mRootView.findViewById(R.id.debtor_name);
        mRequest = (Button)mRootView.findViewById(R.id.request_button);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resource text is joined to the anchor before formatting, so it becomes part of the
        // format pattern too. The single %s is replaced by the phone. Html.fromHtml then turns the
        // markup into styled text.
        mCallCompany.setText(Html.fromHtml(String.format(getString(R.string.on_account_call) +"<a STYLE=\"text-decoration:none\" href=\"http://google.com\">%s</a>", mCompanyPhone )));
        mToolbar.setTitle(R.string.title_on_account_request);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);

        mRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request sends the fixed type "on_account" and the trimmed debtor code. No
                // loader is shown while it runs.
                Backend.getDefault().getPaymentManager().getPaymentMethodRepository().setupOnAccount("on_account", mDebtorCode.getText().toString().trim(), new ObjectCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        PaymentData paymentData = (PaymentData)o;
                        if(paymentData != null) {
                            // The application's list gets the entry before leaving, so the screen
                            // returned to can already see it.
                            Application.addPaymentData(paymentData);
                            // Pops back to the entry two below the top, inclusive, removing both
                            // this screen and the one under it, while the screen is still
                            // attached. With fewer than two entries the index goes negative.
                            if (isAdded()) getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A reply after the user left has no screen to show it on.
                        if (!isAdded()) return;
                        // Only an APIError whose code equals "DEBTOR_NOT_FOUND" opens the dialog.
                        // Calling equals on the constant also handles a null code.
                        if(t instanceof APIError) {
                            if ("DEBTOR_NOT_FOUND".equals(((APIError) t).getCode())) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.no_debtor_found)
                                        .setPositiveButton(R.string.call_company, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ACTION_DIAL only opens the dialer with the number
                                                // filled in and places no call. NEW_TASK is needed
                                                // because the activity is started from the
                                                // application context, not from an activity.
                                                String uri = "tel:" + mCompanyPhone;
                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                Application.getSharedInstance().startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .show();

                            } else {
                                showError(t);
                            }
                        }else{
                            showError(t);
                        }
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

    /**
     * The stored company string is parsed in steps: JSONTokener reads the first value, it is cast
     * to JSONObject, JsonUtil turns it into a map, and BeanUtil builds a Company from that map.
     * Any exception, including a failed cast when the value is not an object, is printed and
     * leaves the phone unset. An empty preference skips parsing.
     */
    private void loadCompanyPhone(){
        String company = Application.getPrefString(R.string.shared_pref_company, "");
        if(!TextUtils.isEmpty(company)) {
            try {
                Company c = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject)new JSONTokener(company).nextValue()), Company.class);
               mCompanyPhone = c.getPhoneNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
