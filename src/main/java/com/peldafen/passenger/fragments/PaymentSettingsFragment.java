/*
 * Shows the passenger's saved payment records in a list and lets them open, delete or pick one.
 * The views are built in onCreateView, and loading starts in onActivityCreated behind a "loader"
 * overlay that each result path of the loading callbacks hides. With the ordering flag set, the
 * list mixes kept records with "simple-payment" methods, and a tap posts a sticky
 * PaymentDataSelectedEvent and pops the back stack. Otherwise a tap opens a detail screen chosen
 * by which key the record's data map holds, and records still lacking data are re-fetched every
 * five seconds by pollData. EventBus registration follows onResume and onPause, so CancelEvent and
 * FinishSetupEvent are handled only while the fragment is resumed.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.PaymentSettingAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.FinishSetupEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentSettingsFragment extends BaseFragment {

	private ViewGroup mRootView;
	private MenuToolbar mMenuToolbar;
	private TextView mSkip;
	private ListView mMethods;
	private ListView mSimpleMethods;
	private Button mAddPaymentData;
	private ViewGroup mFooter;

	private PaymentSettingAdapter mAdapter;

	private CharSequence[] mOptions = {"Instellen", "Selecteren"};

	/**
	 * Read from the arguments in onActivityCreated and false without them; it switches both what
	 * the list holds and whether a tap opens details or selects a row.
	 */
	private boolean isOrdering;

	/**
	 * Only read from the arguments and passed through to Application.getPaymentMethods when
	 * ordering.
	 */
	private boolean isFixed;

	public PaymentSettingsFragment() {
	}

	public static PaymentSettingsFragment getInstance() {
		return new PaymentSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_payment, container, false);

		mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
		mSkip = (TextView) mRootView.findViewById(R.id.payment_skip);

		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
			}
		});

		mMethods = (ListView) mRootView.findViewById(R.id.payment_mothodlist);
		// Inflated with the list as parent only for layout params; addFooterView below is what
		// attaches it.
		mFooter = (ViewGroup) inflater.inflate(R.layout.payment_list_footer, mMethods, false);
		mAddPaymentData = (Button) mFooter.findViewById(R.id.payment_add);
		mAddPaymentData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding to the back stack lets the back key return to this list after a new
				// record is added.
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
						.replace(R.id.container, AddPaymentDataFragment.getInstance())
						.addToBackStack(null)
						.commit();
			}
		});
		// The footer is not selectable, so taps on it never reach the item listener below and only
		// the button reacts.
		mMethods.addFooterView(mFooter, null, false);
		mMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// In browse mode the first key present among "card", "bank", "paypal" and
				// "debtor", checked in that order, picks the screen; a map holding both "card" and
				// "bank" opens the credit card screen. Only the card route goes through a
				// NavigationEvent, the others run their own fragment transaction.
				if (!isOrdering) {
					if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("card") != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable(getString(R.string.bundle_creditcard), (PaymentData)mAdapter.getItem(position));
						EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_payment_creditcard_fragment, R.id.container, animlist, true, bundle));

					} else if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("bank") != null) {
						IdealDetailFragment fragment = IdealDetailFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putSerializable(getString(R.string.bundle_ideal_bank), (PaymentData)mAdapter.getItem(position));
						fragment.setArguments(bundle);
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
								.replace(R.id.container, fragment)
								.addToBackStack(null)
								.commit();
					} else if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("paypal") != null) {
						PaypalDetailFragment fragment = PaypalDetailFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData)mAdapter.getItem(position));
						fragment.setArguments(bundle);
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
								.replace(R.id.container, fragment)
								.addToBackStack(null)
								.commit();
					} else if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("debtor") != null) {
						OnAccountDetailsFragment fragment = OnAccountDetailsFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData) mAdapter.getItem(position));
						fragment.setArguments(bundle);
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
								.replace(R.id.container, fragment)
								.addToBackStack(null)
								.commit();
					} else if (((PaymentData) mAdapter.getItem(position)).getData().isEmpty()) {
						// A record with an empty data map can only be deleted; after the server
						// destroy succeeds it leaves both the Application cache and the adapter at
						// the same position, while an error leaves the row in place.
						new AlertDialog.Builder(getContext()).setMessage(R.string.delete_paymentdata).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((PaymentData) mAdapter.getItem(position)).destroy(new VoidCallback() {
									@Override
									public void onSuccess() {
										Application.getSharedInstance().deletePaymentData((PaymentData) mAdapter.getItem(position));
										mAdapter.remove(position);
									}

									@Override
									public void onError(Throwable e) {

									}
								});
							}
						}).setNegativeButton(android.R.string.no, null).show();
					}
				} else {
					// select paymentData
					if (mAdapter.getItem(position) instanceof PaymentData && !Utils.isNull(((PaymentData)mAdapter.getItem(position)).getData())) {
						// The ordering adapter holds both PaymentData and PaymentMethod rows, so
						// the type decides what is sent: a record sends itself plus its method id,
						// a bare method sends null plus its own id. The event is sticky so the
						// screen receiving it still gets it after it becomes active again.
						EventBus.getDefault().postSticky(new PaymentDataSelectedEvent((PaymentData) mAdapter.getItem(position), ((PaymentData) mAdapter.getItem(position)).getPaymentMethodId()));
					} else if (mAdapter.getItem(position) instanceof PaymentMethod) {
						EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(null, ((PaymentMethod) mAdapter.getItem(position)).getId()));
					}
					// The back stack is popped even when the tapped row matched neither case and
					// nothing was posted.
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The asynchronous callbacks test mMethods for null to drop results that arrive after the
		// view is gone.
		mRootView = null;
		mMenuToolbar = null;
		mSkip = null;
		mMethods = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null && !getActivity().isFinishing()) {

			mMenuToolbar.setTitle(R.string.title_paymentdata);

			// Any arguments bundle restyles the add button (no background, default text colour,
			// centred), whatever the two flags hold.
			if (getArguments() != null) {
				isOrdering = getArguments().getBoolean(getString(R.string.bundle_isordering), false);
				isFixed = getArguments().getBoolean(getString(R.string.bundle_fixed_price), false);
				if (mAddPaymentData != null) {
					mAddPaymentData.setBackground(null);
					mAddPaymentData.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
					mAddPaymentData.setGravity(Gravity.CENTER);
				}
			}

			// The Login host shows a cancel button and keeps Skip visible; the Main host hides
			// Skip and shows a menu button when browsing or a back arrow when ordering.
			if (getActivity() instanceof LoginActivity) {
				mMenuToolbar.setLogo(R.drawable.close_black);
				mMenuToolbar.setMode(ToolbarMode.CANCEL);
			} else if (getActivity() instanceof MainActivity && !isOrdering) {
				mMenuToolbar.setLogo(R.drawable.ic_action_menu);
				mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
				mSkip.setVisibility(View.GONE);
			} else if (getActivity() instanceof MainActivity && isOrdering) {
				mMenuToolbar.setLogo(R.drawable.back_arrow);
				mMenuToolbar.setMode(ToolbarMode.BACK);
				mSkip.setVisibility(View.GONE);
			}

			// Load payments
			showLoader("loader");
			Application.getAllPaymentData(new ListCallback<PaymentData>() {
				@Override
				public void onSuccess(List<PaymentData> items) {
					// The list is shown only while the view that asked for it exists.
					if (mMethods == null) {
						hideLoader("loader");
						return;
					}
					// The cast relies on the callback handing over an ArrayList, which is then
					// edited in place.
					final ArrayList<PaymentData> paymentdata = (ArrayList<PaymentData>) items;

					if (isOrdering) {
						Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
							@Override
							public void onSuccess(final List<PaymentMethod> methods) {
								if (mMethods == null) {
									hideLoader("loader");
									return;
								}

								// Only methods whose library is "simple-payment" are offered as
								// extra selectable rows; matching below still uses the full method
								// list.
								ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
								for (PaymentMethod method : methods) {
									if ("simple-payment".equals(method.getLibrary())) {
										paymentMethods.add(method);
									}
								}

								ArrayList<PaymentData> currentMethods = new ArrayList<>();
								// Walking backwards means remove(i) never shifts an index not yet
								// visited: with three records, removing index 2 leaves indexes 1
								// and 0 unchanged. Kept records are collected in reverse, so A, B,
								// C all kept become C, B, A.
								for (int i = paymentdata.size()-1; i >= 0; i--) {

									PaymentData current = paymentdata.get(i);
									boolean kept = false;

									for (PaymentMethod method : methods) {
										// A record is kept when its method id matches, it has data
										// (or the method is tagged sign2pay), and its status is
										// "completed" (or null for sign2pay). Any other record
										// with a null status is removed and destroyed on the
										// server once all methods have been checked.
										if (current.getPaymentMethodId().equals(method.getId()) && (!current.getData().isEmpty() || "sign2pay".equalsIgnoreCase(method.getTag())) && ("completed".equals(current.getStatus()) || current.getStatus() == null && "sign2pay".equalsIgnoreCase(method.getTag()))) {
											currentMethods.add(current);
											kept = true;
											break;
										}
									}
									// A record that fails every method but has a non-null status
									// is neither shown nor destroyed.
									if (!kept && current.getStatus() == null) {
										paymentdata.remove(i);
										current.destroy(new VoidCallback() {
											@Override
											public void onSuccess() {

											}

											@Override
											public void onError(Throwable e) {
											}
										});
									}
								}

								mAdapter = new PaymentSettingAdapter(getActivity(), currentMethods, paymentMethods, true);

								mMethods.setAdapter(mAdapter);
								hideLoader("loader");
							}

							@Override
							public void onError(Throwable t) {
								hideLoader("loader");
							}
						}, isFixed);
					} else {
						// In browse mode the main overlay is hidden before filtering; a separate
						// "loading" overlay covers any polling.
						hideLoader("loader");

						// Filter out uncompleted
						for (int i = paymentdata.size()-1; i >= 0; i--) {

							final PaymentData payment = paymentdata.get(i);

							// && binds tighter than ||, so a record is removed and destroyed when
							// it has the one hard-coded method id and an empty map, or when it has
							// any other method id and a null status.
							if (payment.getPaymentMethodId().equals("56a1001712f38e1bf1a800a7") && payment.getData().isEmpty() || !payment.getPaymentMethodId().equals("56a1001712f38e1bf1a800a7") && payment.getStatus() == null) {
								paymentdata.remove(i);
								payment.destroy(new VoidCallback() {
									@Override
									public void onSuccess() {
									}

									@Override
									public void onError(Throwable e) {
									}
								});
							} else if (payment.getData().isEmpty()) {

								// Show loader
								if (!isLoaderShowing("loading")) {
									// The overlay is shown once and hidden after 10000 ms even if
									// polling never fills the data, so it cannot stay up for good.
									showLoader("loading");

									BackgroundExecutor.executeOnMainThread(new Runnable() {
										@Override
										public void run() {
											if (isLoaderShowing("loading")) {
												hideLoader("loading");
											}
										}
									}, 10000);
								}

								// The first lookup waits 5000 ms; i is the record's index in the
								// list being filtered, used as the insert position.
								pollData(payment.getId(), i, 5 * 1000);

							}
						}

						mAdapter = new PaymentSettingAdapter(getActivity(), paymentdata, null, false);
						// Skip is only visible under the Login host, where it reads "continue"
						// once at least one record remains.
						if (mSkip.getVisibility() == View.VISIBLE && mAdapter.getCount() > 0) {
							mSkip.setText(R.string.button_continue);
						}
					}

					if (mMethods != null) {
						mMethods.setAdapter(mAdapter);
					}
				}

				@Override
				public void onError(Throwable t) {
					// Dialogs are shown only while the activity is alive, but the overlay is
					// hidden in every case.
					if (getActivity() != null && !getActivity().isFinishing()) {
						if (t instanceof APIError) {
							new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setPositiveButton(android.R.string.ok, null)
									.setMessage(t.getMessage())
									.show();
						} else if (t instanceof RestAdapter.UnauthorizedException) {
							new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setPositiveButton(android.R.string.ok, null)
									.setMessage("Geen toegang!")
									.show();
						} else {
							new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setPositiveButton(android.R.string.ok, null)
									.setMessage(t.getMessage())
									.show();
						}
					}

					hideLoader("loader");
				}
			}, true);
		}
	}

	/**
	 * Schedules one lookup of paymentId on the main thread after time ms, checking both before and
	 * after the request that the fragment still has an activity and a view. A non-empty result is
	 * cached in Application, hides the "loading" overlay and is inserted at position; an empty one
	 * schedules the next lookup 5000 ms later, with no limit while the view exists. A null result
	 * or a failed request ends the polling.
	 */
	public void pollData(final String paymentId, final int position, int time) {
		BackgroundExecutor.executeOnMainThread(new Runnable() {
			@Override
			public void run() {

				if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
					return;
				}

				Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(paymentId, new ObjectCallback<PaymentData>() {
					@Override
					public void onSuccess(final PaymentData object) {

						if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
							return;
						}

						if (object != null && !object.getData().isEmpty()) {

							Application.addPaymentData(object);

							if (isLoaderShowing("loading")) {
								hideLoader("loading");
							}
							mAdapter.addItem(object, position);

						} else if (getActivity() != null && !getActivity().isFinishing() && getView() != null && object != null) {
							pollData(object.getId(), position, 5 * 1000);
						}
					}

					@Override
					public void onError(Throwable t) {

					}
				});
			}
		}, time);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Resume and pause can repeat, so the checks avoid registering twice or unregistering when
		// not registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Login host goes to the main activity; the Main host with an empty back stack posts
	 * CloseAppEvent, otherwise the top entry is popped.
	 */
	public void backPressed() {
		if (getActivity() instanceof LoginActivity) {
			EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
		} else {
			if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
				EventBus.getDefault().post(new CloseAppEvent());
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
	}

	@Subscribe
	public void onEvent(CancelEvent event) {
		// Cancel leads to the main activity, the same target as the Skip button.
		EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
	}

	@SuppressWarnings("unchecked")
	@Subscribe(sticky = true)
	public void onEvent(FinishSetupEvent event) {
		Log.e("test", "onEvent: onfisnifhsetupevent");
		if (event.isSuccess()) {
			if (event.getData() != null) {
				try {
					// A missing or mistyped "account" or "bank" entry throws here and returns
					// early, skipping both navigation and removal of the sticky event.
					Map<String, Object> account = (Map<String, Object>) event.getData().get("account");
					String iban = String.valueOf(account.get("masked_iban"));
					Map<String, Object> bank = (Map<String, Object>) account.get("bank");
					String bankName = String.valueOf(bank.get("bank_name"));

					if (mAdapter != null) {
						// update adapter
						mAdapter.notifyDataSetChanged();
					}
				} catch (ClassCastException | NullPointerException e) {
					e.printStackTrace();
					return;
				}
			}

			// On success the Login host moves on to the main activity, while the Main host goes
			// back only when there is an entry to go back to.
			if (getActivity() instanceof LoginActivity) {
				EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
			} else if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
			}
		} else {
			Throwable error = event.getError();
			// On failure the event's error message is shown and no navigation happens.
			new AlertDialog.Builder(getActivity()).setMessage(error.getMessage()).setNeutralButton(android.R.string.ok, null).show();
		}

		// remove from cache
		EventBus.getDefault().removeStickyEvent(event);
	}
}
