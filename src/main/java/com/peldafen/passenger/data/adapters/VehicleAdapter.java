/*
 * Lists vehicle types as rows for choosing a ride option, each showing an icon, a type name,
 * passenger and luggage capacity and a price. getView fills recycled rows through a Holder kept in
 * the view tag. It calls getAmount and getNormalAmount to turn amounts in cents into price text.
 * Fixed amounts show as a single price and others as a whole-number range. A struck-through normal
 * price appears only when the amount is below the default amount. The constructor keeps the given
 * list reference rather than building its own list.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.VehicleType;

import java.text.DecimalFormat;
import java.util.List;

public class VehicleAdapter extends BaseAdapter
{
    private List<VehicleType> mData;
    private Context mContext;
    private LayoutInflater mInflater;


    public VehicleAdapter(Context context, List<VehicleType> data)
    {
        mData = data;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount()
    {
        return mData.size();
    }


    @Override
    public VehicleType getItem(int position)
    {
        return mData.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.vehicle_item, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        String iconData = getItem(position).getIcon();
        // The icon code is looked up as a drawable resource name. Only a positive id is loaded, so
        // an unknown code leaves the image as it was.
        int id = Application.getSharedInstance().getResId(iconData, "drawable");
        if (id > 0)
        {
            Picasso.with(mContext).load(id).into(holder.vehicleIcon);
        }

        // Luggage counts are fixed per icon code. For "ftax" the view is hidden; a recycled row
        // shows it again for other types.
        holder.maxLugage.setVisibility(View.VISIBLE);
        if ("car".equals(getItem(position).getIcon()))
        {
            holder.maxLugage.setText("2");
        }
        else if ("van".equals(getItem(position).getIcon()))
        {
            holder.maxLugage.setText("8");
        }
        else if ("sta".equals(getItem(position).getIcon()) || "lim".equals(getItem(position).getIcon()))
        {
            holder.maxLugage.setText("6");
        }
        else if ("mva".equals(getItem(position).getIcon()))
        {
            holder.maxLugage.setText("16");
        }
        else if ("eco".equals(getItem(position).getIcon()) || "eeco".equals(getItem(position).getIcon()) || "busi".equals(getItem(position).getIcon()) || "ebusi".equals(getItem(position).getIcon()))
        {
            holder.maxLugage.setText("4");
        }
        else if ("rols".equals(getItem(position).getIcon()))
        {
            holder.maxLugage.setText("4");
        }
        else if ("ftax".equalsIgnoreCase(getItem(position).getIcon()))
        {
            holder.maxLugage.setVisibility(View.GONE);
        }

        // Index 0 is the left compound drawable. With an icon beside the field, it shows just the
        // count; otherwise it builds a phrase from the vehicle_max and vehicle_people strings
        // around the count.
        if (holder.maxCapacity.getCompoundDrawables()[0] != null)
        {
            holder.maxCapacity.setText(getItem(position).getMaxPeople());
        }
        else
        {
            holder.maxCapacity.setText(String.format("%s %s %s", mContext.getString(R.string.vehicle_max), getItem(position).getMaxPeople(), mContext.getString(R.string.vehicle_people)));
        }
        // The tag is tried first as a string resource name.
        int typeId = Application.getSharedInstance().getResId(getItem(position).getTag(), "string");
        // A tag with no string resource shows as it is.
        if (typeId > 0)
        {
            holder.vehicleType.setText(typeId);
        }
        else
        {
            holder.vehicleType.setText(getItem(position).getTag());
        }
        // getAmount returns an empty string when the item has no amount, so the price then shows
        // blank.
        if (getAmount(position) != null)
        {
            holder.price.setText(getAmount(position));
        }
        // The header follows the same fixed flag that getAmount uses to choose between a single
        // price and a range.
        if (!getItem(position).isFixedAmount())
        {
            holder.priceHeader.setText(R.string.estimated_price);
        }
        else
        {
            holder.priceHeader.setText(R.string.fixed_price);
        }

        // The struck-through normal price shows only when the amount is below the default amount;
        // a row without either amount has none.
        if (getItem(position).getAmount() != null && getItem(position).getDefaultAmount() != null)
        {
            if (getItem(position).getAmount() < getItem(position).getDefaultAmount())
            {
                holder.priceNormal.setVisibility(View.VISIBLE);
                holder.priceNormal.setText(getNormalAmount(position));
            }
            else
            {
                holder.priceNormal.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.priceNormal.setVisibility(View.GONE);
        }

        // Only "ftax" rows show the area note. Every other row hides it, so a recycled row does
        // not carry it over.
        if ("ftax".equals(getItem(position).getIcon()))
        {
            holder.extraInfo.setVisibility(View.VISIBLE);
            holder.extraInfo.setText(R.string.bike_taxi_area);
        }
        else
        {
            holder.extraInfo.setVisibility(View.GONE);
        }

        return convertView;
    }

    class Holder
    {
        TextView vehicleType;
        TextView maxCapacity;
        TextView price;
        TextView priceNormal;
        TextView priceHeader;
        ImageView vehicleIcon;
        TextView maxLugage;
        TextView extraInfo;

        Holder(View view)
        {
            vehicleType = (TextView) view.findViewById(R.id.vehicle_type);
            maxCapacity = (TextView) view.findViewById(R.id.vehicle_size);
            price = (TextView) view.findViewById(R.id.vehicle_price);
            priceHeader = (TextView) view.findViewById(R.id.price);
            vehicleIcon = (ImageView) view.findViewById(R.id.vehicle_icon);
            maxLugage = (TextView) view.findViewById(R.id.vehicle_lugage);
            priceNormal = (TextView) view.findViewById(R.id.vehicle_price_normal);
            // The strike-through flag is set once when the row is created and stays on through
            // recycling.
            priceNormal.setPaintFlags(priceNormal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            extraInfo = (TextView) view.findViewById(R.id.vehicle_extra_info);
        }
    }

    /**
     * Builds price text from the item's amount in cents, and returns an empty string when that
     * amount is null. A fixed amount shows two decimals after the currency string, so 1250 gives
     * 12.50. Otherwise the range runs from the floor of the amount in units to the ceiling of 10%
     * above it: for 1250 that is floor 12 and ceil 13.75, giving 12 - 14.
     */
    public String getAmount(int position)
    {
        VehicleType item = getItem(position);
        String amount = "";

        if (item.getAmount() != null)
        {
            // The "#0.##" pattern drops trailing zeros, so 12.0 prints as 12. The fixed branch
            // forces two decimals instead.
            DecimalFormat format1 = new DecimalFormat("#0.##");
            if (item.isFixedAmount())
            {
                format1.setMinimumFractionDigits(2);
                amount = String.format("%s%s", mContext.getString(R.string.currency), format1.format(item.getAmount() / 100f));
            }
            else
            {
                String from = format1.format(Math.floor(item.getAmount() / 100));
                String to = format1.format(Math.ceil((item.getAmount() * 1.1f) / 100f));

                if (!"0.".equals(to))
                {
                    amount = String.format("%s%s - %s", mContext.getString(R.string.currency), from, to);
                }
                else
                {
                    amount = mContext.getString(R.string.on_meter);
                }
            }
        }
        return amount;
    }

    /**
     * Builds the normal price that is shown struck through, and returns an empty string when the
     * amount is null. A fixed price shows the default amount in units with two decimals or, with
     * no default, 10% above the amount rounded up, so 1250 gives 14.00. Otherwise it shows a range
     * from 110% to 120% of the default (or of the amount when there is no default), floored and
     * ceiled: a default of 2000 gives 22 - 24.
     */
    public String getNormalAmount(int position)
    {

        VehicleType item = getItem(position);
        String amount = "";

        if (item.getAmount() != null)
        {
            DecimalFormat format1 = new DecimalFormat("#0.##");
            if (item.isFixedAmount())
            {
                format1.setMinimumFractionDigits(2);
                // getView calls this only when both amounts are non-null and the amount is lower,
                // so in that case the default-amount branches apply.
                if (Utils.isNull(item.getDefaultAmount()))
                {
                    amount = String.format("%s%s", mContext.getString(R.string.currency), format1.format(Math.ceil((item.getAmount() * 1.1f) / 100f)));
                }
                else
                {
                    amount = String.format("%s%s", mContext.getString(R.string.currency), format1.format(item.getDefaultAmount() / 100f));
                }
            }
            else
            {
                String from = "";
                String to = "";
                if (Utils.isNull(item.getDefaultAmount()))
                {
                    from = format1.format(Math.floor((item.getAmount() * 1.1f) / 100f));
                    to = format1.format(Math.ceil((item.getAmount() * 1.2f) / 100f));
                }
                else
                {
                    from = format1.format(Math.floor((item.getDefaultAmount() * 1.1f) / 100f));
                    to = format1.format(Math.ceil((item.getDefaultAmount() * 1.2f) / 100f));
                }

                if (!"0.".equals(to))
                {
                    amount = String.format("%s%s - %s", mContext.getString(R.string.currency), from, to);
                }
                else
                {
                    amount = mContext.getString(R.string.on_meter);
                }
            }
        }
        return amount;
    }
}
