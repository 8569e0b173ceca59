/*
 * Describes an available payment method by library, tag, stored label and transaction cost values,
 * with a label that prefers a localized app string.
 */
package com.peldafen.passenger.data.models;

import android.content.Context;
import android.content.res.Resources;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.base.Application;

public class PaymentMethod extends Model {
    private String library;
    private String tag;
    private String label;
    private Long transactionCosts;
    private Long transactionPercentage;

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    // Localized label from the string resource named after the tag, else the stored label
    public String getLabel() {
        // getIdentifier returns 0 when no resource has the lowercased tag as its name, and
        // getString then throws. A null tag also throws, and either failure falls back to the
        // stored label. Example: tag "CARD" looks up a string resource named "card" in the app's
        // package.
        String localizedTag = label;
        try {
            Application app = Application.getSharedInstance();
            Context context = app.getApplicationContext();
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(
                    tag.toLowerCase(), "string", context.getPackageName());
            localizedTag = context.getString(resourceId);
        } catch (Exception e) {
            localizedTag = label;
        }
        return localizedTag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Transient
    public Long getTransactionCosts() {
        return transactionCosts;
    }

    @Transient
    public void setTransactionCosts(Long transactionCosts) {
        this.transactionCosts = transactionCosts;
    }

    @Transient
    public Long getTransactionPercentage() {
        return transactionPercentage;
    }

    @Transient
    public void setTransactionPercentage(Long transactionPercentage) {
        this.transactionPercentage = transactionPercentage;
    }
}
