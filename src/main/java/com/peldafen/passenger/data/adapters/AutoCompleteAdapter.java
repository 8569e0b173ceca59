/*
 * Supplies the rows of an address search field, mixing the current user's home address, cached
 * points of interest and Google Places predictions. The constructor starts loading the POIs (on a
 * background thread, if allowed) and the home address through backend callbacks, and subscribes to
 * the EventBus for search bounds. As the user types, the Filter gathers matching POIs and waits
 * for Places predictions on its worker thread. publishResults then rebuilds mDataList as home
 * address, then POIs, then predictions. getView chooses a row layout by item class, and
 * convertResultToString gives the text put into the field when a row is picked.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.BoundsEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Autocomplete adapter combining POIs, the user's home address and Google Places predictions.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    /**
     * Rows shown by the list; holds Address, POI and AutocompletePrediction objects side by side,
     * so every reader checks the runtime class.
     */
    private ArrayList<Object> mDataList;

    /**
     * Filled by the backend cache callback and read by performFiltering; stays empty if allowPOIs
     * was false or the fetch failed.
     */
    private ArrayList<POI> mPOIList = new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;
    private AutocompleteFilter mFilter;
    private LayoutInflater mInflater;
    /**
     * Null until the first BoundsEvent with bounds arrives, so early queries go to the Places API
     * without a location bias.
     */
    private LatLngBounds mBounds;

    /**
     * Set once from the user's address record; publishResults re-adds it at index 0 after every
     * non-empty filter pass.
     */
    private Address mHomeAddress;

    /**
     * The constructor also registers the adapter on the default EventBus so that bounds changes
     * reach it; its owner unregisters it when destroyed.
     */
    public AutoCompleteAdapter(Context context, GoogleApiClient googleApiClient, AutocompleteFilter filter, boolean allowPOIs) {
        super();
        this.mContext = context;
        this.mGoogleApiClient = googleApiClient;
        this.mFilter = filter;
        mDataList = new ArrayList<>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cached POIs are loaded off the calling thread; the result replaces mPOIList
        // wholesale, so a later callback wins over an earlier one.
        if (allowPOIs) {
            BackgroundExecutor.executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
                        @Override
                        public void onSuccess(List<POI> pois) {
                            mPOIList.clear();
                            mPOIList.addAll(pois);
                            Log.e("autocomplete", "onSuccess: poi fetchCache all");
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e("autocomplete", "onError: poi fetchall " + t);

                        }
                    });
                }
            });
        }

        // Two chained lookups: the current user first, then that user's address id, if it has one,
        // to load the home address.
        Backend.getDefault().getUserManager().getUserRepository().findById(Backend.getDefault().getUserManager().getCurrentUserId(), new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (!Utils.isNull(user.getAddressId())){
                    Backend.getDefault().getOrderManager().getAddressRepository().findById(user.getAddressId(), new ObjectCallback<Address>() {
                        @Override
                        public void onSuccess(Address address) {
                            if (address != null) {
                                mHomeAddress = address;
                                // Inserted at the front so the home row comes first even before
                                // any search has run.
                                mDataList.add(0, mHomeAddress);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        });
        // Needed so onEvent receives BoundsEvent posts; without it the bounds would stay null.
        EventBus.getDefault().register(this);
    }

    @Override
    public int getCount() {
        // Locks on the list object itself, the same lock publishResults holds while rebuilding it.
        synchronized (mDataList) {
            return mDataList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (mDataList) {
            return mDataList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView mTextview;
        // Three cases follow: POI rows and the home row share the POI layout, and every other item
        // is treated as a Places prediction.
        Object currentItem = getItem(position);
        if (currentItem instanceof POI) {
            Holder mHolder = null;
            // A recycled view already carries its Holder as a tag, set in the Holder constructor,
            // so only new views are inflated.
            if (convertView == null) {
                //inflate the search item layout
                convertView = mInflater.inflate(R.layout.listitem_poi, parent, false);
                mHolder = new Holder(convertView);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            mTextview = mHolder.mTextview;
            // The POI type string picks the icon: "airport" gives the plane, "trainStation" the
            // train, anything else the generic marker.
            if ("airport".equals(((POI) currentItem).getType())) {
                Picasso.with(mContext).load(R.drawable.plane_search).into(mHolder.mImgView);
            } else if ("trainStation".equals(((POI) currentItem).getType())) {
                Picasso.with(mContext).load(R.drawable.train_search).into(mHolder.mImgView);
            } else {
                Picasso.with(mContext).load(R.drawable.marker_search).into(mHolder.mImgView);
            }
            mTextview.setText(((POI) currentItem).getName());

        } else if (currentItem instanceof Address && currentItem == mHomeAddress) {
            // The home row is recognised by reference identity with mHomeAddress, not by class
            // alone, so any other Address would fall to the prediction branch.
            Holder mHolder = null;
            if (convertView == null) {
                //inflate the search item layout
                convertView = mInflater.inflate(R.layout.listitem_poi, parent, false);
                mHolder = new Holder(convertView);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            mTextview = mHolder.mTextview;
            Picasso.with(mContext).load(R.drawable.home).into(mHolder.mImgView);
            mTextview.setText(((Address) currentItem).getInternationalAlias());

        } else {
            // Anything that is neither a POI nor the home address is cast to
            // AutocompletePrediction.
            AutocompletePrediction predict = (AutocompletePrediction) currentItem;
            Holder mHolder = null;
            if (convertView == null) {
                //inflate the search item layout
                convertView = mInflater.inflate(R.layout.listitem_autocomplete, parent, false);
                mHolder = new Holder(convertView);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            mTextview = mHolder.mTextview;
            Picasso.with(mContext).load(R.drawable.marker_search).into(mHolder.mImgView);

        //log predictions that have place type 2
            for (int i = 0; i < predict.getPlaceTypes().size(); i++) {
                if (predict.getPlaceTypes().get(i).equals(2)) {
                    Log.e("test", " woopwoop ");
                }
            }

            // The CharacterStyle passed in does not change the paint, and toString() drops any
            // spans anyway, so the row shows plain full text.
            mTextview.setText(predict.getFullText(new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {

                }
            }).toString());
        }


        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns empty results (count 0), which makes publishResults
                // invalidate the list instead of replacing it.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<AutocompletePrediction> filterData = getAutoCompleet(constraint);
                    ArrayList<Object> compareList = new ArrayList<>();     //use a list for the compare function

                    if (mPOIList != null) {
                        // POIs match by case-insensitive substring on the name, e.g. typing "Cent"
                        // matches "Central Station"; POIs with no name are skipped.
                        String cs = constraint.toString().toLowerCase();
                        for (POI currentPOI : mPOIList) {
                            if (currentPOI.getName() != null && currentPOI.getName().toLowerCase().contains(cs)) {
                                compareList.add(currentPOI);
                            }
                        }
                    }

                    if (compareList != null) {
                        if (filterData != null) {
                            // POI matches come before predictions in the order the rows are shown.
                            compareList.addAll(filterData);
                        }
                        filterResults.values = compareList;
                        filterResults.count = compareList.size();
                    }
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the rows; an empty one leaves mDataList as it
                // was and just invalidates the views.
                if (results != null && results.count > 0) {
                    if (mDataList != null) {
                        synchronized (mDataList) {
                            // The list is cleared and refilled inside one lock, so getCount and
                            // getItem never see it half-built.
                            mDataList.clear();
                            if (mHomeAddress != null)
                                mDataList.add(0, mHomeAddress);
                            mDataList.addAll((ArrayList<Object>) results.values);
                        }
                    } else {
                        mDataList = new ArrayList<>();
                        synchronized (mDataList) {
                            if (mHomeAddress != null)
                                mDataList.add(0, mHomeAddress);
                            mDataList.addAll((ArrayList<Object>) results.values);
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    // The API returned no data
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object result) {
                // Gives the text written into the search field when a row is picked; other types
                // fall back to the default Filter conversion.
                if (result instanceof AutocompletePrediction)
                    return ((AutocompletePrediction) result).getFullText(null);
                else if (result instanceof POI)
                    return ((POI) result).getName();
                else if (result instanceof Address)
                    return ((Address) result).getInternationalAlias();

                return super.convertResultToString(result);
            }
        };

        return filter;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // POIs use view type 1 and all other rows use 0.
        return getItem(position) instanceof POI ? 1 : 0;
    }

    /**
     * Runs one synchronous Places autocomplete query using the current bounds and filter; it must
     * run off the main thread because it waits on the result.
     */
    public ArrayList<AutocompletePrediction> getAutoCompleet(CharSequence constraint) {
        if (mGoogleApiClient.isConnected()) {
            Log.i("GOOGLEAPICLIENT", "starting autocompleet query for: " + constraint);
            // Submit the query to the api
            PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi
                    .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                            mBounds, mFilter);
            // Wait for predictions, set the timeout
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
            // await() returns a buffer even on timeout or failure; its status tells which.
            final Status status = autocompletePredictions.getStatus();

            if (!status.isSuccess()) {
                Toast.makeText(mContext, "Error contacting API: " + status.toString(), Toast.LENGTH_SHORT).show();
                // The buffer is released before returning so its native resources are freed even
                // on failure.
                autocompletePredictions.release();
                return null;
            }

            Log.i("GOOGLEAPICLIENT", "Query completed. received: " + autocompletePredictions.getCount()
                    + " predictions.");

            // Copies each prediction into a frozen object and closes the buffer, so the returned
            // list stays usable after the buffer is gone.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        Log.d("GOOGLEAPICLIENT", "Google api client is not connected");
        return null;
    }

    /**
     * change autocompletion bounds
     */
    @Subscribe
    public void onEvent(BoundsEvent event) {
        // A null bounds event is ignored, so the last known bounds stay in use.
        if (event.bounds != null) {
            this.mBounds = event.bounds;
        }
    }

    /**
     * Caches the icon and text views of a row and attaches itself as the view's tag so recycled
     * rows skip findViewById.
     */
    class Holder {
        ImageView mImgView;
        TextView mTextview;

        Holder(View view) {
            mImgView = (ImageView) view.findViewById(R.id.img);
            mTextview = (TextView) view.findViewById(R.id.list_item_text);
            view.setTag(this);
        }
    }
}
