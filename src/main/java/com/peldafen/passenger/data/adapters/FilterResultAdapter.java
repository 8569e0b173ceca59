/*
 * Backs a search-result list that mixes POI, Address and FilterPlace items in one row layout. The
 * constructor computes each POI's distance from the given position, sorts the POIs and registers
 * for events. The shown list, mDataList, is filled in one of three ways: by a NearbyPlacesEvent,
 * by the Recent list, or by filtering the POIs by type. notifyDataSetChanged rebuilds mDataList
 * only after setFilter or setRecent has raised mFilterChanged, and then redraws. getView picks an
 * icon, title, subtitle and distance for each kind of item, reusing a Holder stored in each row's
 * tag.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.NearbyPlacesEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;

public class FilterResultAdapter extends BaseAdapter {

    /**
     * Nearby leaves the list to NearbyPlacesEvent, and Recent shows the list given to setRecent.
     * Filter3 and Filter4 keep the POIs whose type matches the filter_3 or filter_4 string
     * resource.
     */
    public enum Filter {Nearby,Filter3,Filter4,Recent}

    /**
     * All POIs the adapter knows. Filter3 and Filter4 rebuilds and Address rows draw from it, but
     * it is never shown directly.
     */
    private ArrayList<POI> mPoiList;
    public Filter mFilter;
    private Context mContext;
    /**
     * Items the list actually shows; getCount, getItem and getView read only this list.
     */
    private ArrayList<Object> mDataList;
    private ArrayList<Object> mRecent;
    private LayoutInflater mInflater;
    /**
     * Reference point for distances. A 0 in either coordinate disables POI distance computation.
     */
    private double latitude, longitude;
    private LatLngBounds mBounds;
    /**
     * Set by setFilter and setRecent. While it is false, notifyDataSetChanged only redraws without
     * rebuilding mDataList.
     */
    private boolean mFilterChanged;

    /**
     * ltlng may be null, which leaves both coordinates at 0. The given list gets distances written
     * into it and is sorted in place, then kept by reference as mPoiList. mDataList stays empty
     * until a rebuild or an event fills it.
     */
    public FilterResultAdapter(Context context, ArrayList<POI> list,Filter filter, LatLng ltlng){
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPoiList = new ArrayList<>();
        mDataList = new ArrayList<>();

        mFilterChanged = true;
        mFilter = filter;

        if (ltlng != null){
            latitude = ltlng.latitude;
            longitude = ltlng.longitude;
        }
        // Both coordinates must be nonzero; otherwise POI distances stay as they were and the list
        // keeps its order.
        if(latitude != 0 && longitude != 0){
            for(POI poi : list){
                Location locationA = new Location("");
                locationA.setLatitude(poi.getGps().getLatitude());
                locationA.setLongitude(poi.getGps().getLongitude());

                Location locationB = new Location("");
                locationB.setLatitude(latitude);
                locationB.setLongitude(longitude);

                float distance = locationA.distanceTo(locationB);
                // Metres rounded up, so 12.3 becomes 13; a positive distance is what makes getView
                // show it.
                poi.setDistance((float) Math.ceil(distance));
            }
            // Uses the natural ordering of POI, so POI must be Comparable.
            Collections.sort(list);
        }
        mPoiList = list;
        // Registers so that onEvent receives NearbyPlacesEvent posts on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataList != null ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // Each of the three item kinds inflates the same row layout, so a recycled row of any kind
        // carries a Holder in its tag and can serve any other kind.
        final Object obj = getItem(position);
        if (obj instanceof POI){
            final POI showPoiItem = (POI) obj;
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.listitem_filter_results,parent,false);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The icon follows the POI type: airport and trainStation get their own images, and
            // anything else gets the generic marker.
            if ("airport".equals(((POI) obj).getType())) {
                Picasso.with(mContext).load(R.drawable.plane_search).into(holder.mIcon);
            } else if ("trainStation".equals(((POI) obj).getType())) {
                Picasso.with(mContext).load(R.drawable.train_search).into(holder.mIcon);
            } else {
                Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mIcon);
            }

            holder.mAddress.setText(showPoiItem.getName());
            holder.mCity.setText(showPoiItem.getAddress().getCity());


            // A distance of 0 or less hides the field.
            if (showPoiItem.getDistance() > 0){
                holder.mDistance.setVisibility(View.VISIBLE);

                // Above 1000 m the distance shows in kilometres with two decimals, so 1534 gives
                // 1.53 km; exactly 1000 shows as 1000 m.
                if (showPoiItem.getDistance() > 1000){
                    holder.mDistance.setText(String.format("%.2f km",showPoiItem.getDistance()/1000));
                } else {
                    holder.mDistance.setText(String.format("%d m",Math.round(showPoiItem.getDistance())));

                }
            } else {
                holder.mDistance.setVisibility(View.GONE);
            }

        }else if (obj instanceof Address){
            final Address showAddressItem = (Address) obj;

            // An address with a poiCode takes its icon, name and city from the first POI in
            // mPoiList whose code matches, ignoring case.
            POI matchedPoi = null;
            if (showAddressItem.getPoiCode() != null && !showAddressItem.getPoiCode().isEmpty()){
                for (POI pout : mPoiList){
                    if (showAddressItem.getPoiCode().equalsIgnoreCase(pout.getCode())){
                        matchedPoi = pout;
                        break;
                    }
                }
            }

            // An address whose code matches no POI shows as a plain address.
            if (matchedPoi != null){
                final POI showMatchedPoiItem = matchedPoi;
                if (convertView == null){
                    convertView = mInflater.inflate(R.layout.listitem_filter_results,parent,false);
                    holder = new Holder(convertView);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                if ("airport".equals(showMatchedPoiItem.getType())){
                    Picasso.with(mContext).load(R.drawable.plane_search).into(holder.mIcon);
                }else if("trainStation".equals(showMatchedPoiItem.getType())){
                    Picasso.with(mContext).load(R.drawable.train_search).into(holder.mIcon);
                }else{
                    Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mIcon);
                }

                holder.mAddress.setText(showMatchedPoiItem.getName());
                holder.mCity.setText(showMatchedPoiItem.getAddress().getCity());
            } else {
                if (convertView == null){
                    convertView = mInflater.inflate(R.layout.listitem_filter_results,parent,false);
                    holder = new Holder(convertView);
                } else {
                    holder = (Holder) convertView.getTag();
                }
                // Each type overwrites the icon in turn, so the last entry of the type list
                // decides which image remains. A null type list gives the marker.
                if (showAddressItem.getType() != null){
                    for (String type : showAddressItem.getType()){
                        if ("hospital".equalsIgnoreCase(type)){
                            Picasso.with(mContext).load(R.drawable.hospital).into(holder.mIcon);
                        }else if("airport".equalsIgnoreCase(type)){
                            Picasso.with(mContext).load(R.drawable.plane_search).into(holder.mIcon);
                        } else if ("restaurant".equalsIgnoreCase(type)){
                            Picasso.with(mContext).load(R.drawable.restaurants).into(holder.mIcon);
                        } else if ("bar".equalsIgnoreCase(type) || "cafe".equalsIgnoreCase(type) || "night_club".equalsIgnoreCase(type)){
                            Picasso.with(mContext).load(R.drawable.bar).into(holder.mIcon);
                        }else {
                            Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mIcon);
                        }
                    }
                }else{
                    Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mIcon);
                }

                // The alias wins; without one, the title is the street name and house number
                // joined by a space.
                if (showAddressItem.getAlias() != null && !showAddressItem.getAlias().isEmpty()){
                    holder.mAddress.setText(showAddressItem.getAlias());
                }else {
                    holder.mAddress.setText(String.format("%s %s",showAddressItem.getStreetName(),showAddressItem.getHouseNumber()));
                }
                holder.mCity.setText(showAddressItem.getCity());
            }
            // An address has no distance; a recycled POI row's distance is hidden.
            holder.mDistance.setVisibility(View.GONE);
        }else{
            // Anything that is neither a POI nor an Address is cast to FilterPlace.
            final FilterPlace filterPlace = (FilterPlace) obj;
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.listitem_filter_results,parent,false);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Same rule as for addresses: the last type in the list sets the icon.
            for (String type : filterPlace.getTypes()){
                if ("hospital".equalsIgnoreCase(type)){
                    Picasso.with(mContext).load(R.drawable.hospital).into(holder.mIcon);
                }else if("airport".equalsIgnoreCase(type)){
                    Picasso.with(mContext).load(R.drawable.plane_search).into(holder.mIcon);
                } else if ("restaurant".equalsIgnoreCase(type)){
                    Picasso.with(mContext).load(R.drawable.restaurants).into(holder.mIcon);
                } else if ("bar".equalsIgnoreCase(type) || "cafe".equalsIgnoreCase(type) || "night_club".equalsIgnoreCase(type)){
                    Picasso.with(mContext).load(R.drawable.bar).into(holder.mIcon);
                }else {
                    Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mIcon);
                }
            }
            float[] distanceResult = new float[1];
            // Computed on every draw from the current latitude and longitude, unlike POIs, whose
            // distance is stored.
            Location.distanceBetween(latitude,longitude,Double.valueOf(filterPlace.getLatitude()),Double.valueOf(filterPlace.getLongitude()),distanceResult);

            String distanceString;
            // Rounded down here, so 2499.7 m becomes 2499 and shows as 2.50 km, and 999.9 m shows
            // as 999 m.
            double distance = Math.floor(distanceResult[0]);
            if (distance > 1000){
                distanceString = String.format("%.2f km",distance/1000);
            } else {
                distanceString = String.format("%d m",Math.round(distance));
            }
            holder.mDistance.setText(distanceString);
            holder.mDistance.setVisibility(View.VISIBLE);

            holder.mAddress.setText(filterPlace.getName());
            holder.mCity.setText(filterPlace.getVicinity());
        }
        return convertView;
    }

    /**
     * Caches the row's four views and stores itself as the row's tag, which getView reads back on
     * recycled rows.
     */
    class Holder{
        ImageView mIcon;
        TextView mAddress;
        TextView mCity;
        TextView mDistance;

        Holder(View view){
            mIcon = (ImageView) view.findViewById(R.id.icon);
            mAddress = (TextView) view.findViewById(R.id.filter_result_address);
            mCity = (TextView) view.findViewById(R.id.filter_result_city);
            mDistance = (TextView) view.findViewById(R.id.distance);
            view.setTag(this);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof Address && (((Address) item).getPoiCode() == null || ((Address) item).getPoiCode().equalsIgnoreCase("null")) ? 2 : item instanceof POI || (item instanceof Address && !(((Address) item).getPoiCode() == null && ((Address) item).getPoiCode().equalsIgnoreCase("null"))) ? 1 : 0;
    }

    /**
     * Rebuilds mDataList only when mFilterChanged is set, then clears the flag. Calls from
     * setBounds, clear and onEvent do not set it, so they only redraw the current items before the
     * base call notifies the list.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mFilterChanged){
            switch (mFilter){
                // Nearby keeps whatever onEvent last put into mDataList.
                case Nearby:
                    break;
                case Recent:
                    // Recent copies the items from mRecent; it shows an empty list until
                    // setRecent has been called.
                    mDataList.clear();
                    if (mRecent != null){
                        mDataList.addAll(mRecent);
                    }
                    break;
                // Distances are refreshed from the current coordinates. Changes made through
                // setLatitude and setLongitude therefore take effect on the next rebuild triggered
                // by setFilter or setRecent.
                case Filter3:
                    mDataList.clear();
                    for (POI poi : mPoiList){
                        if (latitude != 0 && longitude != 0){
                            Location locationA = new Location("");
                            locationA.setLatitude(poi.getGps().getLatitude());
                            locationA.setLongitude(poi.getGps().getLongitude());

                            Location locationB = new Location("");
                            locationB.setLatitude(latitude);
                            locationB.setLongitude(longitude);

                            float distance = locationA.distanceTo(locationB);
                            poi.setDistance((float) Math.ceil(distance));
                        }

                        // The type is matched against the localized filter_3 string, ignoring
                        // case.
                        if (Application.getSharedInstance().getString(R.string.filter_3).equalsIgnoreCase(poi.getType())){
                            mDataList.add(poi);
                        }
                    }
                    Collections.sort(mPoiList);
                    break;
                case Filter4:
                    mDataList.clear();

                    for (POI poi : mPoiList){
                        if (latitude != 0 && longitude != 0){
                            Location locationA = new Location("");
                            locationA.setLatitude(poi.getGps().getLatitude());
                            locationA.setLongitude(poi.getGps().getLongitude());

                            Location locationB = new Location("");
                            locationB.setLatitude(latitude);
                            locationB.setLongitude(longitude);

                            float distance = locationA.distanceTo(locationB);
                            poi.setDistance((float) Math.ceil(distance));
                        }

                        // Same as Filter3, but matched against the filter_4 string.
                        if (Application.getSharedInstance().getString(R.string.filter_4).equalsIgnoreCase(poi.getType())){
                            mDataList.add(poi);
                        }
                    }
                    Collections.sort(mPoiList);
                    break;
            }
            mFilterChanged = false;
        }
        super.notifyDataSetChanged();
    }

    /**
     * Raises mFilterChanged so that the following notifyDataSetChanged rebuilds mDataList for the
     * new filter.
     */
    public void setFilter(Filter filter){
        this.mFilter = filter;
        mFilterChanged = true;
        notifyDataSetChanged();
    }

    /**
     * Only stores the bounds and redraws; mFilterChanged is left untouched, so the items do not
     * change.
     */
    public void setBounds(LatLngBounds bounds){
        this.mBounds = bounds;
        notifyDataSetChanged();
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Does not refresh distances or the list. Those update on the next rebuild, or for FilterPlace
     * rows, on the next draw.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Replaces the shown items with the event's data whatever the current filter is. It posts
     * EmptyViewEvent with true when items exist and false when there are none.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEvent(NearbyPlacesEvent nearbyPlacesEvent){
        this.mDataList.clear();
        this.mDataList.addAll(nearbyPlacesEvent.getData());

        if (mDataList.isEmpty()){
            EventBus.getDefault().post(new EmptyViewEvent(false));
        }else {
            EventBus.getDefault().post(new EmptyViewEvent(true));
        }

        notifyDataSetChanged();
    }

    /**
     * Empties only the shown list; mPoiList and mRecent remain, so a later rebuild can refill it.
     */
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Object> getRecent() {
        return mRecent;
    }

    /**
     * The list is kept by reference and copied into mDataList on a rebuild while the filter is
     * Recent.
     */
    public void setRecent(ArrayList<Object> recent) {
        this.mRecent = recent;
        mFilterChanged = true;
        notifyDataSetChanged();
    }
}
