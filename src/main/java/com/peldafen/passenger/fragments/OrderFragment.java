/*
 * Drives the passenger ride-booking screen as a step machine. The normal path is pickup location,
 * then time, then destination, then vehicle choice; edit states reopen one card and later return
 * to the step that was active before. A Ride is requested from the backend once the activity is
 * ready, and nextStep and backPressed switch on mCurrentStep to write each confirmed choice into
 * that ride, save it and slide the cards. Address choices arrive from the autocomplete list, from
 * OrderAddressEvent posts, or through a background GetPlace lookup for Google predictions, and map
 * updates go out as EventBus events such as AddMarkerEvent and MapCameraEvent. The time step runs
 * through PickTimeDialog, whose dismiss listener either calls nextStep or books an instant order
 * straight to the summary screen.
 */
package com.peldafen.passenger.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetNearbyPlaces;
import com.peldafen.passenger.data.GetPlace;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FilterResultAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;
import com.peldafen.passenger.views.PickTimeDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Implements the Play services LocationListener so that each location fix can feed coordinates to
 * the filter adapter and start a nearby-places lookup.
 */
public class OrderFragment extends BaseFragment implements LocationListener
{
	private static final String TAG = "OrderFragment";

	private CustomAutoComplete mSearchText;//Edit text input on the first portion of the booking flow
	private AutoCompleteAdapter mAdapter; //Adapter for the search autocomplete
	private ListView mFilterList; //Custom dropdown filter list
	private ViewGroup mAutocompleteFilters; //Contains the custom search filters
	private TextView mFilterName; //Shows the applied filter
	private ViewGroup mSelectedFilter; //the currently filtered item
	private ArrayList<Object> mRecentItems; //contains the recently selected options
	/**
	 * Adapter behind mFilterList; it is cleared when the search field gains focus and receives the
	 * device coordinates in onLocationChanged.
	 */
	private FilterResultAdapter mFilterAdapter;

	private TextView mDestinationText; //Text displaying the chosen destination address
	private TextView mTimeText; //Text displaying the chosen date and time
	private Address mDestinationAddress; //this object holds the destination address that was selected in the autocomplete
	private Place mDestinationPlace; //this object holds the destination place
	private Address mPickupAddress; //this object holds the pickup address that was selected in the autocomplete
	private Place mPickupPlace; //this object holds the pickup place

	/**
	 * Play services client taken from the hosting MainActivity and handed to the autocomplete
	 * adapter for prediction queries.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Fixed rectangle built in onCreate from two corner points, given southwest first and
	 * northeast second as LatLngBounds expects.
	 */
	private LatLngBounds mBounds;

	/**
	 * Each call returns a new fragment with no arguments bundle attached.
	 */
	public static OrderFragment getInstance() {return new OrderFragment();}
	private MenuToolbar mMenuToolbar; //the custom menu bar shown in this screen

	private ViewGroup mDestination; //the custom view showing the destination information and an edit button
	private ViewGroup mTime; //the custom view showing the time information and an edit button
	private ViewGroup mPickup; //the custom view showing the pickup information and an edit button
	private ViewGroup mSearch; //the custom view showing the search edittext
	private ViewGroup mOrderDetails; //the group holding the order details

	/**
	 * Holds the ETA clock and text; it is shown when an ETA arrives for the pickup point and
	 * hidden when no cars are online or the flow moves past pickup, with the confirm button's
	 * gravity switched to match.
	 */
	private ViewGroup mArrivalContainer;
	private ViewGroup mRootView;
	private TextView mConfirm; //the confirm button
	private TextView mPickupText;
	private TextView mSearchedTitle;
	private ImageButton mEditPickup, mEditTime, mEditDestination;

	private ImageButton mClearText;

	private PickTimeDialog mDialog; //the dialog that is shown to pick the date and the time
	private View mTimeDivider, mDestinationDivider;

	private ImageButton mMyLocation;
	private Step mCurrentStep; //the current state of the ordering flow
	private Step mPreviousStep; //the previous state of the ordering flow
	/**
	 * Copies of the address and place being edited, stored when an edit card opens so that
	 * backPressed can put them back if the user abandons the edit.
	 */
	private Address mPreviousAddress;
	private Place mPreviousPlace;

	/**
	 * Screen Y positions of the search, destination and pickup cards, recorded once on the first
	 * pickup confirmation; a value still at 0 means not yet captured. Every slide animation uses
	 * these as start and end points.
	 */
	private float mSearchY;
	private float mDestinationY;
	private float mPickupY;

	/**
	 * The ride being built; null until newRide succeeds in onActivityCreated, so most steps check
	 * it before setting fields or saving.
	 */
	private Ride mRide;
	/**
	 * Date string copied from PickTimeDialog when it is dismissed, then written into the ride by
	 * the time and edit-time steps.
	 */
	private String mRequestedDate;
	/**
	 * Latest map center received through BoundsEvent.
	 */
	private LatLng mLoc;
	private ImageView mClockPointer;
	private ImageView mClock;

	private InputMethodManager mInputMethodManager;
	/**
	 * True while a save started by the time, destination or edit steps is pending; the VEHICLE
	 * step will not fetch vehicle types until a save callback resets it.
	 */
	private boolean mUpdatingRide;
	/**
	 * Filled from the cached POI repository in onCreate, on a background thread.
	 */
	private ArrayList<POI> mPoiList;
	/**
	 * Earliest date the time dialog is given; it falls back to now, is replaced by the order's
	 * minimal request date, and after a 409 refusal is set to the server's next possible time
	 * before stepping back.
	 */
	private DateTime mMinimalDate;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast requires the hosting activity to be MainActivity; any other host throws
		// ClassCastException here.
		mGoogleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();

		mBounds = new LatLngBounds(
			new LatLng(51.323747, 3.378296), new LatLng(53.585984, 7.388306));

		// TYPE_FILTER_NONE leaves prediction types unrestricted, so both addresses and
		// establishments can be suggested.
		AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
			.setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
			.build();

		// The adapter is built before any views exist; initRide attaches it to the search field
		// once the ride has been created.
		mAdapter = new AutoCompleteAdapter(getActivity(), mGoogleApiClient,
			typeFilter, true);

		// mSearchText is assigned only in onCreateView, which runs after onCreate, so on a new
		// instance this check fails and attaching is left to initRide.
		if(mSearchText != null && mSearchText.getAdapter() == null ){mSearchText.setAdapter(mAdapter);}

