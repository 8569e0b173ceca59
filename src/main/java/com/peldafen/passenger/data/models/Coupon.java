package com.peldafen.passenger.data.models;

/**
 * Discount coupon. The amount is in cents for a "fixed" discount, in hundredths of a percent for a
 * "percentage" one.
 */
public class Coupon extends Model {

    private String couponId;
    private String discountType;
    /**
     * For example, 1250 means 12.50 for "fixed" and 12.5% for "percentage".
     */
    private Integer amount;

    public String getCouponId() {
        // Falls back to the model id. It is null only when both are null.
        return couponId != null ? couponId : getId();
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }
}
