/*
 * Represents an order owned by a user, with its payment and its list of rides, and wraps remote
 * calls on it. Ride and payment values that arrive as maps are converted through BeanUtil into
 * objects. Cancelling rides and fetching the minimal request date go through invokeMethod with a
 * parameter map and an adapter that passes success or error on to the caller's callback. process
 * hands off to the order repository, so the order must be attached to one.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.OrderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class Order extends Model {

    private String userId;
    private Payment payments;
    ArrayList<Ride> rides = new ArrayList<>();

    public ArrayList<Ride> getRides() {
        return rides;
    }

    /**
     * Builds a new list, so the previous rides are dropped; a null argument throws in the loop.
     */
    public void setRides(ArrayList<Map<String, Object>> rides) {
        ArrayList<Ride> tmpRides = new ArrayList<>();
        for (Map<String, Object> ride : rides)
            tmpRides.add(BeanUtil.<Ride>objectFromMap(ride, Ride.class));
        this.rides = tmpRides;
    }

    @Override
    @Transient
    public String getCompanyId() {
        return super.getCompanyId();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Transient
    public void cancelRides(long[] rides, final VoidCallback callback) {

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("rides", rides);

        invokeMethod("cancel", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    @Transient
    public void cancelRides(ArrayList<Ride> rides, final VoidCallback callback) {

        HashMap<String, Object> parameters = new HashMap<>();
        ArrayList<String> rideIds = new ArrayList<>();

        for (Ride ride : rides) {
            rideIds.add(ride.getId());
        }
        parameters.put("rides", rideIds);

        invokeMethod("cancel", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    @Transient
    public void process(String token, ObjectCallback<Order> callback) {
        // Throws IllegalStateException before any callback when the order was not obtained through
        // an OrderManager.OrderRepository.
        if (getRepository() == null ||
                !(getRepository() instanceof OrderManager.OrderRepository))
            throw new IllegalStateException("getRepository() is null or not an instance of "
                    + "OrderManager.OrderRepository");
        ((OrderManager.OrderRepository) getRepository()).process(token, callback);
    }

    @Transient
    public void getMinimalRequestDate(final ObjectCallback<DateTime> callback) {

        HashMap<String, Object> parameters = new HashMap<>();
        // The id goes out in string form, or null if the order has none yet.
        parameters.put("id", getId());

        // The server's "time" is parsed with BaseFragment.sReadFormat and moved to the
        // Europe/Belgrade zone. It is raised to now if it is earlier, and then three minutes are
        // added. Example: a server time of 10:00 with now at 10:05 yields 10:08, while a server
        // time of 10:30 yields 10:33.
        invokeMethod("minimalRequestDate", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Map<String, Object> jsonResponseMap = JsonUtil.fromJson(response);
                DateTime dt = DateTime.parse((String) jsonResponseMap.get("time"), BaseFragment.sReadFormat).withZone(DateTimeZone.forID("Europe/Belgrade"));
                DateTime now = DateTime.now().withZone(DateTimeZone.forID("Europe/Belgrade"));
                // A date in the past is replaced by the current time
                if (dt.isBefore(now)) {
                    dt = DateTime.now().withZone(DateTimeZone.forID("Europe/Belgrade"));
                }
                dt = dt.plusMinutes(3);
                callback.onSuccess(dt);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public Payment getPayments() {
        return payments;
    }

    public void setPayments(Payment payments) {
        this.payments = payments;
    }

    public void setPayments(HashMap<String, Object> payments) {
        this.payments = BeanUtil.objectFromMap(payments, Payment.class);
    }
}
