/*
 * Holds a ride's booking data (addresses, amounts, dates, passenger details and the linked order,
 * quote, driver and vehicle) as a model that the remoting library fills from maps and serializes
 * through toMap. Linked objects can arrive either as beans or as raw key/value maps, which
 * BeanUtil.objectFromMap turns into typed beans. The order and quote id getters prefer the linked
 * object's id over the stored id field. getVehicleTypes asks the server for this ride's vehicle
 * types by id and hands them back through a callback.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ride extends Model {

    String orderId;
    String foreignId;

    String vehicleType;

    String amount;
    String calculatedAmount;
    String payout;

    String requestedDate;

    Address departure;
    Address destination;

    String note;

    Integer passengerCount;

    String userId;

    String name;

    String status;

    String pickupDate;

    String flightNumber;

    Order order;

    Quote quote;
    String quoteId;

    String couponId;

    Driver driver;
    Vehicle vehicle;

    String paymentTrigger;

    String paymentMethod;

    String poiCode;

    @Override
    @Transient
    public String getCompanyId() {
        return super.getCompanyId();
    }

    public String getPayout() {
        return payout;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public Address getDeparture() {
        return departure;
    }

    /**
     * Builds the Address from a key/value map via BeanUtil.objectFromMap, so a nested JSON object
     * can be assigned without converting it first; the Address overload below takes a ready bean.
     */
    public void setDeparture(Map<String, Object> departureMap) {
        this.departure = BeanUtil.objectFromMap(departureMap, Address.class);
    }

    public void setDeparture(Address departure) {
        this.departure = departure;
    }

    public Address getDestination() {
        return destination;
    }



    /**
     * Same map conversion as setDeparture, for the destination address.
     */
    public void setDestination(Map<String, Object> destinationMap) {
        this.destination = BeanUtil.objectFromMap(destinationMap, Address.class);
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    @Transient
    public Order getOrder() {
        return order;
    }

    /**
     * Also copies the order's id into orderId so the id is kept if order is later cleared; a null
     * order leaves orderId as it was.
     */
    public void setOrder(Order order) {
        this.order = order;
        if (order != null) {
            this.orderId = order.getId();
        }
    }

    /**
     * Unlike the Order overload, this does not touch orderId; getOrderId still returns the new
     * order's id because it reads the order first.
     */
    public void setOrder(Map<String, Object> orderMap) {
        this.order = BeanUtil.objectFromMap(orderMap, Order.class);
    }

    /**
     * Example: with orderId "a" and an order whose id is "b", this returns "b"; with no order it
     * returns "a", or null if neither was set.
     */
    public String getOrderId() {
        return order != null ? order.getId() : orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Same rule as getOrderId: a quote set through setQuote wins over quoteId, and setQuote does
     * not copy its id into quoteId.
     */
    public String getQuoteId() {
        return quote != null ? quote.getId() : quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(Integer passengerCount) {
        this.passengerCount = passengerCount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    @Transient
    public String getPaymentMethod() {
        return paymentMethod;
    }

    @Transient
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentTrigger() {
        return paymentTrigger;
    }

    public void setPaymentTrigger(String paymentTrigger) {
        this.paymentTrigger = paymentTrigger;
    }

    /**
     * Starts from the parent's map and rewrites nested addresses as maps. destination is always
     * present as a key, null when unset, while departure is only replaced when set. The gps,
     * driver and vehicle entries are stripped from the output and also from overflow and
     * creationParameters, so calling this changes the model's own state, not just the returned
     * map.
     */
    @Override
    public Map<String, ? extends Object> toMap() {
        Map<String, Object> map = (Map<String, Object>) super.toMap();

        if (getDeparture() != null) {
            map.put("departure", getDeparture().toMap());
        }
        if (getDestination() != null) {
            map.put("destination", getDestination().toMap());
        } else {
            map.put("destination", null);
        }
        if(map.containsKey("gps")){
            map.remove("gps");
        }
        if(map.containsKey("driver")){
            map.remove("driver");
        }
        if(map.containsKey("vehicle")){
            map.remove("vehicle");
        }

        // Failures here are printed and swallowed so the map built above is still returned.
        try{
            overflow.remove("gps");
            overflow.remove("driver");
            overflow.remove("vehicle");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            creationParameters.remove("gps");
            creationParameters.remove("driver");
            creationParameters.remove("vehicle");
        }catch (Exception e){
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Calls the remote vehicleTypes method with this ride's id. The callback gets one VehicleType
     * per element of the response's vehicleTypes array, an empty list for an empty array, or an
     * error when the array is missing or any element is not a JSON object.
     */
    @Transient
    public void getVehicleTypes(final ListCallback<VehicleType> callback) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", getId());
        invokeMethod("vehicleTypes", data, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray arr = response.optJSONArray("vehicleTypes");
                if (arr != null) {
                    List<VehicleType> modelList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json;
                        try {
                            // A bad element ends the whole call with onError, and no partial list
                            // is delivered.
                            json = arr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e);
                            return;
                        }
                        VehicleType model = new VehicleType();
                        Map<String, Object> data = JsonUtil.fromJson(json);
                        // Each model keeps the raw map as its creation parameters and then has its
                        // properties set from the same map by BeanUtil.
                        model.setCreationParameters(data);
                        BeanUtil.setProperties(model, data, true);
                        modelList.add(model);
                    }
                    callback.onSuccess(modelList);
                } else {
                    // A response without the array is reported as an error carrying a
                    // NullPointerException rather than as an empty success.
                    callback.onError(new NullPointerException("Array is leeg"));
                }

            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Only delegates to the parent.
     */
    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    @Transient
    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * Map overload, declared with HashMap, builds the Driver through BeanUtil.objectFromMap.
     */
    public void setDriver(HashMap<String, Object> driver) {
        this.driver = BeanUtil.objectFromMap(driver, Driver.class);
    }

    @Transient
    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * Same map conversion as setDriver, for the Vehicle.
     */
    public void setVehicle(HashMap<String, Object> vehicle) {
        this.vehicle = BeanUtil.objectFromMap(vehicle, Vehicle.class);
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getCalculatedAmount() {
        return calculatedAmount;
    }

    public void setCalculatedAmount(String calculatedAmount) {
        this.calculatedAmount = calculatedAmount;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }
}
