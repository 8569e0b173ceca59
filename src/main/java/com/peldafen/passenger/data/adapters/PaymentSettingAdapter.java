package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.util.ArrayList;

/**
 * Lists the stored payment data, then, when ordering, the payment methods that need no stored
 * data. A row shows the label (or the holder) and the card number; data not yet completed shows
 * as pending.
 */
public class PaymentSettingAdapter extends BaseAdapter {
    private final ArrayList<PaymentData> mData;
    private final ArrayList<PaymentMethod> mMethods;
    private final LayoutInflater mInflater;
    private final Context mContext;

    public PaymentSettingAdapter(Context context, ArrayList<PaymentData> data, ArrayList<PaymentMethod> methods, boolean isOrdering) {
        mContext = context;
        mData = data;
        // Methods appear only when ordering. A null list counts as empty, so getCount and getItem
        // never read null.
        mMethods = isOrdering && methods != null ? methods : new ArrayList<PaymentMethod>();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size() + mMethods.size();
    }

    @Override
    public Object getItem(int position) {
        // Stored data comes first, then methods. With 2 data and 3 methods, position 3 is
        // mMethods.get(1).
        return position < mData.size() ? mData.get(position) : mMethods.get(position - mData.size());
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after remove or addItem.
        return position;
    }

    /**
     * The position must be below mData.size(). Method rows cannot be removed and throw
     * IndexOutOfBoundsException.
     */
    public void remove(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Puts the data in place of every entry with the same id, such as one the list's owner
     * appended already, where the first of them stood; else at the position.
     */
    public void addItem(PaymentData paymentData, int position) {
        // Walks backward so a removal does not shift indexes still to be checked. The last match
        // leaves position at the lowest one. Every stored entry needs a non-null id.
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (mData.get(i).getId().equals(paymentData.getId())) {
                mData.remove(i);
                position = i;
            }
        }
        // Clamped into range. With 3 entries left, -1 inserts at 0 and 10 inserts at 3.
        mData.add(Math.min(Math.max(position, 0), mData.size()), paymentData);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every branch sets both views to avoid showing stale values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_paymentmethod, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.adapter_paymentmethod);
        TextView detail = (TextView) convertView.findViewById(R.id.adapter_transactioncosts);
        Object item = getItem(position);
        if (item instanceof PaymentMethod) {
            label.setText(((PaymentMethod) item).getLabel());
            detail.setVisibility(View.GONE);
        } else {
            PaymentData data = (PaymentData) item;
            // Null or empty data means not completed. Both name and number are then hidden and the
            // row shows pending.
            String name = data.getData() == null || data.getData().isEmpty() ? null
                    : data.getLabel() != null ? data.getLabel() : data.getHolderName();
            label.setText(name != null ? name : mContext.getString(R.string.title_pending));
            String number = data.getData() == null || data.getData().isEmpty() ? null : data.getCardNumber();
            detail.setText(number);
            detail.setVisibility(number != null ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
}
