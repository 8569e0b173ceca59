/*
 * Full-screen dialog over a translucent backdrop that explains a chosen payment method before the
 * user confirms it. The PayPal variant inflates an image layout and wires no buttons. The other
 * variant reads the company name from the stored company JSON preference and picks its title and
 * message by matching mPaymentMethod against localized strings. In that variant the yes button
 * runs the caller's listener, while the no button and a tap on the backdrop dismiss the dialog.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Company;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DialogAddPayment extends Dialog {
    /**
     * isPaypal, mPaymentMethod and mClickListener are set only by the four-argument constructor;
     * the other constructors leave them at their defaults.
     */
    private boolean isPaypal;
    private String mPaymentMethod;
    private View.OnClickListener mClickListener;
    /**
     * Filled in onCreate from preferences; it stays null when the preference is empty or cannot be
     * parsed.
     */
    private String mCompanyName;

    private ViewGroup mRootView;
    private TextView mTitle;
    private TextView mMessage;
    private Button mNo;
    private Button mYes;

    public DialogAddPayment(Context context) {
        super(context);
    }

    public DialogAddPayment(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogAddPayment(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public DialogAddPayment(Context context, String paymentMethod, boolean isPaypal, View.OnClickListener clickListener) {
        super(context);
        mPaymentMethod = paymentMethod;
        this.isPaypal = isPaypal;
        mClickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isPaypal) {
            setContentView(R.layout.dialog_payment_info_img);
            mRootView = (ViewGroup) findViewById(R.id.rootview);
        } else {
            setContentView(R.layout.dialog_payment_info_text);
            mRootView = (ViewGroup) findViewById(R.id.rootview);
            mTitle = (TextView) findViewById(R.id.title);
            mMessage = (TextView) findViewById(R.id.message);
            mNo = (Button) findViewById(R.id.no);
            mYes = (Button) findViewById(R.id.yes);

            // The empty-string default means a missing preference skips parsing entirely.
            String companyPref = Application.getPrefString(R.string.shared_pref_company, "");

            if (!TextUtils.isEmpty(companyPref)) {
                JSONObject json;
                Company company;

                try {
                    // nextValue is cast to JSONObject, so a preference holding any other JSON
                    // value throws here. That exception, like any parse failure, is caught below
                    // and leaves mCompanyName unset.
                    json = (JSONObject) new JSONTokener(companyPref).nextValue();
                    company = BeanUtil.objectFromMap(JsonUtil.fromJson(json), Company.class);
                    mCompanyName = company.getName();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Matching compares against the localized resource text, so callers must pass exactly
            // that string. A method that matches none keeps whatever title and message the layout
            // defines.
            if (mPaymentMethod.equals(getContext().getString(R.string.on_account))) {
                mTitle.setText(R.string.on_account_dialog_titel);
                mMessage.setText(R.string.on_account_dialog_message);
            } else if (mPaymentMethod.equals(getContext().getString(R.string.creditcard))) {
                mTitle.setText(R.string.cerditcard_dialog_titel);
                mMessage.setText(R.string.creditcard_dialog_message);
            } else if (mPaymentMethod.equals(getContext().getString(R.string.direct_debit))) {
                mTitle.setText(R.string.direct_debit_dialog_titel);
                // The company name fills both format arguments of the direct debit message.
                mMessage.setText(String.format(getContext().getString(R.string.direct_debit_dialog_message), mCompanyName, mCompanyName));
            }

        }
        // The layout is set after setContentView so that the window spans the whole screen and the
        // translucent color acts as the backdrop.
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Clearing FLAG_DIM_BEHIND removes the system dim, so the translucent background drawn
        // below provides the only shading.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_translusent)));

        if (!isPaypal) {
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            mNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The dialog does not dismiss itself on yes; the caller's listener decides what
            // happens.
            mYes.setOnClickListener(mClickListener);
        }
    }
}
