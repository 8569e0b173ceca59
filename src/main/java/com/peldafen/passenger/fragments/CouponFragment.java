/*
 * Lets the user enter a coupon code, checks it with the backend, and shows the trip price before
 * and after the discount. onActivityCreated reads the price from the arguments and attaches every
 * listener. The validate button sends the code to the coupon repository, and a successful reply
 * stores the coupon and calls calculatePrice, which fills the three price fields and
 * discountedPrice. The use button then posts a CouponEvent with that discounted price and the
 * coupon id on the EventBus and pops the back stack. The validate button's visibility also serves
 * as a busy flag, because only typing into the focused field makes it visible again.
 */
package com.peldafen.passenger.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;

public class CouponFragment extends BaseFragment {

    private AppCompatEditText mCouponCode;
    private Button mValidate, mUseCoupon;
    private TextView mDiscountNumber, mPriceNumber, mDiscountedPrice;
    private ViewGroup mBottomContainer;
    private ImageView mImage;
    private TextView mTopText;

    private Coupon mCoupon;
    /**
     * price, discount and discountedPrice share one unit; calculatePrice divides each by 100 only
     * when formatting, so a price of 2000 is shown as 20.00.
     */
    private float price;
    private float discount;
    private float discountedPrice;
    private MenuToolbar mToolbar;

    /**
     * Set in onActivityCreated and used by the focus listener and onDestroy to show or hide the
     * soft keyboard.
     */
    private android.view.inputmethod.InputMethodManager imm;

    public CouponFragment() {
        // Required empty public constructor
    }