		mPoiList = new ArrayList<>();
		// The POI cache is read off the main thread so that onCreate does not wait for it.
		BackgroundExecutor.executeOnBackground(new Runnable() {
			@Override
			public void run() {
				Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
					@Override
					public void onSuccess(List<POI> pois)
					{
						// The callback replaces the contents of mPoiList rather than the list
						// object, so the reference created above stays the one in use.
						mPoiList.clear();
						mPoiList.addAll(pois);
						Log.d("autocomplete","onSuccess: poi fetchCache all");
					}

					@Override
					public void onError(Throwable t)
					{
						Log.d("autocomplete","onError: poi fetchall " + t);
					}
				});
			}
		});



		// Every new instance starts at the pickup step; onActivityCreated overwrites this with the
		// saved step when the fragment is being re-created.
		mCurrentStep = Step.PICKUPLOCATION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating with attachToRoot false leaves attaching the returned root to the fragment
		// manager.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order, container, false);

		mDestination = (ViewGroup) mRootView.findViewById(R.id.group_loc_dest);
		mTime = (ViewGroup) mRootView.findViewById(R.id.group_loc_time);
		mPickup = (ViewGroup) mRootView.findViewById(R.id.group_loc_pickup);
		mSearch = (ViewGroup) mRootView.findViewById(R.id.group_search);
		mOrderDetails = (ViewGroup) mRootView.findViewById(R.id.group_order_details);
		mEditPickup = (ImageButton) mRootView.findViewById(R.id.loc_pickup_button);

		mArrivalContainer = (ViewGroup) mRootView.findViewById(R.id.arrival_container);
		mArrivalText = (TextView) mRootView.findViewById(R.id.arrival_time);
		mDestinationText = (TextView) mRootView.findViewById(R.id.loc_dest_content);

		mTimeText = (TextView) mRootView.findViewById(R.id.loc_time_content);
		mPickupText = (TextView) mRootView.findViewById(R.id.loc_pickup_content);

		mSearchedTitle = (TextView) mRootView.findViewById(R.id.searched_loc_title);
		mSearchText = (CustomAutoComplete) mRootView.findViewById(R.id.search_location);

		mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

		mEditTime = (ImageButton) mRootView.findViewById(R.id.loc_time_button);
		mEditDestination = (ImageButton) mRootView.findViewById(R.id.loc_dest_button);

		mConfirm = (TextView) mRootView.findViewById(R.id.confirm_button);
		mClearText = (ImageButton) mRootView.findViewById(R.id.clearinput_button);

		mTimeDivider = mRootView.findViewById(R.id.time_divider);
		mDestinationDivider = mRootView.findViewById(R.id.destination_divider);

		mMyLocation = (ImageButton) mRootView.findViewById(R.id.my_location_button);
		mClock = (ImageView) mRootView.findViewById(R.id.arrival_clock);
		mClockPointer = (ImageView)mRootView.findViewById(R.id.arrival_clock_pointer);

		//Makes the pickup item editable. When an item is edited, an animation is triggered and the other two location editing options disappear. Also, the pickup marker changes.
		mEditPickup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only one card can be edited at a time; while any EDIT step is active the click
				// just shows a toast and changes nothing.
				if (!mCurrentStep.equals(Step.EDITPICKUP) && !mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITTIME))
				{
					EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
					mTimeDivider.setVisibility(View.GONE);
					// The pickup card slides from its own Y to the search card's Y while the
					// search card fades in; the step switch and field changes wait for the slide
					// to end.
					editAnimation(mPickup, mPickup.getY(), mSearch.getY(), new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							mMenuToolbar.setTitle(R.string.title_pickup);
							// mPreviousStep records the step to return to; nextStep and
							// backPressed both restore mCurrentStep from it when the edit ends.
							mPreviousStep = mCurrentStep;
							mSearchedTitle.setText(getString(R.string.pickup_location));
							mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
							mSearchText.setText(mPickupText.getText());
							if (mSearch.getVisibility() != View.VISIBLE)
								mSearch.setVisibility(View.VISIBLE);

							// Only non-null values are copied, so when the card has no address or
							// place yet the previously stored value stays in mPreviousAddress or
							// mPreviousPlace.
							if (mPickupAddress != null)
								mPreviousAddress = mPickupAddress;
							if (mPickupPlace != null)
								mPreviousPlace = mPickupPlace;
							mCurrentStep = Step.EDITPICKUP;

							// INVISIBLE rather than GONE keeps the card's layout slot, so sibling
							// cards do not shift while the search field sits over it.
							mPickup.setVisibility(View.INVISIBLE);
							mEditTime.setVisibility(View.GONE);
							mEditDestination.setVisibility(View.GONE);

							mConfirm.setText(getString(R.string.button_confirm_location));

							// The true flag matches the pickup marker, as in the AddMarkerEvent
							// posts that use true for pickup and false for destination.
							EventBus.getDefault().post(new RemoveMarkerEvent(true));
						}
					});
				} else
				{
					Toast.makeText(getActivity(), getString(R.string.error_finish_current_edit), Toast.LENGTH_SHORT).show();
				}

			}
		});

		//Makes the time item editable by opening the time picker dialog; the time view is hidden meanwhile.
		mEditTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A time edit has no slide: it records the previous step, hides the time card and
				// both dividers, and opens the picker. Confirming goes through the dismiss
				// listener into nextStep's EDITTIME case; cancelling goes through the cancel
				// listener into backPressed.
				if (!mCurrentStep.equals(Step.EDITTIME) && !mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITPICKUP))
				{
					mPreviousStep = mCurrentStep;
					mCurrentStep = Step.EDITTIME;
					mTimeDivider.setVisibility(View.GONE);
					mDestinationDivider.setVisibility(View.GONE);
					showDialog();
					mTime.setVisibility(View.GONE);

				} else
				{
					Toast.makeText(getActivity(), getString(R.string.error_finish_current_edit), Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Makes the destination item editable. When an item is edited, an animation is triggered and the other two location editing options disappear. Also, the destination marker changes.
		mEditDestination.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITPICKUP) && !mCurrentStep.equals(Step.EDITTIME))
				{
					EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
					mDestinationDivider.setVisibility(View.GONE);
					// Mirrors the pickup edit: the destination card slides up to the search
					// position, and once it lands the other edit buttons are hidden and the search
					// field is filled with the current destination text.
					editAnimation(mDestination, mDestination.getY(), mSearch.getY(), new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);

							mMenuToolbar.setTitle(R.string.title_destination);
							mSearchedTitle.setText(getString(R.string.destination));
							mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
							mSearchText.setText(mDestinationText.getText());
							if (mSearch.getVisibility() != View.VISIBLE)
								mSearch.setVisibility(View.VISIBLE);

							if (mDestinationAddress != null)
								mPreviousAddress = mDestinationAddress;
							if (mDestinationPlace != null)
								mPreviousPlace = mDestinationPlace;

							mPreviousStep = mCurrentStep;
							mCurrentStep = Step.EDITDESTINATION;

							mDestination.setVisibility(View.INVISIBLE);
							mEditPickup.setVisibility(View.GONE);
							mEditTime.setVisibility(View.GONE);

							mConfirm.setText(getString(R.string.button_confirm_destination));

							// false selects the destination marker for removal while it is being
							// edited.
							EventBus.getDefault().post(new RemoveMarkerEvent(false));
						}
					});
				} else
				{
					Toast.makeText(getActivity(), getString(R.string.error_finish_current_edit), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mMenuToolbar.setTitle(R.string.app_name);

		// The call shortcut is offered only while choosing the pickup; nextStep hides it once the
		// pickup is confirmed and backPressed restores it.
		if (mCurrentStep.equals(Step.PICKUPLOCATION))
			mMenuToolbar.setCallVisablility(true);

		//goes to the next step when confirming
		mConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextStep();
			}
		});

		/**
		 * Clears the text from the search bar
		 */
		mClearText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSearchText.setText("");
			}
		});

		mMyLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closes any open filter UI, meaning the name label, the list with its empty view,
				// the highlighted filter item and the overlay, before asking the map to recenter
				// on the device location.
				if (mFilterName != null)
					mFilterName.setVisibility(View.GONE);

				if(mFilterList != null){
					mFilterList.setVisibility(View.GONE);

					if(mFilterList.getEmptyView() != null)
						mFilterList.getEmptyView().setVisibility(View.GONE);
				}

				if (mSelectedFilter != null){

					((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
					// Child 0 of a filter item is recolored and child 1 hidden to remove its
					// highlight; backPressed and the focus listener undo a selection the same way.
					mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
				}


				mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
				EventBus.getDefault().post(new SetMyLocationEvent());
			}
		});

		//freezing the text keeps it across orientation changes
		mPickupText.setFreezesText(true);
		// Freezing text makes each TextView save and restore its own text across view re-creation.
		mTimeText.setFreezesText(true);
		mDestinationText.setFreezesText(true);
		// Elevation exists only from Lollipop on; stacking pickup over time over destination over
		// search decides which card draws on top while the cards slide across one another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mPickup.setZ(3f);
			mTime.setZ(2f);
			mDestination.setZ(1f);
			mSearch.setZ(0f);
			if (mFilterList != null)
				mRootView.findViewById(R.id.dropdownanchor).setZ(4f);
		}

		return mRootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null && !getActivity().isFinishing())
		{

			// A loader left from an earlier pass is hidden before the step is restored, and shown
			// again further down for the newRide request.
			if (isLoaderShowing("loading"))
				hideLoader("loading");

			Log.e("test", "onActivityCreated: " + savedInstanceState);
			// On re-creation the saved step, the three card texts and the button label are
			// restored, and all three cards are made visible whichever step was saved.
			if (savedInstanceState != null)
			{
				mCurrentStep = (Step) savedInstanceState.getSerializable(getString(R.string.bundle_order_state));
				mPickupText.setText(savedInstanceState.getString(getString(R.string.bundle_pickup)));
				mPickup.setVisibility(View.VISIBLE);

				mTimeText.setText(savedInstanceState.getString(getString(R.string.bundle_time)));
				mTime.setVisibility(View.VISIBLE);

				mDestinationText.setText(savedInstanceState.getString(getString(R.string.bundle_destination)));
				mDestination.setVisibility(View.VISIBLE);

				mConfirm.setText(savedInstanceState.getString(getString(R.string.bundle_button_text)));
			}

			// Fetched once and reused by the focus, editor and item-click handlers to show or hide
			// the keyboard.
			if (mInputMethodManager == null)
				mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			// The pickup title is set first and then replaced by the summary title with a back
			// arrow for any later step.
			mMenuToolbar.setTitle(R.string.title_pickup);
			if (mCurrentStep != Step.PICKUPLOCATION)
			{
				mMenuToolbar.setMode(ToolbarMode.BACK);
				mMenuToolbar.setLogo(R.drawable.back_arrow);
				mMenuToolbar.setTitle(R.string.title_order_summary);
			} else
			{
				mMenuToolbar.setLogo(R.drawable.ic_action_menu);
			}

			if (!isLoaderShowing("loading"))
				showLoader("loading");

			// Creates the ride; on failure it is requested once more with the flag set to true,
			// and only a second failure reaches showError. Both success paths store the ride, hide
			// the loader and run initRide to wire up the search field.
			Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>()
			{
				@Override
				public void onSuccess(final Ride ride)
				{
					mRide = ride;
					hideLoader("loading");
					initRide();
				}

				@Override
				public void onError(Throwable t)
				{
					t.printStackTrace();
					Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>()
					{
						@Override
						public void onSuccess(final Ride ride)
						{
							mRide = ride;
							hideLoader("loading");
							initRide();
						}

						@Override
						public void onError(Throwable t)
						{
							t.printStackTrace();
							hideLoader("loading");
							showError(t);
						}
					}, true);
				}
			}, false);
		}
	}

	/**
	 * Runs only while the activity is alive and the view still exists, because the ride can arrive
	 * after the user has left. Attaches the autocomplete adapter and all search listeners, then
	 * adjusts card visibility for a restored VEHICLE or TIMESELECTION step.
	 */
	private void initRide()
	{
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null)
		{

			// initialize the autocomplete behaviour
			if (mAdapter != null)
				mSearchText.setAdapter(mAdapter);
			mSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id)
				{


					// Three kinds of items come from the adapter: a POI, a stored Address, or a
					// Google AutocompletePrediction. The first two set the pickup or destination
					// address directly and move the map camera; a prediction starts a background
					// GetPlace lookup by its place id instead.
					if (mAdapter.getItem(position) instanceof POI)
					{
						POI clickedPOI = (POI) mAdapter.getItem(position);
						LatLng latLng = new LatLng(clickedPOI.getGps().getLatitude(), clickedPOI.getGps().getLongitude());
						EventBus.getDefault().post(new MapCameraEvent(latLng));
						if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))
						{
							// The POI's own address object is taken and changed in place: its POI
							// code and its GPS coordinates, converted to strings, are written onto
							// it so the saved ride carries the exact point.
							mPickupAddress =
								((POI) mAdapter.getItem(position)).getAddress();
							mPickupAddress.setPoiCode(
								((POI) mAdapter.getItem(position)).getCode());
							mPickupAddress.setLatitude("" + ((POI) mAdapter.getItem(position)).getGps().getLatitude());
							mPickupAddress.setLongitude("" + ((POI) mAdapter.getItem(position)).getGps().getLongitude());
						} else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION))
						{
							mDestinationAddress =
								((POI) mAdapter.getItem(position)).getAddress();
							mDestinationAddress.setPoiCode(
								((POI) mAdapter.getItem(position)).getCode());
							mDestinationAddress.setLatitude("" + ((POI) mAdapter.getItem(position)).getGps().getLatitude());
							mDestinationAddress.setLongitude("" + ((POI) mAdapter.getItem(position)).getGps().getLongitude());
						}
					} else if (mAdapter.getItem(position) instanceof Address)
					{
						Address clickedAddress = (Address) mAdapter.getItem(position);
						LatLng latLng = new LatLng(clickedAddress.getLatitude(), clickedAddress.getLongitude());
						EventBus.getDefault().post(new MapCameraEvent(latLng));

						if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))
						{
							mPickupAddress = (Address) mAdapter.getItem(position);
						} else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION))
						{
							mDestinationAddress = (Address) mAdapter.getItem(position);
						}
					} else
					{
						final String placeId = ((AutocompletePrediction) mAdapter.getItem(position)).getPlaceId();
						BackgroundExecutor.executeOnBackground(new GetPlace(placeId));
					}
					// Hiding the keyboard and clearing focus triggers the focus listener below,
					// which removes the overlay and restores the title and location button.
					mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
					mSearchText.clearFocus();
				}
			});

			//a click on the overlay background stops the search, or steps back when the search has no focus
			mRootView.findViewById(R.id.filter_overlay_bg).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mSearchText.hasFocus())
					{
						mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
						mSearchText.clearFocus();
					} else
					{
						backPressed();
					}
				}
			});

			mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (getActivity() != null && !getActivity().isFinishing())
					{
						// Gaining focus switches to search mode: overlay on, title and location
						// button off, clear button on, keyboard forced open, then the dropdown is
						// shown.
						if (hasFocus)
						{
							mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
							mSearchedTitle.setVisibility(View.GONE);
							mMyLocation.setVisibility(View.GONE);
							mClearText.setVisibility(View.VISIBLE);
							mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

							// The filter selection is reset and the filter bar hidden only when
							// the filter views exist; losing focus shows the bar again.
							if (mAutocompleteFilters != null)
							{
								if (mFilterList.getEmptyView() != null)
									mFilterList.getEmptyView().setVisibility(View.GONE);

								if (mFilterAdapter != null)
									mFilterAdapter.clear();

								if (mSelectedFilter != null){
									mSelectedFilter.getChildAt(1).setVisibility(View.GONE);
									((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
								}

								mFilterName.setText("");
								mSelectedFilter = null;

								mAutocompleteFilters.setVisibility(View.GONE);
							}

							// showDropDown opens the suggestion list straight away, before any
							// text is typed.
							mSearchText.showDropDown();
						} else
						{
							mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
							mSearchedTitle.setVisibility(View.VISIBLE);
							mMyLocation.setVisibility(View.VISIBLE);

							if (mFilterList != null && mFilterList.getEmptyView() != null)
								mFilterList.getEmptyView().setVisibility(View.GONE);
							mClearText.setVisibility(View.GONE);

							if (mAutocompleteFilters != null)
								mAutocompleteFilters.setVisibility(View.VISIBLE);
						}
					}
				}
			});

			//Closes the search when the done action is pressed
			mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if (EditorInfo.IME_ACTION_DONE == actionId)
					{
						mSearchText.clearFocus();
						mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
					}
					// Returning false lets the default handling of the editor action run as well.
					return false;
				}
			});

			//check for vehicle selection navigation
			if (mCurrentStep == Step.VEHICLE)
			{
				// A restored VEHICLE step shows all three cards, hides the search field and
				// switches the toolbar to back mode; a restored TIMESELECTION step shows only the
				// pickup card and keeps the search slot reserved with INVISIBLE.
				mTime.setVisibility(View.VISIBLE);
				mPickup.setVisibility(View.VISIBLE);
				mDestination.setVisibility(View.VISIBLE);

				mConfirm.setText(getString(R.string.button_select_vehicle));
				mSearch.setVisibility(View.GONE);
				EventBus.getDefault().post(new ToolbarEvent(R.drawable.back_arrow, ToolbarMode.BACK));

			} else if (mCurrentStep == Step.TIMESELECTION)
			{
				mPickup.setVisibility(View.VISIBLE);
				mSearch.setVisibility(View.INVISIBLE);

				EventBus.getDefault().post(new SetMarkerImgEvent(true));
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// EventBus rejects registering the same subscriber twice, so the check keeps a repeated
		// onResume harmless; onPause undoes it.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the autocomplete adapter from the bus, then drops the view references held
		// in fields.
		EventBus.getDefault().unregister(mAdapter);
		mRootView = null;
		mDestination = null;
		mTime = null;
		mPickup = null;
		mSearch = null;
		mDestinationText = null;
		mTimeText = null;
		mPickupText = null;
		mSearchedTitle = null;
		mSearchText = null;
		mMenuToolbar = null;
		mConfirm = null;
		mClearText = null;
		Log.e("test", "onDestroy: destroyed");
	}

	/**
	 * Confirms the current step and advances the flow. Each case checks the chosen input, writes
	 * it into mRide, starts a save and animates the cards; most step changes happen in
	 * animation-end listeners, so mCurrentStep still holds the old step while a slide runs. The
	 * EDIT cases go back to mPreviousStep instead of moving forward.
	 */
	public void nextStep()
	{

		// Attaches the order manager's ride repository when the ride has none, before any case
		// below calls save.
		if (mRide != null && mRide.getRepository() == null)
			mRide.setRepository(Backend.getDefault().getOrderManager().getRideRepository());

		switch (mCurrentStep)
		{
			case PICKUPLOCATION:
				// The pickup can be confirmed only after an address or place has been chosen;
				// typed text alone is rejected with a toast.
				if (mPickupPlace != null || mPickupAddress != null)
				{
					mPickupText.setText(mSearchText.getText().toString().trim());
					// Card positions are captured here once, while the layout is still in its
					// first arrangement, and reused by every later animation.
					if (mSearchY == 0)
						mSearchY = mSearch.getY();
					if (mDestinationY == 0)
						mDestinationY = mDestination.getY();
					if (mPickupY == 0)
						mPickupY = mPickup.getY();

					if (mRide != null)
					{
						// A chosen Address takes precedence; a Place is turned into a new Address
						// from its coordinates, id and formatted address only when no address was
						// chosen.
						if (mPickupAddress == null && mPickupPlace != null)
						{
							double latitude = mPickupPlace.getLatLng().latitude;
							double longitude = mPickupPlace.getLatLng().longitude;
							String id = mPickupPlace.getId();
							String internationalAlias = mPickupPlace.getAddress().toString();
							Address place = new Address(latitude, longitude, id, internationalAlias);
							mRide.setDeparture(place);
						} else if (mPickupAddress != null)
						{
							mRide.setDeparture(mPickupAddress);
						}

						showLoader("loading");
						// Here the slide and the move to TIMESELECTION wait for the save to
						// succeed, unlike the destination step, which animates while its save
						// runs.
						mRide.save(new VoidCallback()
						{
							@Override
							public void onSuccess()
							{

								mMenuToolbar.setTitle(R.string.pickup_time);
								mPickup.setVisibility(View.VISIBLE);
								mPickup.invalidate();
								// The pickup card slides from the search position back to its own
								// Y; once it lands the flow enters TIMESELECTION, the time dialog
								// opens and the pickup marker is placed.
								nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter()
								{
									@Override
									public void onAnimationEnd(Animator animation)
									{
										super.onAnimationEnd(animation);
										mCurrentStep = Step.TIMESELECTION;
										EventBus.getDefault().post(new SetMarkerImgEvent(true));
										mArrivalContainer.setVisibility(View.GONE);
										showDialog();
										mConfirm.setGravity(Gravity.CENTER);
										mConfirm.setText(getString(R.string.button_confirm_time));
										mMenuToolbar.setLogo(R.drawable.back_arrow);
										mMenuToolbar.setCallVisablility(false);
										mMenuToolbar.setMode(ToolbarMode.BACK);
										mSearchText.setText("");
										if (mPickupAddress != null)
										{
											LatLng markerLatLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
											EventBus.getDefault().post(new AddMarkerEvent(markerLatLng, true));
										} else if (mPickupPlace != null)
										{
											EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
										}
									}
								});
							}

							@Override
							public void onError(Throwable t)
							{
								Log.e(TAG, "onError: " + t);
								hideLoader("loading");
								if (t instanceof APIError)
								{
									if (((APIError) t).getStatus() == 409)
									{
										// A 409 means the requested time was refused; the server's
										// next possible time is parsed with sReadFormat, formatted
										// with sDateFormat, set on the ride, and nextStep re-runs
										// this same case, which saves again. Errors that are not
										// APIError only hide the loader.
										final DateTime date = DateTime.parse(((APIError)t).getNextPossibility(), sReadFormat);
										mRide.setRequestedDate(date.toString(sDateFormat));
										nextStep();

									} else
									{
										showError(t);
									}
								}
							}
						});
					}
				} else
				{
					Toast.makeText(getActivity(), getString(R.string.wrong_place), Toast.LENGTH_SHORT).show();
				}
				break;
			case TIMESELECTION:

				// mfinishOrder has three states: only an explicit false, a normal booking with a
				// chosen time, advances to the destination step. null or true falls through to
				// showDialog below, which opens the picker again.
				if (mDialog != null && mDialog.mfinishOrder != null && !mDialog.mfinishOrder)
				{
					mTime.setVisibility(View.VISIBLE);
					mTimeDivider.setVisibility(View.VISIBLE);
					mMenuToolbar.setTitle(R.string.title_destination);
					// The step switches to DESTINATION at once, before the save finishes; the save
					// result only affects loaders, mUpdatingRide and the stored current ride id.
					mCurrentStep = Step.DESTINATION;
					mConfirm.setText(getString(R.string.button_confirm_destination));
					mSearchedTitle.setText(getString(R.string.destination));
					mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
					mSearchText.setText(mDestinationText.getText().toString().trim());
					mSearch.setVisibility(View.VISIBLE);
					EventBus.getDefault().post(new SetMarkerImgEvent(false));
					EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));

					showLoader("loading");
					if (mRide != null)
					{
						mRide.setRequestedDate(mRequestedDate);

						mUpdatingRide = true;
						mRide.save(new VoidCallback()
						{
							@Override
							public void onSuccess()
							{
								Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
								hideLoader("loading");
								mUpdatingRide = false;
								hideLoader("updateorder");
							}

							@Override
							public void onError(Throwable t)
							{
								Log.e(TAG, "onError: " + t);
								hideLoader("loading");

								if (t instanceof APIError)
								{
									if (((APIError) t).getStatus() == 409)
									{
										// On a 409 the user is told the earliest possible time;
										// pressing OK stores it as mMinimalDate and calls
										// backPressed, which from DESTINATION returns to
										// TIMESELECTION and reopens the dialog with that lower
										// bound.
										final DateTime date = DateTime.parse(((APIError)t).getNextPossibility(), sReadFormat);

										new AlertDialog.Builder(getActivity())
											.setMessage(getString(R.string.error_next_possibility) + " " + date.toString(sDateFormat))
											.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													mMinimalDate = date;
													backPressed();
													dialog.dismiss();
												}
											}).setCancelable(false)
											.show();
									} else
									{
										showError(t);
										mUpdatingRide = false;
										hideLoader("updateorder");
									}
								} else
								{
									showError(t);
									mUpdatingRide = false;
									hideLoader("updateorder");
								}
							}
						});
					}
					// This break keeps the showDialog call below from running after a successful
					// advance.
					break;
				}
				showDialog();
				break;
			case DESTINATION:
				// As with pickup, a destination needs a chosen address or place; otherwise a toast
				// is shown and nothing changes.
				if (mDestinationPlace != null || mDestinationAddress != null)
				{

					mDestinationText.setText(mSearchText.getText().toString().trim());
					mDestination.setVisibility(View.VISIBLE);

					// A missing ride stops the flow with an exception instead of continuing
					// without a ride to save.
					if (mRide == null)
						throw new NullPointerException("je ride is leeg");

					if (mDestinationAddress == null && mDestinationPlace != null)
					{
						mRide.setDestination(new Address(mDestinationPlace.getLatLng().latitude, mDestinationPlace.getLatLng().longitude, mDestinationPlace.getId(), mDestinationPlace.getAddress().toString()));
					} else if (mDestinationAddress != null)
					{
						mRide.setDestination(mDestinationAddress);
					}

					showLoader("loading");

					mUpdatingRide = true;
					mRide.save(new VoidCallback()
					{
						@Override
						public void onSuccess()
						{
							mUpdatingRide = false;
							// updateorder is hidden too, because the parallel slide can already
							// have moved the flow to VEHICLE and the user may have pressed confirm
							// while this save was running.
							hideLoader("updateorder");
							Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());

							if (isLoaderShowing("loading"))
								hideLoader("loading");
						}

						@Override
						public void onError(Throwable t)
						{
							Log.e(TAG, "onError: " + t);
							if (isLoaderShowing("loading"))
								hideLoader("loading");
							showError(t);
							mUpdatingRide = false;
							hideLoader("updateorder");
						}
					});

					//the animation starts before the outcome of the save is known
					nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);

							mDestinationDivider.setVisibility(View.VISIBLE);
							// VEHICLE is entered only when the destination slide ends.
							mCurrentStep = Step.VEHICLE;

							mConfirm.setText(getString(R.string.button_select_vehicle));
							mMenuToolbar.setTitle(R.string.title_order_summary);
							mSearchText.setText("");

							if (mDestinationAddress != null)
							{

								LatLng markerLatLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
								EventBus.getDefault().post(new AddMarkerEvent(markerLatLng, false));
							} else if (mDestinationPlace != null)
							{
								EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
							}
						}
					});

				} else
				{
					Toast.makeText(getActivity(), getString(R.string.wrong_place), Toast.LENGTH_SHORT).show();
				}
				break;
			case VEHICLE:
				if (!mUpdatingRide)
				{
					// The order and ride ids go into the bundle for whichever screen opens next.
					final Bundle bundle = new Bundle();
					bundle.putString(getString(R.string.bundle_orderid), this.mRide.getOrderId());
					bundle.putString(getString(R.string.bundle_rideid), this.mRide.getId());

					//with more than one vehicle type the user picks one, otherwise go straight to the summary
					showLoader("loading");
					mRide.getVehicleTypes(new ListCallback<VehicleType>()
					{
						@Override
						public void onSuccess(List<VehicleType> vehicleTypes)
						{
							if (vehicleTypes.size() > 1)
							{
								// putParcelableArrayList takes an ArrayList of Parcelable, hence
								// the cast of the delivered list.
								bundle.putParcelableArrayList("vehicles", (ArrayList<? extends Parcelable>) vehicleTypes);

								EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
									R.string.nav_vehicle_fragment,
									R.id.container, animlist, true, bundle));
							} else if (vehicleTypes.isEmpty())
							{
								new AlertDialog.Builder(getActivity())
									.setMessage(R.string.no_vehicles).show();
							} else
							{
								// The single type's amount, capacity, fixed-price flag, icon and
								// tag are copied into bundle entries because the summary screen is
								// opened without the vehicle list.
								bundle.putLong(getString(R.string.bundle_price), vehicleTypes.get(0).getAmount());
								bundle.putInt(getString(R.string.vehicle_max), Integer.valueOf(vehicleTypes.get(0).getMaxPeople()));
								bundle.putBoolean(getString(R.string.bundle_fixed_price), vehicleTypes.get(0).isFixedAmount());
								bundle.putString(getString(R.string.vehicle_type_id), vehicleTypes.get(0).getIcon());
								bundle.putString(getString(R.string.bundle_vehicle_type), vehicleTypes.get(0).getTag());

								EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
									R.string.nav_ordersummary_fragment,
									R.id.container, animlist, true, bundle));
							}
							hideLoader("loading");
						}

						@Override
						public void onError(Throwable t)
						{
							// The error dialog needs a live activity, so it is skipped when the
							// activity is finishing or gone.
							if (getActivity() != null && !getActivity().isFinishing())
							{
								hideLoader("loading");
								new AlertDialog.Builder(getActivity())
									.setMessage(R.string.no_vehicles).show();
							}
							t.printStackTrace();
						}
					});
				} else
				{
					// This loader is hidden when the save has finished; the user then confirms
					// again.
					showLoader("updateorder", getString(R.string.dialog_updating_ride));
				}
				break;
			case EDITPICKUP:
				// Confirming an edited pickup shows the hidden edit buttons again, saves the new
				// departure and slides the card back; when the slide ends the flow returns to
				// mPreviousStep.
				if (mPickupPlace != null || mPickupAddress != null)
				{
					mPickupText.setText(mSearchText.getText().toString().trim());
					mPickup.setVisibility(View.VISIBLE);
					mEditDestination.setVisibility(View.VISIBLE);
					mEditTime.setVisibility(View.VISIBLE);
					if (mRide != null)
					{
						if (mPickupAddress == null && mPickupPlace != null)
						{
							mRide.setDeparture(new Address(mPickupPlace.getLatLng().latitude, mPickupPlace.getLatLng().longitude, mPickupPlace.getId(), mPickupPlace.getAddress().toString()));
						} else if (mPickupAddress != null)
						{
							mRide.setDeparture(mPickupAddress);
						}
						// The flag is raised before saving so that a VEHICLE confirm made
						// meanwhile waits for this save.
						mUpdatingRide = true;
						showLoader("loading");
						mRide.save(new VoidCallback()
						{
							@Override
							public void onSuccess()
							{
								Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
								mUpdatingRide = false;
								hideLoader("updateorder");
								if (isLoaderShowing("loading"))
									hideLoader("loading");
							}

							@Override
							public void onError(Throwable t)
							{
								Log.e(TAG, "onError: " + t);
								hideLoader("loading");
								showError(t);
								mUpdatingRide = false;
								hideLoader("updateorder");
							}
						});
					}

					nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							// mPreviousStep is left set; the branches below rebuild title, button
							// text and markers for whichever step the edit started from.
							mCurrentStep = mPreviousStep;

							mArrivalContainer.setVisibility(View.GONE);
							mConfirm.setGravity(Gravity.CENTER);

							if (mPickupAddress != null)
							{
								LatLng markerLatLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
								EventBus.getDefault().post(new AddMarkerEvent(markerLatLng, true));
							} else if (mPickupPlace != null)
							{
								EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
							}
							// Example: editing the pickup while at DESTINATION returns to
							// DESTINATION with the destination marker image, the green destination
							// title and an empty search field.
							if (mPreviousStep.equals(Step.TIMESELECTION))
							{
								EventBus.getDefault().post(new SetMarkerImgEvent(true));
								mConfirm.setText(getString(R.string.button_confirm_time));
							} else if (mPreviousStep.equals(Step.DESTINATION))
							{
								EventBus.getDefault().post(new SetMarkerImgEvent(false));
								EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
								mTimeDivider.setVisibility(View.VISIBLE);
								mMenuToolbar.setTitle(R.string.title_destination);
								mConfirm.setText(getString(R.string.button_confirm_destination));
								mSearchedTitle.setText(getString(R.string.destination));
								mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
								mSearchText.setText("");
								mSearch.setVisibility(View.VISIBLE);
							} else if (mPreviousStep.equals(Step.VEHICLE))
							{
								mTimeDivider.setVisibility(View.VISIBLE);
								mMenuToolbar.setTitle(R.string.title_order_summary);
								mConfirm.setText(getString(R.string.button_select_vehicle));
							}
						}
					});
				} else
				{
					Toast.makeText(getActivity(), getString(R.string.wrong_place), Toast.LENGTH_SHORT).show();
				}
				break;
			case EDITTIME:
				// Confirming a time edit needs no slide: the step reverts at once and the ride is
				// saved with the date taken from the dialog.
				mTime.setVisibility(View.VISIBLE);
				mCurrentStep = mPreviousStep;
				mTimeDivider.setVisibility(View.VISIBLE);
				if (mPreviousStep.equals(Step.DESTINATION))
				{
					EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
					mConfirm.setText(getString(R.string.button_confirm_destination));
					mSearchText.setText("");

				} else if (mPreviousStep.equals(Step.VEHICLE))
				{
					mDestinationDivider.setVisibility(View.VISIBLE);
					mConfirm.setText(getString(R.string.button_select_vehicle));
					mMenuToolbar.setTitle(R.string.title_order_summary);
					mSearch.setVisibility(View.GONE);
				}
				if (mRide != null)
				{
					mRide.setRequestedDate(mRequestedDate);
					mUpdatingRide = true;
					showLoader("loading");
					mRide.save(new VoidCallback()
					{
						@Override
						public void onSuccess()
						{
							Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
							mUpdatingRide = false;
							hideLoader("updateorder");
							if (isLoaderShowing("loading"))
								hideLoader("loading");
						}

						@Override
						public void onError(Throwable t)
						{
							Log.e(TAG, "onError: " + t);
							hideLoader("loading");
							showError(t);
							mUpdatingRide = false;
							hideLoader("updateorder");
						}
					});
				}
				break;
			case EDITDESTINATION:
				// Confirming an edited destination follows the pickup edit: save the new
				// destination, slide the card back and return to mPreviousStep when the slide
				// ends.
				if (mDestinationPlace != null || mDestinationAddress != null)
				{

					mDestinationText.setText(mSearchText.getText().toString().trim());
					mDestination.setVisibility(View.VISIBLE);
					mEditPickup.setVisibility(View.VISIBLE);
					mEditTime.setVisibility(View.VISIBLE);
					if (mRide != null)
					{
						if (mDestinationAddress == null && mDestinationPlace != null)
						{
							mRide.setDestination(new Address(mDestinationPlace.getLatLng().latitude, mDestinationPlace.getLatLng().longitude, mDestinationPlace.getId(), mDestinationPlace.getAddress().toString()));
						} else if (mDestinationAddress != null)
						{
							mRide.setDestination(mDestinationAddress);
						}
						mUpdatingRide = true;
						showLoader("loading");
						mRide.save(new VoidCallback()
						{
							@Override
							public void onSuccess()
							{
								Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
								mUpdatingRide = false;
								hideLoader("updateorder");
								if (isLoaderShowing("loading"))
									hideLoader("loading");
							}

							@Override
							public void onError(Throwable t)
							{
								Log.e(TAG, "onError: " + t);
								hideLoader("loading");
								showError(t);
								mUpdatingRide = false;
								hideLoader("updateorder");
							}
						});
					}


					nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							// Only a return to VEHICLE needs the divider, title and button text
							// reset; the marker is placed for any previous step.
							mCurrentStep = mPreviousStep;
							if (mDestinationAddress != null)
							{

								LatLng markerLatLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
								EventBus.getDefault().post(new AddMarkerEvent(markerLatLng, false));
							} else if (mDestinationPlace != null)
							{
								EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
							}
							if (mPreviousStep.equals(Step.VEHICLE))
							{
								mDestinationDivider.setVisibility(View.VISIBLE);
								mMenuToolbar.setTitle(R.string.title_order_summary);
								mConfirm.setText(getString(R.string.button_select_vehicle));
							}
						}
					});

				} else
				{
					Toast.makeText(getActivity(), getString(R.string.wrong_place), Toast.LENGTH_SHORT).show();
				}
				break;
		}
		Log.e("test", "nextStep: currentstep " + mCurrentStep);
	}


	/**
	 * Steps back one stage or cancels an edit. An open filter selection is closed first and uses
	 * up the press. The pickup and destination edit cases put back the address and place stored
	 * when the edit began, discarding any unconfirmed choice.
	 */
	public void backPressed()
	{
		if (mSelectedFilter != null)
		{
			mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
			((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
			mFilterList.setVisibility(View.GONE);
			mFilterList.getEmptyView().setVisibility(View.GONE);
			mSelectedFilter = null;
			mFilterName.setVisibility(View.GONE);
			mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
			return;
		}

		switch (mCurrentStep)
		{

			// Back on the first step hands control to the activity: the toolbar is reset and the
			// app is asked to close.
			case PICKUPLOCATION:
				EventBus.getDefault().post(new ToolbarEvent(true));
				EventBus.getDefault().post(new CloseAppEvent());
				break;
			case TIMESELECTION:
				// With the time dialog open, back goes to the dialog; otherwise the pickup card
				// slides up over the search slot and the flow returns to PICKUPLOCATION with the
				// pickup text back in the search field.
				if (mDialog == null || !mDialog.isShowing())
				{
					EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
					mPickup.setVisibility(View.VISIBLE);
					mTimeDivider.setVisibility(View.GONE);

					// Here startY is the pickup card's own Y and endY the search Y, the reverse of
					// the confirm slide.
					nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							EventBus.getDefault().post(new SetMarkerImgEvent(false));
							super.onAnimationEnd(animation);

							mMenuToolbar.setTitle(R.string.title_pickup);
							mCurrentStep = Step.PICKUPLOCATION;
							mConfirm.setText(getString(R.string.button_confirm_location));
							mSearchedTitle.setText(getString(R.string.pickup_location));
							mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
							mSearchText.setText(mPickupText.getText());
							mSearch.setVisibility(View.VISIBLE);
							mPickup.setVisibility(View.INVISIBLE);

							mMenuToolbar.setLogo(R.drawable.ic_action_menu);
							mMenuToolbar.setMode(ToolbarMode.HAMBURGER);

							mMenuToolbar.setCallVisablility(true);
							EventBus.getDefault().post(new RemoveMarkerEvent(true));
						}
					});
				} else
					mDialog.onBackPressed();

				break;
			// Going back from DESTINATION clears the chosen time and reopens the dialog without
			// any animation.
			case DESTINATION:
				mMenuToolbar.setTitle(R.string.pickup_time);
				mTimeDivider.setVisibility(View.GONE);
				mTime.setVisibility(View.GONE);
				mTimeText.setText("");
				mCurrentStep = Step.TIMESELECTION;
				mSearch.setVisibility(View.GONE);
				EventBus.getDefault().post(new SetMarkerImgEvent(true));
				showDialog();
				mConfirm.setText(getString(R.string.button_confirm_time));
				break;
			// VEHICLE steps back by sliding the destination card up to the search slot, then hides
			// it and refills the search field with its text for re-editing.
			case VEHICLE:
				// The step changes before the animation starts, unlike most other cases.
				mCurrentStep = Step.DESTINATION;
				mDestinationDivider.setVisibility(View.GONE);
				EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));

				nextStepAnimation(mDestination, mDestinationY, mSearchY, new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);

						mMenuToolbar.setTitle(R.string.title_destination);
						mDestination.setVisibility(View.GONE);
						mConfirm.setText(getString(R.string.button_confirm_destination));
						mSearchedTitle.setText(getString(R.string.destination));
						mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));

						mSearchText.setText(mDestinationText.getText());
						mSearch.setVisibility(View.VISIBLE);

						EventBus.getDefault().post(new RemoveMarkerEvent(false));

					}
				});
				break;
			case EDITPICKUP:
				mPickup.setVisibility(View.VISIBLE);
				mEditDestination.setVisibility(View.VISIBLE);
				mEditTime.setVisibility(View.VISIBLE);
				mArrivalContainer.setVisibility(View.GONE);
				mConfirm.setGravity(Gravity.CENTER);

				nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter()
				{

					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);

						// The address and place stored when the edit opened are put back, so the
						// ride keeps the values it had before the edit.
						mCurrentStep = mPreviousStep;
						mPickupPlace = mPreviousPlace;
						mPickupAddress = mPreviousAddress;
						
						if (mPreviousStep.equals(Step.TIMESELECTION))
						{
							EventBus.getDefault().post(new SetMarkerImgEvent(true));
							mConfirm.setText(getString(R.string.button_confirm_time));
						} else if (mPreviousStep.equals(Step.DESTINATION))
						{
							EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
							mTimeDivider.setVisibility(View.VISIBLE);
							mMenuToolbar.setTitle(R.string.title_destination);
							mConfirm.setText(getString(R.string.button_confirm_destination));
							mSearchedTitle.setText(getString(R.string.destination));
							mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
							mSearchText.setText("");
							mSearch.setVisibility(View.VISIBLE);
						} else if (mPreviousStep.equals(Step.VEHICLE))
						{
							mDestinationDivider.setVisibility(View.VISIBLE);
							mMenuToolbar.setTitle(R.string.title_order_summary);
							mConfirm.setText(getString(R.string.button_select_vehicle));
						}

						if (mPickupAddress != null)
						{
							LatLng markerLatLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
							EventBus.getDefault().post(new AddMarkerEvent(markerLatLng, true));
						} else if (mPickupPlace != null)
						{
							EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
						}
					}
				});
				break;

			// Cancelling a time edit keeps the old time text; mDialog exists here because the only
			// entry to EDITTIME, the time card's button, calls showDialog.
			case EDITTIME:
				mCurrentStep = mPreviousStep;
				mTime.setVisibility(View.VISIBLE);

				if (mPreviousStep.equals(Step.DESTINATION))
				{
					EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
					mTimeDivider.setVisibility(View.VISIBLE);

					mMenuToolbar.setTitle(R.string.title_destination);
					mConfirm.setText(getString(R.string.button_confirm_destination));
					if (mDialog.isShowing())
						mDialog.dismiss();
				} else if (mPreviousStep.equals(Step.VEHICLE))
				{
					mTimeDivider.setVisibility(View.VISIBLE);
					mDestinationDivider.setVisibility(View.VISIBLE);
					mConfirm.setText(getString(R.string.button_select_vehicle));
					mMenuToolbar.setTitle(R.string.title_order_summary);
					mSearch.setVisibility(View.INVISIBLE);
					if (mDialog.isShowing())
						mDialog.dismiss();
				}
				break;
			case EDITDESTINATION:

				mDestination.setVisibility(View.VISIBLE);
				mEditTime.setVisibility(View.VISIBLE);
				mEditPickup.setVisibility(View.VISIBLE);

				nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);

						mCurrentStep = mPreviousStep;
						mDestinationPlace = mPreviousPlace;
						mDestinationAddress = mPreviousAddress;

						if (mPreviousStep.equals(Step.VEHICLE)){
							mDestinationDivider.setVisibility(View.VISIBLE);
							mMenuToolbar.setTitle(R.string.title_order_summary);
							mConfirm.setText(getString(R.string.button_select_vehicle));
						}

						if (mDestinationAddress != null)
						{
							LatLng markerLatLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
							EventBus.getDefault().post(new AddMarkerEvent(markerLatLng, false));
						} else if (mDestinationPlace != null)
						{
							EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
						}
					}
				});
				break;

		}
		Log.d("test", "backPressed: currentstep " + mCurrentStep);
	}

	/**
	 * ETA text inside mArrivalContainer, written by the OrderAddressEvent handler.
	 */
	private TextView mArrivalText;

	/**
	 * Builds a fresh PickTimeDialog on each call and wires its cancel and dismiss listeners. It
	 * then fetches the current order's minimal request date and shows the dialog only after that
	 * date, or the fallback mMinimalDate, has been set on it.
	 */
	private void showDialog()
	{
		Log.d(TAG, "showDialog: start");
		mDialog = new PickTimeDialog(getActivity(), R.style.PickTimeDialogStyle);
		Log.d(TAG, "showDialog: after dialog dreation" + mDialog);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Log.e("test", "cancel");
				// Cancel has an effect only in EDITTIME, where backPressed restores the previous
				// step.
				if (mCurrentStep.equals(Step.EDITTIME))
					backPressed();
			}
		});
		Log.d(TAG, "showDialog: after setoncancellistener");
		mDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Log.e("test", "onShow: showing finally");
			}
		});
		Log.d(TAG, "showDialog: after setonshowlistener");
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The outcome is read from mfinishOrder. false copies the shown date text and the
				// requested date, then runs nextStep; true books an instant order; null does
				// nothing.
				if(!(((PickTimeDialog) dialog).mfinishOrder == null  || ((PickTimeDialog) dialog).mfinishOrder))
				{
					mTimeText.setText(((PickTimeDialog) dialog).selectedDate);
					mRequestedDate = ((PickTimeDialog) dialog).requestedDate;
					Log.d(TAG, "onDismiss: date" + mRequestedDate + " " + ((PickTimeDialog) dialog).requestedDate);
					nextStep();
				}
				else
				if((((PickTimeDialog) dialog).mfinishOrder != null && ((PickTimeDialog) dialog).mfinishOrder))
				{
					// An instant order made from a time edit pins both steps to TIMESELECTION, so
					// a later back lands on the time step.
					if(mCurrentStep == Step.EDITTIME){
						mPreviousStep = Step.TIMESELECTION;
						mCurrentStep = Step.TIMESELECTION;
					}
					if(mRide != null){
						mRequestedDate = ((PickTimeDialog) dialog).requestedDate;
						mRide.setRequestedDate(mRequestedDate);

						// Any destination already set on the ride is removed before saving, and
						// mDestinationAddress is cleared with it.
						if(mRide.getDestination() != null){
							mDestinationAddress = null;
							mRide.setDestination(mDestinationAddress);
						}

						showLoader("loading");
						mRide.save(new VoidCallback()
						{
							@Override
							public void onSuccess()
							{
								hideLoader("loading");
								Bundle bundle = new Bundle();
								bundle.putString(getString(R.string.bundle_orderid), OrderFragment.this.mRide.getOrderId());
								bundle.putString(getString(R.string.bundle_rideid), OrderFragment.this.mRide.getId());
								// Capacity comes from the max_people integer resource here, not
								// from a vehicle type, and the bundle is flagged as an instant
								// order.
								bundle.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
								bundle.putBoolean(getString(R.string.isinstant_order), true);
								EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
									R.string.nav_ordersummary_fragment,
									R.id.container, animlist, true, bundle));
							}

							@Override
							public void onError(Throwable t)
							{
								Log.e(TAG, "onError: " + t);
								hideLoader("loading");
								if(t instanceof  APIError)
								{
									if( ((APIError)t).getStatus() == 409){
										final DateTime date = DateTime.parse(((APIError)t).getNextPossibility(), sReadFormat);

										new AlertDialog.Builder(getActivity())
											.setMessage(getString(R.string.error_next_possibility) + " " + date.toString(sDateFormat))
											.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													mMinimalDate = date;
													backPressed();
													dialog.dismiss();
												}
											}).setCancelable(false)
											.show();
									}
									else{
										showError(t);
										mUpdatingRide = false;
										hideLoader("updateorder");
									}

								}
								else{
									showError(t);
									mUpdatingRide = false;
									hideLoader("updateorder");
								}
							}
						});
					}
				}

			}
		});
		Log.d(TAG, "showDialog: after ondissmisslistener");

		// Fallback lower bound used when the server returns no date.
		if(mMinimalDate == null)
			mMinimalDate = DateTime.now();

		showLoader("loading");
		Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>()
		{
			@Override
			public void onSuccess(DateTime dateTime)
			{
				hideLoader("loading");
				if(dateTime != null)
					mMinimalDate = dateTime;

				// The minimal date is set before show, so the dialog opens with its lower bound
				// already in place.
				mDialog.setMinimalDate(OrderFragment.this.mMinimalDate);
				mDialog.show();
			}

			@Override
			public void onError(Throwable t)
			{
				hideLoader("loading");
				if(t instanceof APIError)
				{
					// This exact error message makes the fragment request a new ride and then
					// retry the minimal-date lookup once; any other error goes to showError.
					if("must specify an id or data".equalsIgnoreCase(t.getMessage()))
					{
						Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>()
						{
							@Override
							public void onSuccess(Ride object)
							{
								Log.e(TAG, "onSuccess: " + object.toString() );
								showLoader("loading");
								Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>()
								{
									@Override
									public void onSuccess(DateTime dateTime)
									{
										hideLoader("loading");
										if(dateTime != null)
											mMinimalDate = dateTime;

										mDialog.setMinimalDate(OrderFragment.this.mMinimalDate);
										mDialog.show();
									}

									@Override
									public void onError(Throwable t)
									{
										hideLoader("loading");
										showError(t);
									}
								});
							}

							@Override
							public void onError(Throwable t)
							{
								showError(t);
							}
						},false);
					}
					else{
						showError(t);
					}
				}
				else{
					showError(t);
				}
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The step is always saved; card texts and button label are saved only while the views
		// exist, because onDestroy sets them to null.
		outState.putSerializable(getString(R.string.bundle_order_state), mCurrentStep);
		if (mPickupText != null)
		{
			outState.putString(getString(R.string.bundle_pickup), mPickupText.getText().toString().trim());
			outState.putString(getString(R.string.bundle_time), mTimeText.getText().toString().trim());
			outState.putString(getString(R.string.bundle_destination), mDestinationText.getText().toString().trim());
			outState.putString(getString(R.string.bundle_button_text), mConfirm.getText().toString().trim());
		}
	}

	/**
	 * Handles a back event: dismisses the time dialog when it is showing, otherwise steps back unless the back was already handled.
	 */
	@Subscribe
	public void onEvent(OrderBackEvent event)
	{
		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		} else if (!event.mDidBack)
			backPressed();
	}

	/**
	 * Runs on the main thread because it writes views. The event carries either a platform
	 * android.location.Address in mAddress or a model Address in mAddressModel; mAddress is
	 * checked first and only one of them is used.
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onEvent(final OrderAddressEvent event)
	{
		Log.e(TAG, "onEvent: event.address " + event.mAddress + " step " + mCurrentStep);
		if( event.mAddress != null){
			if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))
			{
				// The clock hand spins once, 360 degrees in 500 ms, while the ETA for the new
				// pickup point is fetched.
				mClockPointer.animate().rotationBy(360).setDuration(500).start();

				Backend.getDefault().getEtaManager().getETARepository().getEta(new LatLng(event.mAddress.getLatitude(), event.mAddress.getLongitude()), null, new ObjectCallback<Eta>()
				{
					@Override
					public void onSuccess(Eta object)
					{
						if (object != null && object.getDuration() != null)
						{
							// The duration value is divided by 60, rounded up and increased by
							// one; for example a value of 300 gives 5 + 1 = 6 in the arrival text.
							double durationMinutes = Math.ceil(object.getDuration().getValue() / 60) + 1;
							mArrivalText.setText(String.format("%s %.0f %s", getString(R.string.arrival), durationMinutes, getString(R.string.time_min)));
							if (mArrivalContainer.getVisibility() != View.VISIBLE)
							{
								mArrivalContainer.setVisibility(View.VISIBLE);
								// The confirm text is left-aligned while the arrival container is
								// visible and re-centered whenever it is hidden.
								mConfirm.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
							}
						}
					}

					@Override
					public void onError(Throwable t)
					{
						if (t instanceof APIError)
						{
							// NO_CARS_ONLINE just hides the ETA; other API errors are shown, and
							// errors that are not APIError are ignored.
							if ("NO_CARS_ONLINE".equals(((APIError) t).getCode()))
							{
								mArrivalContainer.setVisibility(View.GONE);
								if(mConfirm != null)
									mConfirm.setGravity(Gravity.CENTER);
							} else
							{

								showError(t);
							}
						}
					}
				});

				// A model Address is built from the locality, or from the sub-locality when the
				// locality is missing; with neither, the existing address is kept.
				if (event.mAddress.getLocality() != null)
				{
					mPickupAddress = new Address(event.mAddress.getLatitude(), event.mAddress.getLongitude(),
						event.mAddress.getLocality(), event.mAddress.getPostalCode(), event.mAddress.getAddressLine(0),
						event.mAddress.getCountryCode());
				} else if (event.mAddress.getLocality() == null && event.mAddress.getSubLocality() != null)
				{
					mPickupAddress = new Address(event.mAddress.getLatitude(), event.mAddress.getLongitude(),
						event.mAddress.getSubLocality(), event.mAddress.getPostalCode(), event.mAddress.getAddressLine(0),
						event.mAddress.getCountryCode());
				}

			} else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION))
			{

				if (event.mAddress.getLocality() != null)
				{
					mDestinationAddress = new Address(event.mAddress.getLatitude(), event.mAddress.getLongitude(),
						event.mAddress.getLocality(), event.mAddress.getPostalCode(), event.mAddress.getAddressLine(0),
						event.mAddress.getCountryCode());
				} else if (event.mAddress.getLocality() == null && event.mAddress.getSubLocality() != null)
				{
					mDestinationAddress = new Address(event.mAddress.getLatitude(), event.mAddress.getLongitude(),
						event.mAddress.getSubLocality(), event.mAddress.getPostalCode(), event.mAddress.getAddressLine(0),
						event.mAddress.getCountryCode());
				}
			}
			if (event.mAddress.getLocality() != null && !Utils.isNull(event.mAddress.getAddressLine(1)))
				mSearchText.setText(String.format("%s, %s", event.mAddress.getAddressLine(0),
					event.mAddress.getAddressLine(1)));
			else if (event.mAddress.getLocality() != null)
				mSearchText.setText(String.format("%s, %s", event.mAddress.getAddressLine(0),
					event.mAddress.getLocality()));
			else if (event.mAddress.getSubLocality() != null && !Utils.isNull(event.mAddress.getAddressLine(1)))
				mSearchText.setText(String.format("%s, %s", event.mAddress.getAddressLine(0),
					event.mAddress.getAddressLine(1)));
			else if (event.mAddress.getSubLocality() != null)
				mSearchText.setText(String.format("%s, %s", event.mAddress.getAddressLine(0),
					event.mAddress.getSubLocality()));
		}
		else if(event.mAddressModel != null)
		{
			if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))
			{
				Backend.getDefault().getEtaManager().getETARepository().getEta(new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude()), null, new ObjectCallback<Eta>()
				{
					@Override
					public void onSuccess(Eta object)
					{
						if (object != null && object.getDuration() != null)
						{
							// Unlike the platform-address branch, no extra minute is added here: a
							// value of 300 gives 5.
							double durationMinutes = Math.ceil(object.getDuration().getValue() / 60);
							mArrivalText.setText(String.format("%s %.0f %s", getString(R.string.arrival), durationMinutes, getString(R.string.time_min)));
							if (mArrivalContainer.getVisibility() != View.VISIBLE)
							{
								mArrivalContainer.setVisibility(View.VISIBLE);
								mConfirm.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
							}
						}
					}

					@Override
					public void onError(Throwable t)
					{
						if (t instanceof APIError)
						{
							if ("NO_CARS_ONLINE".equals(((APIError) t).getCode()))
							{
								mArrivalContainer.setVisibility(View.GONE);
								mConfirm.setGravity(Gravity.CENTER);
							} else
							{
								showError(t);
							}
						}
					}
				});

				// The model address is stored as it stands; for both steps the map camera then
				// moves to it and its international alias fills the search field.
				mPickupAddress = event.mAddressModel;

			} else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION))
			{

				mDestinationAddress = event.mAddressModel;
			}

			EventBus.getDefault().post(new MapCameraEvent(new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude())));
			mSearchText.setText(String.format("%s", event.mAddressModel.getInternationalAlias()));

		}
	}

	/**
	 * Inserts the newest item at index 0; when more than 20 items are held, a loop starting at
	 * index 19 removes entries. The whole list is then passed as JSON to Application.setPrefString
	 * under R.string.recent, and a JSON failure is only printed.
	 */
	private void recentAdd(Object added){
		this.mRecentItems.add(0,added);


		if(mRecentItems.size() > 20)
			for(int i=20-1; i<mRecentItems.size();i++)
				mRecentItems.remove(i);

		try{
			Application.setPrefString(R.string.recent, JsonUtil.toJson(mRecentItems).toString());
		} catch (JSONException e){e.printStackTrace();}
	}

	/**
	 * Returns whether an equal item is already in the recent list. Items of different types never
	 * match.
	 */
	private boolean recentContains(Object object){
		for(Object thing: mRecentItems){
			if(thing instanceof POI && (object instanceof POI)){
				// POIs match on exact equality of both GPS latitude and longitude.
				if(((POI) thing).getGps().getLatitude() == ((POI) object).getGps().getLatitude()
					&& ((POI) thing).getGps().getLongitude() == ((POI) object).getGps().getLongitude()){
					return true;
				}
			}
			else if(thing instanceof Address && object instanceof Address){

				// Addresses missing coordinates first get them copied as strings from their
				// creation parameters, so the equality checks below have values to compare.
				if(((Address) thing).getLatitude() == null && ((Address) thing).getCreationParameters().get("latitude") != null)
					((Address) thing).setLatitude(""+((Address) thing).getCreationParameters().get("latitude") );
				if(((Address) thing).getLongitude() == null && ((Address) thing).getCreationParameters().get("longitude") != null)
					((Address) thing).setLongitude(""+((Address) thing).getCreationParameters().get("longitude") );
				if(((Address) thing).getLatitude().equals(((Address) object).getLatitude())
					&& (((Address) thing).getLongitude().equals(((Address) object).getLongitude()))){
					// A matching address is replaced by the new object at the front; returning
					// right after the removal ends the loop before it iterates the changed list.
					mRecentItems.remove(thing);
					mRecentItems.add(0,object);
					return true;
				}
			}
		}

		return false;
	}

	@Subscribe
	public void onEvent(SearchClearFocusEvent event)
	{
		// Posted from elsewhere to end the search: clears focus, which runs the focus listener,
		// and hides the keyboard.
		mSearchText.clearFocus();
		mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	/**
	 * Runs three animations of equal duration together: the search card moves from startY to endY
	 * and fades out, and target makes the same move. When the fade ends the search card is hidden
	 * and put back at mSearchY with full alpha, ready for the next reveal; the caller's listener
	 * fires when the target's move ends.
	 */
	private void nextStepAnimation(Object target, float startY, float endY, Animator.AnimatorListener animatorListener)
	{
		ObjectAnimator animationSearchY = ObjectAnimator.ofFloat(mSearch, "Y", startY, endY);
		animationSearchY
			.setDuration(getResources().getInteger(R.integer.animation_normal))
			.start();

		ObjectAnimator animatorfadeout = ObjectAnimator.ofFloat(mSearch, "alpha", 1, 0);
		animatorfadeout
			.setDuration(getResources().getInteger(R.integer.animation_normal))
			.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					mSearch.setVisibility(View.INVISIBLE);
					mSearch.setY(mSearchY);
					mSearch.setAlpha(1f);
				}
			});
		animatorfadeout.start();

		ObjectAnimator animation = ObjectAnimator.ofFloat(target, "Y", startY, endY);
		animation
			.setDuration(getResources().getInteger(R.integer.animation_normal))
			.addListener(animatorListener);

		animation.start();

	}

	/**
	 * The reverse reveal: the search card moves with the target and fades in from 0 to 1, then
	 * snaps to mSearchY and is made visible. The caller's listener, which switches the step, is
	 * attached to the target's move.
	 */
	private void editAnimation(Object target, float startY, float endY, Animator.AnimatorListener animatorListener)
	{
		ObjectAnimator animationSearchY = ObjectAnimator.ofFloat(mSearch, "Y", startY, endY);
		animationSearchY
			.setDuration(getResources().getInteger(R.integer.animation_normal))
			.start();

		ObjectAnimator animatorFadeIn = ObjectAnimator.ofFloat(mSearch, "alpha", 0, 1);
		animatorFadeIn
			.setDuration(getResources().getInteger(R.integer.animation_normal))
			.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					mSearch.setY(mSearchY);
					mSearch.setVisibility(View.VISIBLE);
				}
			});

		animatorFadeIn.start();


		ObjectAnimator animation = ObjectAnimator.ofFloat(target, "Y", startY, endY);
		animation
			.setDuration(getResources().getInteger(R.integer.animation_normal))
			.addListener(animatorListener);

		animation.start();

	}

	/**
	 * Each location fix updates the filter adapter's coordinates and starts a background
	 * nearby-places lookup with the coordinates passed as strings.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		mFilterAdapter.setLatitude(location.getLatitude());
		mFilterAdapter.setLongitude(location.getLongitude());
		BackgroundExecutor.executeOnBackground(new GetNearbyPlaces(
			String.valueOf(location.getLatitude()),
			String.valueOf(location.getLongitude())));
	}

	@Subscribe
	public void onEvent(BoundsEvent event)
	{
		mLoc = event.center;
	}

	@Subscribe
	public void onEvent(EmptyViewEvent event)
	{
		// isShowLoader picks which empty-view child is visible: the loader while loading, the text
		// otherwise.
		if (event.isShowLoader())
		{
			mRootView.findViewById(R.id.emptyview_text).setVisibility(View.GONE);
			mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.VISIBLE);
		} else
		{
			mRootView.findViewById(R.id.emptyview_text).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.GONE);
		}
	}

	/**
	 * Enum indicating the step in the flow that the user is taking
	 */
	private enum Step
	{
		/**
		 * The normal order is PICKUPLOCATION, TIMESELECTION, DESTINATION, VEHICLE; nextStep moves
		 * forward along it and backPressed moves backward.
		 */
		PICKUPLOCATION,
		TIMESELECTION,
		DESTINATION,
		VEHICLE,
		/**
		 * The EDIT steps are entered from the card buttons and return to mPreviousStep when
		 * confirmed or cancelled.
		 */
		EDITPICKUP,
		EDITTIME,
		EDITDESTINATION
	}
}
