/*
 * Lets the user choose a payment method to add. It loads the available methods once, leaving out
 * entries whose library is "simple-payment", and shows one container for each label/library pair
 * it recognises. Each container leads to a confirm dialog and a form fragment, a backend save, the
 * Braintree PayPal flow or a web-view activity. onActivityCreated fetches or reuses the cached
 * methods field, then setButtons wires the views on the main thread. onActivityResult sends
 * results back through the request codes used to start the external flows. The methods, mDialog
 * and mBraintree fields are shared among the listeners.
 */
package com.peldafen.passenger.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.PayPalAccount;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.PaymentWebviewActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.views.DialogAddPayment;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddPaymentDataFragment extends BaseFragment {

    /**
     * Request code passed to startPayWithPayPal; onActivityResult matches on it to hand the PayPal
     * result back to mBraintree.
     */
    public static final int PAYPAL_REQUEST_CODE = 8008;

    /**
     * Cached, filtered method list. It stays null until the first successful fetch, and
     * onActivityCreated uses that null check to decide whether to fetch again or reuse the list.
     */
    private ArrayList<PaymentMethod> methods;
    private MenuToolbar mToolbar;
    /**
     * One container per payment option. setButtons only ever makes them VISIBLE and never hides
     * them, so an option without a matching method keeps the visibility given by the layout.
     */
    private ViewGroup mRootView, mAdyenCreditCard, mBraintreeCreditCard, mOnAccount, mPaypalAdyen, mPaypalBraintree,
            mIdeal, mSign2Pay;
    /**
     * The dialog most recently created by a click. Each click reassigns it, so a dismiss call
     * inside a callback acts on whichever dialog was created last.
     */
    private DialogAddPayment mDialog;
    /**
     * Braintree client kept from a successful setup, so that onActivityResult can finish the
     * PayPal flow on the same instance.
     */
    private Braintree mBraintree;

    public static AddPaymentDataFragment getInstance() {
        return new AddPaymentDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_paymentdata, container, false);
        mAdyenCreditCard = (ViewGroup) mRootView.findViewById(R.id.creditcard_container_adyen);
        mBraintreeCreditCard = (ViewGroup) mRootView.findViewById(R.id.creditcard_container_braintree);
        mOnAccount = (ViewGroup) mRootView.findViewById(R.id.on_account_container);
        mPaypalAdyen = (ViewGroup) mRootView.findViewById(R.id.paypal_adyen_container);
        mPaypalBraintree = (ViewGroup) mRootView.findViewById(R.id.paypal_braintree_container);
        mIdeal = (ViewGroup) mRootView.findViewById(R.id.ideal_container);
        mSign2Pay = (ViewGroup) mRootView.findViewById(R.id.sign2pay_container);
        // The toolbar is only looked up here and is configured in onActivityCreated, after the
        // activity exists.
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setTitle(R.string.title_add_payment);
        // Fetch only when nothing is cached. When the view is rebuilt on the same instance, for
        // example after returning from the back stack, the buttons are rewired from the cached
        // list without a network call.
        if (methods == null) {
            // The loader is keyed "loader", and both callbacks hide it under the same key, so it
            // disappears on success and on failure.
            showLoader("loader");
            Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                @Override
                public void onSuccess(List<PaymentMethod> objects) {
                    // A fresh list replaces any earlier one, so a repeated success does not append
                    // duplicates.
                    methods = new ArrayList<PaymentMethod>();
                    for (PaymentMethod pm : objects) {
                        // equals is called on the literal, so a method whose library is null
                        // passes the filter and is kept.
                        if (!"simple-payment".equals(pm.getLibrary()))
                            methods.add(pm);
                    }
                    // setButtons posts its work to the main thread, so the wiring may still be
                    // pending when the loader is hidden on the next line.
                    setButtons();
                    hideLoader("loader");
                }

                @Override
                public void onError(Throwable t) {
                    // APIError and unclassified errors both show the throwable's own message. Only
                    // RestAdapter.UnauthorizedException gets the fixed text, and methods stays
                    // null in every error case.
                    if (t instanceof APIError) {
                        new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setPositiveButton(android.R.string.ok, null).setMessage(t.getMessage()).show();
                    } else if (t instanceof RestAdapter.UnauthorizedException) {
                        new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setPositiveButton(android.R.string.ok, null).setMessage("Geen toegang!").show();
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setPositiveButton(android.R.string.ok, null).setMessage(t.getMessage()).show();
                    }
                    hideLoader("loader");
                }
            }, true);
        } else {
            setButtons();
        }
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
     * Maps each method to a container with an else-if chain. Label checks come before library
     * checks, so a method labelled "creditcard" with library "on-account" matches the first
     * branch, finds no matching library there and shows nothing. If two methods map to the same
     * container, setOnClickListener keeps only the last one's listener.
     */
    private void setButtons() {
        // Runs on the main thread because it touches views, while the caller may be a network
        // callback.
        BackgroundExecutor.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The loop variable is final so that each listener captures its own method's id
                // and tag.
                for (final PaymentMethod method : methods) {
                    if ("creditcard".equalsIgnoreCase(method.getLabel())) {
                        if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                            mAdyenCreditCard.setVisibility(View.VISIBLE);
                            mAdyenCreditCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A confirm dialog whose listener opens
                                    // CreditcardFormFragment. The fragment receives the method id
                                    // and tag as arguments under keys read from string resources.
                                    mDialog = new DialogAddPayment(getActivity(), getString(R.string.creditcard), false, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CreditcardFormFragment fragment = CreditcardFormFragment.getInstance();
                                            Bundle args = new Bundle();
                                            args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                            args.putString(getString(R.string.bundle_paymentmethod_tag), method.getTag());
                                            fragment.setArguments(args);
                                            // Replaces the activity's container using the four
                                            // animlist entries (enter, exit, pop-enter, pop-exit).
                                            // addToBackStack(null) lets Back return to this
                                            // screen.
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                                    .replace(R.id.container, fragment)
                                                    .addToBackStack(null)
                                                    .commit();
                                            // Dismissed only after the transaction is committed,
                                            // and only when the user confirms.
                                            mDialog.dismiss();
                                        }
                                    });
                                    mDialog.show();
                                }
                            });
                        } else if ("braintree".equalsIgnoreCase(method.getLibrary())) {
                            // The Braintree credit card uses the same form and arguments as the
                            // Adyen one; only the container the user taps differs.
                            mBraintreeCreditCard.setVisibility(View.VISIBLE);
                            mBraintreeCreditCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDialog = new DialogAddPayment(getActivity(), getString(R.string.creditcard), false, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CreditcardFormFragment fragment = CreditcardFormFragment.getInstance();
                                            Bundle args = new Bundle();
                                            args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                            args.putString(getString(R.string.bundle_paymentmethod_tag), method.getTag());
                                            fragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                                    .replace(R.id.container, fragment)
                                                    .addToBackStack(null)
                                                    .commit();
                                            mDialog.dismiss();
                                        }
                                    });
                                    mDialog.show();
                                }
                            });
                        }
                    } else if ("ideal".equalsIgnoreCase(method.getLabel())) {
                        if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                            mIdeal.setVisibility(View.VISIBLE);
                            mIdeal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // iDeal via Adyen uses the direct_debit title and passes only
                                    // the method id, not the tag, to the bank selection fragment.
                                    mDialog = new DialogAddPayment(getActivity(), getString(R.string.direct_debit), false, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            IdealBankSelectFragment fragment = IdealBankSelectFragment.getInstance();
                                            Bundle args = new Bundle();
                                            args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                            fragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                                    .replace(R.id.container, fragment)
                                                    .addToBackStack(null)
                                                    .commit();
                                            mDialog.dismiss();
                                        }
                                    });
                                    mDialog.show();
                                }
                            });
                        }
                    } else if ("on-account".equalsIgnoreCase(method.getLibrary())) {
                        // Matched on library rather than label, and reached only when the label is
                        // not creditcard or ideal.
                        mOnAccount.setVisibility(View.VISIBLE);
                        mOnAccount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog = new DialogAddPayment(getActivity(), getString(R.string.on_account), false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The on-account request fragment receives only the method
                                        // id.
                                        OnAccountRequestFragment fragment = OnAccountRequestFragment.getInstance();
                                        Bundle args = new Bundle();
                                        args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                        fragment.setArguments(args);
                                        getActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                                .replace(R.id.container, fragment)
                                                .addToBackStack(null)
                                                .commit();
                                        mDialog.dismiss();
                                    }
                                });
                                mDialog.show();
                            }
                        });
                    } else if ("paypal".equalsIgnoreCase(method.getLabel())) {
                        if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                            mPaypalAdyen.setVisibility(View.VISIBLE);
                            mPaypalAdyen.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // PayPal via Adyen skips the dialog. It creates an empty
                                    // PaymentData, fills in the method id and current user id, and
                                    // saves it. PaypalSetupFragment opens only after the save
                                    // succeeds, since it needs the id of the saved record.
                                    final PaymentData paymentData = Backend.getDefault().getPaymentManager()
                                            .getPaymentDataRepository().createObject(new HashMap<String, Object>());
                                    paymentData.setPaymentMethodId(method.getId());
                                    paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                                    paymentData.save(new VoidCallback() {
                                        @Override
                                        public void onSuccess() {
                                            PaypalSetupFragment fragment = PaypalSetupFragment.getInstance();
                                            Bundle args = new Bundle();
                                            args.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
                                            fragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                                    .replace(R.id.container, fragment)
                                                    .addToBackStack(null)
                                                    .commit();
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            // On failure the error is shown and the user stays on
                                            // this screen; the empty record is not removed here.
                                            showError(t);
                                        }
                                    });
                                }
                            });
                        } else if ("braintree".equalsIgnoreCase(method.getLibrary())) {
                            mPaypalBraintree.setVisibility(View.VISIBLE);
                            mPaypalBraintree.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A dialog with no title or listener stays open while the
                                    // Braintree token is fetched. The setup callback or the token
                                    // error callback dismisses it.
                                    mDialog = new DialogAddPayment(getActivity(), null, true, null);
                                    mDialog.show();
                                    Backend.getDefault().getPaymentManager().getPaymentMethodRepository()
                                            .getBraintreeToken(method.getTag(), new ObjectCallback() {
                                                @Override
                                                public void onSuccess(Object object) {
                                                    if (object instanceof String) {
                                                        String token = (String) object;
                                                        // Setup is asynchronous; the client becomes
                                                        // available only inside this listener.
                                                        Braintree.setup(getActivity(), token, new Braintree.BraintreeSetupFinishedListener() {
                                                            @Override
                                                            public void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String s, Exception e) {
                                                                // The dialog is dismissed whatever the outcome; a
                                                                // failed setup does nothing further.
                                                                mDialog.dismiss();
                                                                if (setupSuccessful) {
                                                                    // Stored before the flow starts so that
                                                                    // onActivityResult finds it set when the PayPal
                                                                    // result comes back.
                                                                    mBraintree = braintree;
                                                                    // Registered before startPayWithPayPal so the
                                                                    // payment method produced when finishPayWithPayPal
                                                                    // completes is delivered here.
                                                                    mBraintree.addListener(new Braintree.PaymentMethodCreatedListener() {
                                                                        @Override
                                                                        public void onPaymentMethodCreated(com.braintreepayments.api.models.PaymentMethod paymentMethod) {
                                                                            // Only PayPal accounts are handled. Their email and
                                                                            // nonce are posted with the method tag, and the
                                                                            // backend replies with the new PaymentData.
                                                                            if (paymentMethod instanceof PayPalAccount) {
                                                                                showLoader("loading");
                                                                                HashMap<String, Object> params = new HashMap<String, Object>();
                                                                                params.put("paypalEmail", ((PayPalAccount) paymentMethod).getEmail());
                                                                                Backend.getDefault().getPaymentManager().getPaymentMethodRepository()
                                                                                        .postNonce(method.getTag(), null, params, paymentMethod.getNonce(), new ObjectCallback<PaymentData>() {
                                                                                            @Override
                                                                                            public void onSuccess(PaymentData object) {
                                                                                                hideLoader("loading");
                                                                                                // The created PaymentData is added to the
                                                                                                // application's store only when the backend returns
                                                                                                // a non-null object.
                                                                                                if (object != null)
                                                                                                    Application.addPaymentData(object);
                                                                                            }

                                                                                            @Override
                                                                                            public void onError(Throwable t) {
                                                                                                hideLoader("loading");
                                                                                                showError(t);
                                                                                            }
                                                                                        });
                                                                            }
                                                                        }
                                                                    });
                                                                    // Starts the PayPal flow with PAYPAL_REQUEST_CODE so
                                                                    // the result comes back through onActivityResult.
                                                                    mBraintree.startPayWithPayPal(getActivity(), PAYPAL_REQUEST_CODE);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable t) {
                                                    mDialog.dismiss();
                                                    showError(t);
                                                }
                                            });
                                }
                            });
                        }
                    } else if ("sign2pay".equalsIgnoreCase(method.getLibrary())) {
                        mSign2Pay.setVisibility(View.VISIBLE);
                        mSign2Pay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sign2Pay is set up in PaymentWebviewActivity, which receives an
                                // "action" of "setup" and the method name as extras. The result
                                // comes back under Application.SIGN_2_PAY_SETUP.
                                Intent i = new Intent(getActivity(), PaymentWebviewActivity.class);
                                i.putExtra("action", "setup");
                                i.putExtra("paymentMethod", "sign2pay");
                                startActivityForResult(i, Application.SIGN_2_PAY_SETUP);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes results only by request code; other codes are ignored.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            // Only RESULT_OK is forwarded to Braintree, so a cancelled PayPal flow leaves nothing
            // to finish.
            if (resultCode == Activity.RESULT_OK)
                mBraintree.finishPayWithPayPal(getActivity(), resultCode, intent);
        } else if (requestCode == Application.SIGN_2_PAY_SETUP) {
            // Sign2Pay leaves this screen whatever the result code. Inside MainActivity it pops
            // every entry up to and including back stack entry id 0. Under any other activity it
            // pops only the top entry.
            if (getActivity() instanceof MainActivity)
                getFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else
                getFragmentManager().popBackStack();
        }
    }
}
