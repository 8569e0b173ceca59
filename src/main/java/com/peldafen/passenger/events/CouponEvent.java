/*
 * Carries a discounted price and the coupon id that produced it.
 */
package com.peldafen.passenger.events;

public class CouponEvent {
    private float mDiscountedPrice;
    private String mCouponId;
    private boolean mUseCoupon;

    public CouponEvent(float discountedPrice, String couponId) {
        this.mDiscountedPrice = discountedPrice;
        this.mCouponId = couponId;
        // No other code sets this flag, so isUseCoupon returns true for every instance.
        mUseCoupon = true;
    }

    public float getDiscountedPrice() {
        return mDiscountedPrice;
    }

    public String getCouponId() {
        return mCouponId;
    }

    public boolean isUseCoupon() {
        return mUseCoupon;
    }
}
