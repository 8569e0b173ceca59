/*
 * Holds a user's stored payment method: its method id, a status, and a data map whose nested
 * entries describe a card, bank account, PayPal account, debtor or on-account status. The
 * transient getters turn that map into display values, checking keys in a fixed order and
 * accepting nested entries either as JSONObject or as HashMap. Each of them reads data, so setData
 * must be called first. A failed JSONObject lookup is printed and leaves the result null.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentData extends Model {

    private String paymentMethodId;
    private HashMap<String, Object> data;
    private String userId;
    /**
     * This is the record's own status; getOnAccountStatus reads the "status" key inside data
     * instead.
     */
    private String status;

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    @Transient
    public String getHolderName() {
        String name = null;
        // The JSONObject path runs when card or bank is a JSONObject, and the HashMap path when
        // either is a HashMap; in both, card wins over bank. A bank name comes from ownerName, or
        // else from user's first_name "X" and last_name "Y" joined as "X Y".
        if (data.get("card") instanceof JSONObject || data.get("bank") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    name = ((JSONObject) data.get("card")).getString("holderName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (data.get("bank") != null) {
                try {
                    if (!Utils.isNull(((JSONObject) data.get("bank")).getString("ownerName"))) {
                        name = ((JSONObject) data.get("bank")).getString("ownerName");
                    } else if (!Utils.isNull(data.get("user"))){
                        name = String.format("%s %s", ((JSONObject) data.get("user")).getString("first_name"),
                                ((JSONObject) data.get("user")).getString("last_name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null) {
                name = (String) ((HashMap) data.get("card")).get("holderName");
            } else if (data.get("bank") != null) {
                if (!Utils.isNull(((HashMap) data.get("bank")).get("ownerName"))) {
                    name = (String) ((HashMap) data.get("bank")).get("ownerName");
                } else if (!Utils.isNull(data.get("user")))
                    name = String.format("%s %s", ((HashMap)data.get("user")).get("first_name"),
                            ((HashMap) data.get("user")).get("last_name"));
            }
        } else if (!Utils.isNull(data.get("paypal"))) {
            // PayPal and debtor entries are read only as maps; PayPal gives the account email as
            // the name.
            name = (String) ((HashMap) data.get("paypal")).get("paypalEmail");
        } else if (!Utils.isNull(data.get("debtor"))) {
            name = (String) ((HashMap) data.get("debtor")).get("holderName");
        }
        return name;
    }

    @Transient
    public String getCardNumber() {
        String cardNumber = null;
        if (data.get("card") instanceof JSONObject || data.get("bank") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    // The stored number is appended after a fixed mask, so "1234" shows as "****
                    // **** **** 1234".
                    cardNumber = String.format("**** **** **** %s", ((JSONObject) data.get("card")).getString("number"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (data.get("bank") != null && !((JSONObject) data.get("bank")).isNull("iban")) {
                try {
                    // The lookahead masks each word character that has at least four more word
                    // characters right after it, so "AB12CDEF3456" becomes "********3456".
                    cardNumber = ((JSONObject) data.get("bank")).getString("iban").replaceAll("\\w(?=\\w{4})", "*");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null) {
                cardNumber = String.format("**** **** **** %s", ((HashMap) data.get("card")).get("number"));
            } else if (data.get("bank") != null && ((HashMap) data.get("bank")).get("iban") != null) {
                cardNumber = ((String) ((HashMap) data.get("bank")).get("iban")).replaceAll("\\w(?=\\w{4})", "*");
            }
        }
        return cardNumber;
    }

    @Transient
    public String getExpireDate() {
        String expiryDate = null;
        if (data.get("card") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    // Month and year are joined with a slash exactly as stored, with no padding;
                    // the year is read with get, so a number works as well as a string.
                    expiryDate = String.format("%s/%s", ((JSONObject) data.get("card")).getString("expiryMonth"), ((JSONObject) data.get("card")).get("expiryYear"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (data.get("card") instanceof HashMap) {
            if (data.get("card") != null) {
                expiryDate = String.format("%s/%s", ((HashMap) data.get("card")).get("expiryMonth"), ((HashMap) data.get("card")).get("expiryYear"));
            }
        }
        return expiryDate;
    }

    @Transient
    public String getBrand() {

        String brand = null;
        // A top-level brand takes precedence; otherwise a bank's logo is used, with its bankName
        // as the fallback.
        if (!Utils.isNull(data.get("brand"))) {
            brand = (String) data.get("brand");
        } else if (!Utils.isNull(data.get("bank"))) {
            if (data.get("bank") instanceof HashMap) {
                if (!Utils.isNull(((HashMap) data.get("bank")).get("logo"))) {
                    brand = (String) ((HashMap) data.get("bank")).get("logo");
                } else {
                    brand = (String) ((HashMap) data.get("bank")).get("bankName");
                }
            } else if (data.get("bank") instanceof JSONObject) {
                try {
                    if (!Utils.isNull(((JSONObject) data.get("bank")).getString("logo")))
                        brand = ((JSONObject) data.get("bank")).getString("logo");
                    else brand = ((JSONObject) data.get("bank")).getString("bankName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return brand;
    }

    @Transient
    public String getLabel() {
        // Casts the label entry to String, giving null when it is absent.
        return (String) data.get("label");
    }

    @Transient
    public String getType() {
        // The first key present, in the order card, bank, status, paypal, decides the type. Data
        // with both a card and a paypal entry is "card", and a record with only a debtor entry
        // gives null.
        String type = null;
        if (!Utils.isNull(data.get("card"))) {
            type = "card";
        } else if (!Utils.isNull(data.get("bank"))) {
            type = "bank";
        } else if (!Utils.isNull(data.get("status")))
            type = "account";
        else if (!Utils.isNull(data.get("paypal")))
            type = "paypal";
        return type;
    }

    @Transient
    public String getOnAccountStatus(){
        String status = null;
        if (!Utils.isNull(data.get("status"))) {
            status = (String) data.get("status");
        }
        return  status;
    }
}
