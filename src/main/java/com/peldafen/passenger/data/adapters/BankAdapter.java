/*
 * Shows a list of banks, each given as a map with an "issuer_name" entry, as rows with an icon and
 * a name. getView reuses recycled rows through a Holder stored in the view tag, and looks up each
 * icon as a drawable resource named after the bank.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class BankAdapter extends BaseAdapter{
    private ArrayList<HashMap<String,String>> mData;
    private Context mContext;
    private LayoutInflater mInflater;


    public BankAdapter(Context context, ArrayList<HashMap<String, String>> mData) {
        super();
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mData = mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView != null){
            holder = (Holder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.listitem_ideal_banks,parent,false);
            holder = new Holder(convertView);
        }
        HashMap<String, String> currentBank = getItem(position);
        // The drawable name is the issuer name lower-cased with spaces removed, e.g. "Test Bank"
        // becomes "testbank", resolved through the Application's getResId; the map must hold
        // "issuer_name".
        holder.icon.setImageResource(Application.getSharedInstance().getResId(currentBank.get("issuer_name").toLowerCase().replace(" ",""),"drawable"));
        holder.name.setText(currentBank.get("issuer_name"));

        return convertView;
    }


    private class Holder{
        public ImageView icon;
        public TextView name;

        /**
         * Stores itself as the view's tag, which getView reads back when a row is recycled.
         */
        public Holder(View v){
            icon = (ImageView) v.findViewById(R.id.bank_icon);
            name = (TextView) v.findViewById(R.id.bank_name);
            v.setTag(this);
        }
    }
}
