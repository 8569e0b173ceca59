/*
 * Talks to the server through three repositories built from the backend's rest adapter, and
 * remembers the order and ride the user is working on. newRide either reloads the remembered ride
 * and then its order by id, or saves a new order and then a new ride that points at it; the ride
 * must wait for the order's save because it needs the order's id. Only after both steps succeed
 * does setCurrent store them, and only then does the caller's callback run. The repositories add
 * routes to the parent's rest contract, turn JSON responses back into model objects and pass every
 * error on to the caller's callback. getCurrentOrder falls back to a new order object that carries
 * only the remembered id.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.Ride;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the order, ride and address repositories and the order and ride the user is making.
 */
public class OrderManager {

    /**
     * Created once in the constructor and never replaced, so every caller of the getters shares
     * these instances.
     */
    private final OrderRepository mOrderRepository;
    private final RideRepository mRideRepository;
    private final AddressRepository mAddressRepository;

    /**
     * The ids and the objects are set separately; newRide's reuse path looks only at the two ids,
     * while getCurrentOrder prefers the object.
     */
    private String mCurrentOrderId;
    private Order mCurrentOrder;
    private String mCurrentRideId;
    private Ride mCurrentRide;

    /**
     * Each repository is created from the backend's rest adapter, which is read once per
     * repository.
     */
    OrderManager(Backend backend) {
        mOrderRepository = backend.getRestAdapter().createRepository(OrderRepository.class);
        mRideRepository = backend.getRestAdapter().createRepository(RideRepository.class);
        mAddressRepository = backend.getRestAdapter().createRepository(AddressRepository.class);
    }

    public OrderRepository getOrderRepository() {
        return mOrderRepository;
    }

    public RideRepository getRideRepository() {
        return mRideRepository;
    }

    public AddressRepository getAddressRepository() {
        return mAddressRepository;
    }

    /**
     * The order being made; without one, an order with the current order id, which may be null.
     */
    public Order getCurrentOrder() {
        // Once an order object is set, it wins: a later setCurrentOrderId alone does not change
        // what this returns.
        if (mCurrentOrder != null) {
            return mCurrentOrder;
        }
        // A new object is built on every call from a map that holds only the id, so two calls
        // return different instances, and the id is null if none was set.
        Map<String, Object> order = new HashMap<>();
        order.put("id", mCurrentOrderId);
        return mOrderRepository.createObject(order);
    }

    public void setCurrentOrder(Order order) {
        mCurrentOrder = order;
    }

    /**
     * Does not touch mCurrentOrder, so the id and the object can disagree until setCurrent sets
     * both.
     */
    public void setCurrentOrderId(String orderId) {
        mCurrentOrderId = orderId;
    }

    public void setCurrentRide(Ride ride) {
        mCurrentRide = ride;
    }

    public void setCurrentRideId(String rideId) {
        mCurrentRideId = rideId;
    }

