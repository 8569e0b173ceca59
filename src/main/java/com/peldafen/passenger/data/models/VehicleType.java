/*
 * Describes one vehicle type offered for a ride, with icon, tag, people limits, eta and pricing
 * fields, filled by property setters from server data and passable between Android components as a
 * Parcelable.
 */
package com.peldafen.passenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class VehicleType extends Model implements Parcelable {
    private String icon;
    private String tag;
    private String maxPeople;

    private String eta;
    private Long amount;
    private Long defaultAmount;
    private boolean fixedAmount;

    private int minPeople;

    public VehicleType() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the two must change together or
     * values land in the wrong fields.
     */
    protected VehicleType(Parcel in) {
        icon = in.readString();
        tag = in.readString();
        maxPeople = in.readString();
        eta = in.readString();
        fixedAmount = in.readByte() != 0;
    }

    public String getIcon() {
        // Lowercases the icon; a null or empty icon is returned as is, so a missing icon does not
        // throw here.
        return TextUtils.isEmpty(icon) ? icon : icon.toLowerCase();
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * A description value is stored in tag, so it and setTag overwrite each other; setName
     * likewise writes icon.
     */
    public void setDescription(String description) {
        this.tag = description;
    }

    public void setName(String name) {
        this.icon = name;
    }

    public String getMaxPeople() {
        return maxPeople;
    }

    public void setMaxPeople(String maxPeople) {
        this.maxPeople = maxPeople;
    }

    public Long getAmount() {
        return amount;
    }

    public int getMinPeople() {
        return minPeople;
    }

    public void setMinPeople(int minpeople) {
        this.minPeople = minpeople;
    }

    /**
     * Widens the Integer to Long; a null argument throws NullPointerException from longValue(), as
     * in setDefaultAmount.
     */
    public void setAmount(Integer amount) {
        this.amount = amount.longValue();
    }

    public Long getDefaultAmount() {
        return defaultAmount;
    }

    public void setDefaultAmount(Integer defaultAmount) {
        this.defaultAmount = defaultAmount.longValue();
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    /**
     * String form for incoming data: only "true" in any letter case gives true, so "yes", "1" or
     * null give false.
     */
    public void setFixedAmount(String fixedAmount) {
        this.fixedAmount = Boolean.parseBoolean(fixedAmount);
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fixed-amount flag is written as a single byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(tag);
        dest.writeString(maxPeople);
        dest.writeString(eta);
        dest.writeByte((byte) (fixedAmount ? 1 : 0));
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };
}
