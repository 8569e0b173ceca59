/*
 * Lists payment methods by label, adding a surcharge text computed from the transaction price and
 * each method's percentage and fixed cost. Each getView also records the computed surcharge in
 * mPostPrice, which getPostPrice returns. getDefaultMethodPos finds the row whose tag matches the
 * saved default method.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.text.DecimalFormat;
import java.util.List;

public class PaymentMethodAdapter extends BaseAdapter{
    private List<PaymentMethod> mData;
    /**
     * Taken from the list's size at construction; items added to or removed from the list later do
     * not change it.
     */
    private int mCount;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The price the percentage applies to, in the same hundredths units as the fixed cost; the
     * calculation divides both by 100.
     */
    private Long mPreTrPrice;
    private boolean mIsFixedAmount;
    private Long mPostPrice;

    public PaymentMethodAdapter(Context context, List<PaymentMethod> data, Long trPrice, boolean isFixedAmount){
        mCount = data.size();
        mData = data;
        mContext = context;
        mPreTrPrice = trPrice;
        mIsFixedAmount = isFixedAmount;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public PaymentMethod getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call and ignores convertView, so no view state carries
        // over between rows.
        convertView = mInflater.inflate(R.layout.adapter_paymentmethod,parent,false);
        TextView textView = (TextView) convertView.findViewById(R.id.adapter_paymentmethod);
        TextView transactionCosts = (TextView) convertView.findViewById(R.id.adapter_transactioncosts);

        PaymentMethod method = getItem(position);

        // The surcharge is shown when the percentage or the fixed cost is nonzero; with both 0
        // there is none.
        if (method.getTransactionPercentage() == 0 && method.getTransactionCosts() == 0){
            mPostPrice = 0L;
            transactionCosts.setVisibility(View.GONE);
        }
        else {
            DecimalFormat df = new DecimalFormat("#0.00");
            // Example: a price of 2000, a percentage of 5 and a fixed cost of 30 give 20 × 0.05 +
            // 0.30 = 1.30, shown as +1.30.
            float result = mPreTrPrice / 100f * (method.getTransactionPercentage() / 100f) + method.getTransactionCosts() / 100f;
            // Overwritten on every draw, so getPostPrice reports the surcharge of the last row
            // drawn; for the example above it is 130.
            mPostPrice = (long) (100 * result);

            String output = df.format(result);

            transactionCosts.setText("(+" + mContext.getString(R.string.currency) + " " + output + ")");
        }
        textView.setText(getItem(position).getLabel());
        return convertView;
    }

    public Long getPostPrice(){
        return mPostPrice;
    }

    /**
     * Returns the first row whose tag exactly equals the saved default, or 0 when no default is
     * saved or none matches.
     */
    public Integer getDefaultMethodPos(){
        String defaultMethod = Application.getPrefString(R.string.shared_pref_default_paymentmethod,"");
        if (!defaultMethod.trim().isEmpty()){
            for (int i = 0; i < getCount(); i++){
                if (getItem(i).getTag().equals(defaultMethod)){
                    return i;
                }
            }
        }
        return 0;
    }

}