    /**
     * Delivers the ride to order: the current ride and its order when both ids are known and
     * newOrder is false, otherwise a new order with a new ride, both created on the server.
     */
    public void newRide(final ObjectCallback<Ride> callback, boolean newOrder) {
        // Reuse needs both ids and newOrder false; with a ride id but no order id, for example, a
        // new order and ride are created instead.
        if (!newOrder && mCurrentRideId != null && mCurrentOrderId != null) {
            // The ride is fetched first because its own orderId is what finds the order;
            // mCurrentOrderId serves only as a condition and is not used for the lookup.
            mRideRepository.findById(mCurrentRideId, new ObjectCallback<Ride>() {
                @Override
                public void onSuccess(final Ride ride) {
                    mOrderRepository.findById(ride.getOrderId(), new ObjectCallback<Order>() {
                        @Override
                        public void onSuccess(Order order) {
                            // Stored before the callback so the callback already sees the reloaded
                            // order and ride as current.
                            setCurrent(order, ride);
                            callback.onSuccess(ride);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Either lookup failing goes to the same callback and leaves the
                            // current order and ride as they were.
                            callback.onError(t);
                        }
                    });
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
            // Without this return, a reused ride would also fall through and create a new order.
            return;
        }
        // The same user id goes on both the order and the ride.
        final String userId = Backend.getDefault().getUserManager().getCurrentUserId();
        Map<String, Object> orderData = new HashMap<>();
        orderData.put("userId", userId);
        final Order order = mOrderRepository.createObject(orderData);
        // The order is saved first because the ride's orderId can only be read from it after the
        // save succeeds.
        order.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                Map<String, Object> rideData = new HashMap<>();
                // Read inside onSuccess, after the save, when the order carries the id the server
                // gave it.
                rideData.put("orderId", order.getId());
                rideData.put("userId", userId);
                final Ride ride = mRideRepository.createObject(rideData);
                // If this save fails, the order saved above stays as it is, and the current order
                // and ride are not changed.
                ride.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        setCurrent(order, ride);
                        callback.onSuccess(ride);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Reads both ids from the saved objects, so the four fields agree once a ride has been
     * delivered.
     */
    private void setCurrent(Order order, Ride ride) {
        setCurrentOrder(order);
        setCurrentOrderId(order.getId());
        setCurrentRide(ride);
        setCurrentRideId(ride.getId());
    }

    /**
     * Orders, with their has-one payment and the process, cancel and minimalRequestDate calls.
     */
    public static class OrderRepository extends PersistedModelRepository<Order> {

        public OrderRepository() {
            super("order", "orders", Order.class);
        }

        @Override
        public RestContract createContract() {
            // Adds routes to the parent's contract; each item ties an HTTP verb and path to the
            // method name that invokeStaticMethod calls, and each call supplies the order under
            // the "id" key for the ":id" part.
            RestContract contract = super.createContract();
            String className = getClassName();
            String path = "/" + getNameForRestUrl() + "/:id";

            contract.addItem(new RestContractItem(path + "/process", "POST"), className + ".process");
            // One path, three verbs: GET reads the order's payment, POST creates it and PUT
            // replaces it.
            contract.addItem(new RestContractItem(path + "/payments", "GET"), className + ".getPayment");
            contract.addItem(new RestContractItem(path + "/payments", "POST"), className + ".postPayment");
            contract.addItem(new RestContractItem(path + "/payments", "PUT"), className + ".putPayment");
            // These two are registered under ".prototype." names, unlike the static names above.
            contract.addItem(new RestContractItem(path + "/minimalRequestDate", "GET"),
                    className + ".prototype.minimalRequestDate");
            contract.addItem(new RestContractItem(path + "/cancel", "POST"), className + ".prototype.cancel");
            return contract;
        }

        public void process(String orderId, final ObjectCallback<Order> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", orderId);
            invokeStaticMethod("process", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null response gives the callback null; otherwise the JSON becomes a map
                    // and then an Order built by this repository.
                    callback.onSuccess(response != null ? createObject(JsonUtil.fromJson(response)) : null);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        public void getPayment(String orderId, ObjectCallback<Payment> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", orderId);
            invokeStaticMethod("getPayment", params, paymentCallback(callback));
        }

        public void postPayment(String orderId, Payment payment, ObjectCallback<Payment> callback) {
            invokeStaticMethod("postPayment", paymentParams(orderId, payment), paymentCallback(callback));
        }

        public void putPayment(String orderId, Payment payment, ObjectCallback<Payment> callback) {
            invokeStaticMethod("putPayment", paymentParams(orderId, payment), paymentCallback(callback));
        }

        /**
         * The payment's own map is copied and then "id" is set, so an "id" the payment carried is
         * replaced by the order id in the request.
         */
        private static Map<String, Object> paymentParams(String orderId, Payment payment) {
            Map<String, Object> params = new HashMap<>(payment.toMap());
            params.put("id", orderId);
            return params;
        }

        /**
         * Payments are built by the payment repository, so that they can be authorized and
         * processed.
         */
        private static Adapter.JsonObjectCallback paymentCallback(final ObjectCallback<Payment> callback) {
            return new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null response gives null rather than an empty payment.
                    callback.onSuccess(response != null
                            ? Backend.getDefault().getPaymentManager().getPaymentRepository()
                                    .createObject(JsonUtil.fromJson(response))
                            : null);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            };
        }
    }

    /**
     * Rides, with the lists of the user's active and past rides, and the ride data a push or the
     * active-ride screen asks for.
     */
    public static class RideRepository extends PersistedModelRepository<Ride> {

        public RideRepository() {
            super("ride", "rides", Ride.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String className = getClassName();
            // No ":id" here, so active and past are collection routes, while push, activeData and
            // vehicleTypes add ":id" themselves.
            String path = "/" + getNameForRestUrl();

            contract.addItem(new RestContractItem(path + "/active", "GET"), className + ".active");
            contract.addItem(new RestContractItem(path + "/past", "GET"), className + ".past");
            contract.addItem(new RestContractItem(path + "/:id/push", "GET"), className + ".push");
            contract.addItem(new RestContractItem(path + "/:id/activeData", "GET"), className + ".activeData");
            contract.addItem(new RestContractItem(path + "/:id/vehicleTypes", "GET"),
                    className + ".prototype.vehicleTypes");
            return contract;
        }

        public void getActiveRides(String userId, ListCallback<Ride> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userId", userId);
            invokeStaticMethod("active", params, listCallback(callback));
        }

        /**
         * skip goes to the server unchanged, next to the user id.
         */
        public void getPastRides(String userId, int skip, ListCallback<Ride> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userId", userId);
            params.put("skip", skip);
            invokeStaticMethod("past", params, listCallback(callback));
        }

        public void getPushRide(String rideId, ObjectCallback<Ride> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", rideId);
            invokeStaticMethod("push", params, rideCallback(callback));
        }

        public void activeData(String rideId, ObjectCallback<Ride> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", rideId);
            invokeStaticMethod("activeData", params, rideCallback(callback));
        }

        /**
         * Same conversion as process: null stays null, otherwise a Ride built by this repository.
         */
        private Adapter.JsonObjectCallback rideCallback(final ObjectCallback<Ride> callback) {
            return new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(response != null ? createObject(JsonUtil.fromJson(response)) : null);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            };
        }

        /**
         * Takes the raw response text, which must be a JSON array; an empty array gives an empty
         * list.
         */
        private Adapter.Callback listCallback(final ListCallback<Ride> callback) {
            return new Adapter.Callback() {
                @Override
                public void onSuccess(String response) {
                    List<Ride> rides = new ArrayList<>();
                    try {
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            // An element that is not an object throws here, so the whole list
                            // fails rather than arriving partly filled.
                            rides.add(createObject(JsonUtil.fromJson(array.getJSONObject(i))));
                        }
                    } catch (JSONException e) {
                        // A parse error goes to onError and the return keeps onSuccess from also
                        // running.
                        callback.onError(e);
                        return;
                    }
                    callback.onSuccess(rides);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            };
        }
    }

    /**
     * Adds no routes, so it offers only what the parent's contract has.
     */
    public static class AddressRepository extends PersistedModelRepository<Address> {
        public AddressRepository() {
            super("address", "addresses", Address.class);
        }
    }
}