    private ViewGroup mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_coupon, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mCouponCode = (AppCompatEditText) mRootView.findViewById(R.id.code);
        mPriceNumber = (TextView) mRootView.findViewById(R.id.price_number);
        mDiscountNumber = (TextView) mRootView.findViewById(R.id.discount_number);
        mDiscountedPrice = (TextView) mRootView.findViewById(R.id.discounted_price);
        mValidate = (Button) mRootView.findViewById(R.id.button_validate);
        mUseCoupon = (Button) mRootView.findViewById(R.id.button_use);
        mBottomContainer = (ViewGroup) mRootView.findViewById(R.id.bottom_container);
        mImage = (ImageView) mRootView.findViewById(R.id.coupon_icon);
        mTopText = (TextView) mRootView.findViewById(R.id.top_text);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getArguments() != null){
            // The price arrives as a string under the bundle_price key. With no arguments it stays
            // 0, so calculatePrice clamps any discount to 0 and every figure shows 0.00.
            price = Float.valueOf(getArguments().getString(getString(R.string.bundle_price)));
        }

        mToolbar.setCancel();
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(R.string.coupon_add_title);

        imm = (android.view.inputmethod.InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap during a request does nothing, because the button is hidden below
                // before the request starts.
                if (mValidate.getVisibility() == View.VISIBLE) {
                    // Clearing focus first hides the keyboard through the focus listener. With the
                    // field unfocused, the text watcher also ignores the setText calls made in the
                    // callbacks, so the button stays hidden.
                    mCouponCode.clearFocus();
                    showLoader("loading");
                    mValidate.setVisibility(View.INVISIBLE);
                    // The code is sent upper-cased and trimmed, so " abc " is looked up as "ABC".
                    Backend.getDefault().getCouponManager().getCouponRepository().getCoupon(mCouponCode.getText().toString().toUpperCase().trim(), new ObjectCallback<Coupon>() {
                        @Override
                        public void onSuccess(Coupon object) {
                            // A reply after the user left has no screen to show it on.
                            if (!isAdded()) return;
                            mCoupon = object;
                            mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                            mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                            // The validated label is appended to the code already shown. Focusing
                            // the field again clears this text through the focus listener.
                            mCouponCode.setText(String.format("%s %s", mCouponCode.getText().toString(), getString(R.string.validated)));
                            mBottomContainer.setVisibility(View.VISIBLE);
                            // calculatePrice reads mCoupon, so the coupon must be stored first.
                            calculatePrice();
                            hideLoader("loading");
                        }

                        @Override
                        public void onError(Throwable t) {
                            if (!isAdded()) return;
                            // Hiding the bottom container keeps the use button out of reach after
                            // a failed check.
                            mBottomContainer.setVisibility(View.GONE);
                            if(t instanceof APIError){
                                // Each recognised error code clears the field so that a red hint
                                // naming the reason shows, and it tints the icon red. Any other
                                // APIError code, or any non-API failure, goes to showError
                                // instead.
                                if("KMKEQ".equalsIgnoreCase(((APIError)t).getCode()) || "COUPON_NOT_FOUND".equalsIgnoreCase(((APIError)t).getCode())){
                                    mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setHint(R.string.coupon_unavailable);
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setText("");

                                }else if("GY0E4".equalsIgnoreCase(((APIError)t).getCode())){
                                    mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setHint(R.string.coupon_depleted);
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setText("");

                                }else if("COUPON_EXPIRED".equalsIgnoreCase(((APIError)t).getCode())){
                                    mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setHint(R.string.coupon_expired);
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setText("");
                                }else if("COUPON_USED".equalsIgnoreCase(((APIError)t).getCode())){
                                    mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setHint(R.string.coupon_already_used);
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                    mCouponCode.setText("");
                                }else{
                                    showError(t);
                                }
                            }else{
                                showError(t);
                            }
                            // The loader is hidden on every error path. The validate button stays
                            // hidden until the user types again.
                            hideLoader("loading");
                        }
                    });
                }
            }
        });

        mUseCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button lives in the bottom container, which only a successful validation
                // shows, so mCoupon and discountedPrice come from that validation.
                EventBus.getDefault().post(new CouponEvent(discountedPrice, mCoupon.getCouponId()));
                getFragmentManager().popBackStack();
            }
        });

        mCouponCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus discards any earlier result: the text and its colour are reset,
                // the price panel is hidden and the keyboard is requested. Losing focus only hides
                // the keyboard.
                if(b) {
                    mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                    mCouponCode.setText("");
                    imm.showSoftInput(mCouponCode, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                    mBottomContainer.setVisibility(View.GONE);
                }else{
                    imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
                }
            }
        });

        mCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // While the field is focused, the button shows for non-blank text and hides for
                // blank text. Changes made while unfocused leave it as it is.
                if(!charSequence.toString().trim().isEmpty() && mCouponCode.isFocused()){
                    mValidate.setVisibility(View.VISIBLE);
                }else{
                    if(mCouponCode.isFocused()) {
                        mValidate.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A tap on the background drops focus, which in turn hides the keyboard.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCouponCode.clearFocus();
            }
        });

    }

    /**
     * A "fixed" coupon uses its amount as the discount. A "percentage" coupon multiplies the price
     * by amount/10000, so a price of 2000 with an amount of 1500 gives 300. Any other type keeps
     * the previous discount, which starts at 0.
     */
    private void calculatePrice(){
        if("fixed".equals(mCoupon.getDiscountType())) {
            discount = Float.valueOf(mCoupon.getAmount());
        }else if("percentage".equals(mCoupon.getDiscountType())){
            discount = price * (Float.valueOf(mCoupon.getAmount())/100f/100f);
        }

        // A discount larger than the price is clamped. A fixed 2500 on a price of 2000 shows a
        // discount of 20.00 and a total of 0.00.
        if(discount > price){
            discount = price;
            discountedPrice = 0;
        }else {
            discountedPrice = price - discount;
        }

        // The pattern gives at least one integer digit and exactly two decimals, so 50/100 is
        // shown as "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");

        String priceNum = df.format(price/100);
        // Html.fromHtml with only a string is deprecated from Android N, so the flagged overload
        // is used there. Both branches render the same bold markup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mPriceNumber.setText(Html.fromHtml(String.format("<b> \t%s %s</b>", getString(R.string.currency), priceNum)));
        } else {
            mPriceNumber.setText(Html.fromHtml(String.format("<b> \t%s %s</b>", getString(R.string.currency), priceNum), Html.FROM_HTML_MODE_COMPACT));
        }

        String discountNum = df.format(discount/100);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mDiscountNumber.setText(Html.fromHtml(String.format("<b>-\t%s %s</b>", getString(R.string.currency), discountNum)));
        } else {
            mDiscountNumber.setText(Html.fromHtml(String.format("<b>-\t%s %s</b>", getString(R.string.currency), discountNum), Html.FROM_HTML_MODE_COMPACT));
        }

        String discountedPriceNum = df.format(discountedPrice/100);
        // The final total is set as plain text, without the bold markup used above.
        mDiscountedPrice.setText(String.format("%s %s", getString(R.string.currency), discountedPriceNum));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard, which could otherwise stay open after the fragment is gone.
        imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
    }
}
