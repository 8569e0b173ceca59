/*
 * Feeds an expandable list of the passenger's rides split into three fixed groups, in order
 * active, reserved and completed, each backed by its own list in a map keyed by the strings in
 * sections. setActiveRidesData rebuilds the first two groups and adds finished rides to the third,
 * while setPastRidesData only appends finished rides to the third and then notifies the list.
 * Group and child views reuse recycled rows through holders stored as view tags. Each child row
 * turns a Ride's addresses, amount, status and request time into display text. The date formatters
 * are static, so each new adapter resets them for every instance.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Ride;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RidesAdapter extends BaseExpandableListAdapter
{

  private LayoutInflater mInflater;

  /**
   * Output format for ride dates. The constructor picks a 24-hour or AM/PM pattern from the device
   * setting, both in the Europe/Belgrade zone.
   */
  private static DateTimeFormatter sDateFormat;
  /**
   * Parses request timestamps that carry milliseconds and a numeric UTC offset, and converts the
   * result into the same fixed zone as the output format.
   */
  private static DateTimeFormatter sReadFormat;

  /**
   * Maps a group key to its ride list. The constructor puts all three keys, and later calls only
   * replace or fill those lists, so every group lookup finds a list.
   */
  private HashMap<String, ArrayList<Ride>> mData;
  private Context mContext;
  private static final String _active = "active";
  private static final String _reserved = "reserved";
  private static final String _completed = "completed";
  /**
   * Sets the group order: positions 0, 1 and 2 map to these keys in getChildrenCount, getChild and
   * getDataCount.
   */
  private static String[] sections = new String[] { _active, _reserved, _completed };

  public RidesAdapter(Context context)
  {
    mData = new HashMap<String, ArrayList<Ride>>();
    mData.put(sections[0], new ArrayList<Ride>());
    mData.put(sections[1], new ArrayList<Ride>());
    mData.put(sections[2], new ArrayList<Ride>());
    mContext = context;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Both formatters are static, so the last adapter created decides the pattern for every
    // instance.
    if (DateFormat.is24HourFormat(context))
    {
      sDateFormat = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Belgrade"));
    }
    else
    {
      sDateFormat = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Belgrade"));
    }
    sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Belgrade"));
  }

  @Override
  public int getGroupCount()
  {
    // This is always 3, since only the three section keys are ever put into the map. An empty
    // group still counts, so its header still shows.
    return mData.size();
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    // A position outside 0 to 2 throws from the array index.
    return mData.get(sections[groupPosition]).size();
  }

  @Override
  public String getGroup(int groupPosition)
  {
    // Positions other than 0 to 2 fall through to an empty title.
    String title = "";
    if (groupPosition == 0)
    {
      title = mContext.getString(R.string.order_summ_active);
    }
    else if (groupPosition == 1)
    {
      title = mContext.getString(R.string.order_summ_reservation);
    }
    else if (groupPosition == 2)
    {
      title = mContext.getString(R.string.order_summ_history);
    }

    return title;
  }

  @Override
  public Ride getChild(int groupPosition, int childPosition)
  {
    return mData.get(sections[groupPosition]).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition)
  {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    // Every child reports id 0, and hasStableIds accordingly returns false.
    return 0;
  }

  @Override
  public boolean hasStableIds()
  {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
  {
    HeaderHolder holder;
    // A header is inflated and tagged only when there is no recycled view. Otherwise the holder is
    // read back from the tag.
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.orders_overview_header, parent, false);

      holder = new HeaderHolder(convertView);
      convertView.setTag(holder);
    }
    else
    {
      holder = (HeaderHolder) convertView.getTag();
    }

    holder.title.setText(getGroup(groupPosition));
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
  {
    ChildHolder holder;
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.orders_overview_item, parent, false);
      // The ChildHolder constructor tags the view itself, so no setTag call is needed here.
      holder = new ChildHolder(convertView);
    }
    else
    {
      holder = (ChildHolder) convertView.getTag();
    }

    Ride ride = getChild(groupPosition, childPosition);

    TextView pickup = holder.pickUp;
    TextView destination = holder.destination;
    TextView amount = holder.amount;
    TextView method = holder.paymentMethod;
    TextView date = holder.date;
    TextView status = holder.rideStatus;

    // The pickup prefers street, house number and city. A house number that is null or "0" gives
    // street and city only, and after that the international alias is used. With none of these,
    // the row keeps its previous text.
    if (ride.getDeparture().getHouseNumber() != null && !"0".equals(ride.getDeparture().getHouseNumber()) && ride.getDeparture().getCity() != null
          && ride.getDeparture().getStreetName() != null)
    {
      pickup.setText(ride.getDeparture().getStreetName() + " " + ride.getDeparture().getHouseNumber() + ", " + ride.getDeparture().getCity());
    }
    else if (ride.getDeparture().getCity() != null && ride.getDeparture().getStreetName() != null)
    {
      pickup.setText(ride.getDeparture().getStreetName() + ", " + ride.getDeparture().getCity());
    }
    else if (ride.getDeparture().getInternationalAlias() != null)
    {
      pickup.setText(ride.getDeparture().getInternationalAlias());
    }

    // The block is reset to visible first because a recycled row may have hidden it for a ride
    // without a destination.
    convertView.findViewById(R.id.destination_container).setVisibility(View.VISIBLE);

    // These are the same address rules as for the pickup, but a null destination, or one with no
    // usable field, hides the whole destination block.
    if (ride.getDestination() != null && ride.getDestination().getHouseNumber() != null && !"0".equals(ride.getDestination().getHouseNumber())
          && ride.getDestination().getCity() != null && ride.getDestination().getStreetName() != null)
    {
      destination.setText(ride.getDestination().getStreetName() + " " + ride.getDestination().getHouseNumber() + ", " + ride.getDestination().getCity());
    }
    else if (ride.getDestination() != null && ride.getDestination().getCity() != null && ride.getDestination().getStreetName() != null)
    {
      destination.setText(ride.getDestination().getStreetName() + ", " + ride.getDestination().getCity());
    }
    else if (ride.getDestination() != null && ride.getDestination().getInternationalAlias() != null)
    {
      destination.setText(ride.getDestination().getInternationalAlias());
    }
    else
    {
      convertView.findViewById(R.id.destination_container).setVisibility(View.GONE);
    }

    // The "#0.00" pattern keeps at least one integer digit and two decimals, so an amount of 5
    // cents shows as 0.05.
    DecimalFormat format = new DecimalFormat("#0.00");

    // Reduces to: a null calculated amount or a null amount shows the on-meter text. Otherwise
    // the amount is read as cents, so "1250" becomes 12.50.
    if ((Utils.isNull(ride.getCalculatedAmount()) && Utils.isNull(ride.getAmount())) || (!Utils.isNull(ride.getAmount()) && Utils.isNull(ride.getCalculatedAmount())) || Utils.isNull(ride.getAmount()))
    {
      amount.setText(mContext.getString(R.string.on_meter));
    }
    else
    {
      String text = format.format(Long.valueOf(ride.getAmount()) / 100f);
      amount.setText(mContext.getResources().getString(R.string.currency) + text);
    }

    // A status not matched below leaves the status text as it was.
    if ("active".equals(ride.getStatus()))
    {
      status.setText(R.string.ride_active);
    }
    else if ("started".equals(ride.getStatus()))
    {
      status.setText(R.string.ride_started);
    }
    else if ("matching".equals(ride.getStatus()) || "processing".equals(ride.getStatus()))
    {
      // Requests older than 30 minutes show as matching, newer ones as reserved
      DateTime requestTime = DateTime.parse(ride.getRequestedDate());
      // The request date above is read by Joda's ISO parser, not sReadFormat, and 1800000 ms is
      // the 30-minute cutoff.
      DateTime timeLeft = DateTime.now().minus(1800000);
      if (requestTime.isBefore(timeLeft))
      {
        status.setText(R.string.ride_matching);
      }
      else
      {
        status.setText(R.string.ride_reserved);
      }

    }
    else if ("accepted".equals(ride.getStatus()))
    {
      status.setText(R.string.ride_accepted);
    }
    else if ("completed".equals(ride.getStatus()))
    {
      status.setText(R.string.ride_completed);
    }
    else if ("canceled".equals(ride.getStatus()) || "canceled_passenger".equals(ride.getStatus()) || "canceled_driver".equals(ride.getStatus()))
    {
      status.setText(R.string.ride_canceled);
    }
    method.setText(ride.getPaymentMethod());

    // A request date is shown only when present, and sReadFormat throws on text that does not
    // match its pattern.
    if (!Utils.isNull(ride.getRequestedDate()))
    {
      DateTime dateTime = sReadFormat.parseDateTime(ride.getRequestedDate());
      if (dateTime != null)
      {
        date.setText(dateTime.toString(sDateFormat));
      }
    }

    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    return true;
  }

  /**
   * Sums the rides across all three groups; isEmpty uses this total.
   */
  public int getDataCount()
  {
    int count = 0;
    count += getChildrenCount(0);
    count += getChildrenCount(1);
    count += getChildrenCount(2);

    return count;
  }

  @Override
  public boolean isEmpty()
  {
    // With no rides the list reports empty even though its three group headers exist. With at
    // least one ride, the base class decides.
    if (getDataCount() > 0)
    {
      return super.isEmpty();
    }
    else
    {
      return true;
    }
  }

  /**
   * Caches a child row's text views so they are looked up only once per inflated row. The
   * constructor stores the holder as the view's tag.
   */
  public class ChildHolder
  {
    TextView date;
    TextView pickUp;
    TextView destination;
    TextView amount;
    TextView paymentMethod;
    TextView rideStatus;

    ChildHolder(View view)
    {
      date = (TextView) view.findViewById(R.id.orders_overview_item_title);
      pickUp = (TextView) view.findViewById(R.id.orders_overview_item_pickuploc);
      destination = (TextView) view.findViewById(R.id.orders_overview_item_destination);
      amount = (TextView) view.findViewById(R.id.orders_overview_item_amount);
      paymentMethod = (TextView) view.findViewById(R.id.orders_overview_item_payment);
      rideStatus = (TextView) view.findViewById(R.id.orders_overview_item_current_status);
      view.setTag(this);
    }
  }

  /**
   * Caches the header title view, and the constructor tags the view with the holder.
   */
  public class HeaderHolder
  {
    TextView title;

    HeaderHolder(View view)
    {
      title = (TextView) view.findViewById(R.id.order_overview_header_title);
      view.setTag(this);
    }
  }

  /**
   * Replaces the active and reserved groups from a list of rides. Active and started go to active;
   * matching, accepted and processing go to reserved. Completed and the three canceled forms are
   * added to completed unless an equal Ride is already there. The completed group is never cleared
   * here, and rides with other statuses are dropped. Unlike setPastRidesData, this method sends no
   * change notification.
   */
  public void setActiveRidesData(List<Ride> data)
  {
    mData.put(sections[0], new ArrayList<Ride>());
    mData.put(sections[1], new ArrayList<Ride>());

    for (Ride ride : data)
    {
      if ("active".equals(ride.getStatus()) || "started".equals(ride.getStatus()))
      {
        mData.get("active").add(ride);
      }
      else if ("matching".equals(ride.getStatus()) || "accepted".equals(ride.getStatus()) || "processing".equals(ride.getStatus()))
      {
        mData.get("reserved").add(ride);
      }
      else if ("completed".equals(ride.getStatus()) || "canceled".equals(ride.getStatus()) || "canceled_passenger".equals(ride.getStatus()) || "canceled_driver".equals(ride.getStatus()))
      {
        if (!mData.get("completed").contains(ride))
        {
          mData.get("completed").add(ride);
        }
      }
    }
  }

  /**
   * Appends finished rides (completed or any canceled form) to the completed group, skipping any
   * already present by equals, then notifies so the list redraws. The other groups, and rides with
   * other statuses, are left alone.
   */
  public void setPastRidesData(List<Ride> data)
  {
    for (Ride ride : data)
    {
      if ("completed".equals(ride.getStatus()) || "canceled".equals(ride.getStatus()) || "canceled_passenger".equals(ride.getStatus()) || "canceled_driver".equals(ride.getStatus()))
      {
        if (!mData.get("completed").contains(ride))
        {
          mData.get("completed").add(ride);
        }
      }
    }
    notifyDataSetInvalidated();
    notifyDataSetChanged();
  }

  /**
   * Returns the size of the completed group, which is at position 2.
   */
  public int getPastCount()
  {
    return getChildrenCount(2);
  }
}
