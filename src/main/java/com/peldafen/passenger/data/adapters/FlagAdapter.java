/*
 * Lists strings, each shown as text next to a flag image whose drawable resource name is the
 * lowercased string. getView resolves the resource through getResId and loads it with Picasso only
 * when a matching drawable exists, reusing a Holder kept in the row's tag.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;

public class FlagAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Items in display order; getCount is the array's length, so the array must not be null.
     */
    private String[] mData;

    public FlagAdapter(Context context, String[] data){
        this.mData = data;
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public String getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.listitem_flags,parent,false);
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // getIdentifier returns 0 when no drawable has that name, and the image load is then
        // skipped.
        if (getResId(getItem(position), "drawable") != 0){
            Picasso.with(mContext).load(getResId(getItem(position),"drawable")).into(holder.imageView);
        }

        holder.textView.setText(getItem(position));
        return convertView;
    }

    /**
     * Looks up a resource id by name and type in the app's own package; for example, "DE" with
     * type drawable becomes a lookup of drawable/de.
     */
    public int getResId(String resName, String type) {
        try {
            if (resName != null) {
                resName = resName.toLowerCase();
            }
            // special case
            if ("do".equals(resName)) {
                resName = "dom";
            }
            return mContext.getResources().getIdentifier(resName, type, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private class Holder{
        TextView textView;
        ImageView imageView;


        Holder (View view){
            textView = (TextView) view.findViewById(R.id.country_name);
            imageView = (ImageView) view.findViewById(R.id.flag);
            view.setTag(this);
        }
    }
}
