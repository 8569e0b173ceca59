// Stand-in for the passenger backend (the REST API the app's repositories call). It keeps its
// state in memory, seeded from backend-seed.json, and works out every answer from the request.
// The dispatch side (drivers accepting and driving rides) is not rebuilt: a ride's status moves
// only when a test's own call to dispatch() asks. It charges through a billing service, so, like
// every billing stand-in, it refuses to authorise stored payment data and leaves a bank account
// setup unfinished, unless a test's own call to setAccept(true) lets it accept.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BackendServer extends HttpStandin {

    private static final ZoneId ZONE = ZoneId.of("Europe/Belgrade");
    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter WITH_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXX");
    private static final DateTimeFormatter NO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("processing", "matching", "accepted", "active", "started"));
    private static final Set<String> CANCELABLE = new HashSet<>(Arrays.asList("processing", "matching", "accepted"));
    private static final int PAGE = 10;

    private final JSONObject seed = (JSONObject) resource("/standin/backend-seed.json");
    private final Random random = new Random();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> rides = new LinkedHashMap<>();
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private final Map<String, JSONObject> paymentData = new LinkedHashMap<>();
    private final Map<String, JSONObject> addresses = new LinkedHashMap<>();
    private final Map<String, JSONObject> installations = new LinkedHashMap<>();
    private final Map<String, String> sign2payCodes = new LinkedHashMap<>();
    private final Map<String, Integer> couponUses = new LinkedHashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final Set<String> passwordResets = new HashSet<>();
    private long nextId = 1;
    private int nextForeignId = 1001;
    private boolean taxisOnline = true;
    private boolean accept;

    public BackendServer() {
        route("POST", "/users", this::createUser);
        route("POST", "/users/login", this::login);
        route("POST", "/users/logout", r -> { tokens.remove(token(r)); return new JSONObject(); });
        route("POST", "/users/reset", this::resetPassword);
        route("GET", "/users/:id", r -> publicUser(ownUser(r, r.param("id"))));
        route("PUT", "/users/:id", this::updateUser);
        route("POST", "/users/:id/verifyPhone/:token", this::verifyPhone);
        route("GET", "/users/:credentials/resendPhoneToken", this::resendPhoneToken);
        route("GET", "/users/:id/company", r -> { ownUser(r, r.param("id")); return seed.getJSONObject("company"); });
        route("GET", "/users/:id/activeRide", this::activeRide);
        route("POST", "/installations", r -> saveInstallation(r, null));
        route("PUT", "/installations/:id", r -> saveInstallation(r, r.param("id")));
        route("POST", "/orders", this::createOrder);
        route("GET", "/orders/:id", r -> orderJson(ownOrder(r)));
        route("GET", "/orders/:id/minimalRequestDate", this::minimalRequestDate);
        route("POST", "/orders/:id/cancel", this::cancelRides);
        route("POST", "/orders/:id/process", this::processOrder);
        route("GET", "/orders/:id/payments", this::getPayment);
        route("POST", "/orders/:id/payments", r -> savePayment(r, true));
        route("PUT", "/orders/:id/payments", r -> savePayment(r, false));
        route("POST", "/rides", this::createRide);
        route("GET", "/rides/active", r -> rideList(r, true));
        route("GET", "/rides/past", r -> rideList(r, false));
        route("GET", "/rides/:id", r -> rideJson(ownRide(r), false));
        route("PUT", "/rides/:id", this::saveRide);
        route("GET", "/rides/:id/vehicleTypes", this::vehicleTypes);
        route("GET", "/rides/:id/push", r -> rideJson(ownRide(r), true));
        route("GET", "/rides/:id/activeData", r -> rideJson(ownRide(r), true));
        route("POST", "/addresses", r -> saveAddress(r, null));
        route("PUT", "/addresses/:id", r -> saveAddress(r, r.param("id")));
        route("GET", "/addresses/:id", r -> { currentUser(r); return found(addresses, r.param("id"), "address"); });
        route("POST", "/payments/:id/authorize", this::authorizePayment);
        route("POST", "/payments/:id/process", this::processPayment);
        route("GET", "/paymentMethods", r -> seed.getJSONArray("paymentMethods"));
        route("GET", "/paymentMethods/:tag/setup", this::getSetup);
        route("POST", "/paymentMethods/:tag/setup", this::setup);
        route("GET", "/paymentMethods/sign2pay/callback", this::sign2payCallback);
        route("GET", "/paymentData", this::listPaymentData);
        route("GET", "/paymentData/:id", r -> ownPaymentData(r));
        route("POST", "/paymentData", r -> savePaymentData(r, null));
        route("PUT", "/paymentData/:id", r -> savePaymentData(r, r.param("id")));
        route("DELETE", "/paymentData/:id", r -> { ownPaymentData(r); paymentData.remove(r.param("id"));
            return new JSONObject().put("count", 1); });
        route("POST", "/adyen/notification", this::adyenNotification);
        route("GET", "/poi", r -> seed.getJSONArray("pois"));
        route("GET", "/coupon", this::coupon);
        route("GET", "/eta", this::eta);
    }

    // ---------------------------------------------------------------- test and start calls

    /**
     * The code the phone verification SMS of this user carries.
     */
    public synchronized String phoneCode(String email) {
        return userByEmail(email).optString("phoneToken");
    }

    /**
     * An operator asks this user to verify the phone again: logging in is refused with 403.
     */
    public synchronized void requirePhoneVerification(String email) throws JSONException {
        userByEmail(email).put("phoneVerified", false).put("loginLocked", true);
    }

    /**
     * The dispatch moves a ride to a status; from "accepted" on, a taxi (driver and vehicle) is
     * assigned to it.
     */
    public synchronized void dispatch(String rideId, String status) throws JSONException {
        JSONObject ride = rides.get(rideId);
        ride.put("status", status);
        if (!ride.has("driver") && ("accepted".equals(status) || "active".equals(status) || "started".equals(status))) {
            JSONObject taxi = seed.getJSONArray("taxis").getJSONObject(0);
            ride.put("driver", taxi.getJSONObject("driver")).put("vehicle", new JSONObject(taxi.getJSONObject("vehicle").toString()));
        }
    }

    /**
     * An operator deletes a ride.
     */
    public synchronized void deleteRide(String rideId) {
        rides.remove(rideId);
    }

    /**
     * Moves the taxi of a ride to a new position.
     */
    public synchronized void moveTaxi(String rideId, double latitude, double longitude) throws JSONException {
        rides.get(rideId).getJSONObject("vehicle").put("gps", new JSONObject().put("latitude", latitude).put("longitude", longitude));
    }

    /**
     * How long before pickup a ride must be ordered, as the company sets it.
     */
    public synchronized void setMinimalLeadMinutes(int minutes) throws JSONException {
        seed.put("minimalLeadMinutes", minutes);
    }

    /**
     * Every access token given out ends, as when they expire.
     */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    public synchronized void setTaxisOnline(boolean online) {
        taxisOnline = online;
    }

    /**
     * Test hook: whether the billing service authorises stored payment data and completes a
     * bank account setup.
     */
    public synchronized void setAccept(boolean accept) {
        this.accept = accept;
    }

    public synchronized List<JSONObject> rides() {
        return new ArrayList<>(rides.values());
    }

    public synchronized JSONObject user(String email) {
        return userByEmail(email);
    }

    public synchronized List<JSONObject> installations() {
        return new ArrayList<>(installations.values());
    }

    public synchronized List<JSONObject> paymentData() {
        return new ArrayList<>(paymentData.values());
    }

    public synchronized boolean passwordResetSent(String email) {
        return passwordResets.contains(email);
    }

    // ---------------------------------------------------------------- users

    private synchronized Object createUser(Request r) throws JSONException {
        JSONObject body = r.json();
        for (JSONObject user : users.values()) {
            if (same(user, body, "email") || same(user, body, "facebookId") || same(user, body, "googleId")) {
                throw fail(403, "USER_EXISTS", "A user with this email or account already exists");
            }
        }
        if (body.optString("email").isEmpty() || body.optString("type").isEmpty()) {
            throw fail(422, "VALIDATION_ERROR", "email and type are required");
        }
        if ("password".equals(body.optString("type")) && body.optString("password").length() < 6) {
            throw fail(422, "VALIDATION_ERROR", "The password needs 6 characters or more");
        }
        JSONObject user = new JSONObject();
        for (String key : new String[]{"firstName", "lastName", "email", "password", "phoneNumber", "type", "facebookId",
                "facebookToken", "googleId", "googleToken", "language", "addressId"}) {
            if (!body.isNull(key)) {
                user.put(key, body.get(key));
            }
        }
        user.put("id", newId()).put("phoneVerified", false).put("phoneToken", newPhoneToken());
        users.put(user.getString("id"), user);
        return publicUser(user);
    }

    private synchronized Object login(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject found = null;
        for (JSONObject user : users.values()) {
            JSONObject password = body.optJSONObject("password");
            JSONObject google = body.optJSONObject("google");
            JSONObject facebook = body.optJSONObject("facebook");
            if ((password != null && user.optString("email").equalsIgnoreCase(password.optString("email"))
                    && !user.optString("password").isEmpty() && user.optString("password").equals(password.optString("password")))
                    || (google != null && !google.optString("token").isEmpty() && google.optString("id").equals(user.optString("googleId")))
                    || (facebook != null && !facebook.optString("token").isEmpty() && facebook.optString("id").equals(user.optString("facebookId")))) {
                found = user;
            }
        }
        if (found == null) {
            throw fail(401, "LOGIN_FAILED", "login failed");
        }
        if (found.optBoolean("loginLocked")) {
            throw fail(403, "PHONE_NOT_VERIFIED", "The phone number must be verified again");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, found.getString("id"));
        return new JSONObject().put("id", token).put("ttl", 1209600).put("userId", found.getString("id"))
                .put("user", publicUser(found));
    }

    private synchronized Object resetPassword(Request r) throws JSONException {
        String email = r.json().optString("email");
        if (userByEmailOrNull(email) == null) {
            throw fail(404, "USER_NOT_FOUND", "No user with this email address");
        }
        passwordResets.add(email);
        return new JSONObject();
    }

    private synchronized Object updateUser(Request r) throws JSONException {
        JSONObject user = ownUser(r, r.param("id"));
        JSONObject body = r.json();
        String oldPhone = user.optString("phoneNumber");
        for (String key : new String[]{"firstName", "lastName", "email", "phoneNumber", "language", "addressId", "password"}) {
            if (body.has(key) && !body.isNull(key)) {
                user.put(key, body.get(key));
            }
        }
        if (!oldPhone.equals(user.optString("phoneNumber"))) {
            user.put("phoneVerified", false).put("phoneToken", newPhoneToken());
        }
        return publicUser(user);
    }

    private synchronized Object verifyPhone(Request r) throws JSONException {
        JSONObject user = ownUser(r, r.param("id"));
        if (!r.param("token").equals(user.optString("phoneToken"))) {
            throw fail(400, "INVALID_TOKEN", "The code is not valid");
        }
        user.put("phoneVerified", true).put("loginLocked", false);
        return publicUser(user);
    }

    private synchronized Object resendPhoneToken(Request r) throws JSONException {
        ownUser(r, r.param("credentials")).put("phoneToken", newPhoneToken());
        return new JSONObject();
    }

    private synchronized Object activeRide(Request r) throws JSONException {
        JSONObject user = ownUser(r, r.param("id"));
        for (JSONObject ride : rides.values()) {
            if (ride.getString("userId").equals(user.getString("id")) && OPEN.contains(ride.optString("status"))) {
                return rideJson(ride, true);
            }
        }
        return null;
    }

    private synchronized Object saveInstallation(Request r, String id) throws JSONException {
        JSONObject body = r.json();
        JSONObject installation = id == null ? new JSONObject().put("id", newId()) : found(installations, id, "installation");
        for (String key : new String[]{"appId", "userId", "deviceToken", "deviceType"}) {
            installation.put(key, body.opt(key));
        }
        installations.put(installation.getString("id"), installation);
        return installation;
    }

    // ---------------------------------------------------------------- orders and rides

    private synchronized Object createOrder(Request r) throws JSONException {
        JSONObject user = currentUser(r);
        JSONObject order = new JSONObject().put("id", newId()).put("userId", user.getString("id"));
        orders.put(order.getString("id"), order);
        return orderJson(order);
    }

    private synchronized Object minimalRequestDate(Request r) throws JSONException {
        currentUser(r);
        String id = r.param("id");
        if (id == null || id.isEmpty() || "null".equals(id)) {
            throw fail(400, "INVALID_ORDER", "must specify an id or data");
        }
        ownOrder(r);
        return new JSONObject().put("time", minimalDate().format(NO_MILLIS));
    }

    private synchronized Object cancelRides(Request r) throws JSONException {
        JSONObject order = ownOrder(r);
        JSONArray ids = r.json().optJSONArray("rides");
        List<JSONObject> canceled = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject ride = rides.get(ids.getString(i));
            if (ride == null || !ride.getString("orderId").equals(order.getString("id"))) {
                throw fail(404, "RIDE_NOT_FOUND", "Ride " + ids.getString(i) + " is not part of this order");
            }
            if (!CANCELABLE.contains(ride.optString("status"))) {
                throw fail(409, "RIDE_NOT_CANCELABLE", "A ride that is " + ride.optString("status") + " cannot be canceled");
            }
            canceled.add(ride);
        }
        for (JSONObject ride : canceled) {
            ride.put("status", "canceled_passenger");
        }
        return new JSONObject().put("count", canceled.size());
    }

    private synchronized Object processOrder(Request r) throws JSONException {
        JSONObject order = ownOrder(r);
        JSONObject payment = order.has("paymentId") ? payments.get(order.getString("paymentId")) : null;
        if (payment == null || !("authorised".equals(payment.optString("status")) || "completed".equals(payment.optString("status")))) {
            throw fail(400, "PAYMENT_NOT_AUTHORISED", "The order has no authorised payment");
        }
        for (JSONObject ride : ridesOf(order)) {
            if (!ride.has("requestedDate") || !ride.has("departure")) {
                throw fail(422, "RIDE_INCOMPLETE", "Ride " + ride.getString("id") + " has no pickup or time");
            }
            if (!ride.has("status")) {
                ride.put("status", "processing").put("foreignId", String.valueOf(nextForeignId++));
                if (!ride.optString("couponId").isEmpty()) {
                    usedCoupons.add(ride.getString("userId") + "|" + ride.getString("couponId"));
                    couponUses.merge(ride.getString("couponId"), 1, Integer::sum);
                }
            }
        }
        return orderJson(order);
    }

    private synchronized Object getPayment(Request r) throws JSONException {
        JSONObject order = ownOrder(r);
        if (!order.has("paymentId")) {
            throw fail(404, "MODEL_NOT_FOUND", "No payment for order " + order.getString("id"));
        }
        return paymentJson(payments.get(order.getString("paymentId")));
    }

    private synchronized Object savePayment(Request r, boolean create) throws JSONException {
        JSONObject order = ownOrder(r);
        JSONObject body = r.json();
        if (create && order.has("paymentId")) {
            throw fail(500, "INTERNAL_ERROR", "HasOne relation cannot create more than one instance of Payment");
        }
        // PUT updates the order's payment, or creates it when the order has none.
        JSONObject payment = order.has("paymentId") ? payments.get(order.getString("paymentId"))
                : new JSONObject().put("id", newId()).put("orderId", order.getString("id"));
        String methodId = body.optString("paymentMethodId");
        JSONObject method = paymentMethod(methodId);
        if (method == null) {
            throw fail(422, "PAYMENT_METHOD_NOT_FOUND", "Unknown payment method " + methodId);
        }
        payment.put("paymentMethodId", methodId).put("paymentDataId", body.isNull("paymentDataId") ? null : body.optString("paymentDataId", null))
                .put("amount", body.optString("amount", "0")).put("userId", order.getString("userId")).put("status", "pending");
        payments.put(payment.getString("id"), payment);
        order.put("paymentId", payment.getString("id"));
        return paymentJson(payment);
    }

    private synchronized Object createRide(Request r) throws JSONException {
        JSONObject user = currentUser(r);
        JSONObject body = r.json();
        JSONObject order = orders.get(body.optString("orderId"));
        if (order == null || !order.getString("userId").equals(user.getString("id"))) {
            throw fail(422, "ORDER_NOT_FOUND", "A ride needs an order of this user");
        }
        JSONObject ride = new JSONObject().put("id", newId()).put("orderId", order.getString("id")).put("userId", user.getString("id"));
        rides.put(ride.getString("id"), ride);
        return rideJson(ride, false);
    }

    private synchronized Object saveRide(Request r) throws JSONException {
        JSONObject ride = ownRide(r);
        if (ride.has("status")) {
            throw fail(409, "RIDE_ORDERED", "The ride was ordered already");
        }
        JSONObject body = r.json();
        if (!body.isNull("requestedDate") && body.has("requestedDate")) {
            OffsetDateTime requested = parseAppDate(body.getString("requestedDate"));
            OffsetDateTime minimal = minimalDate();
            if (requested.isBefore(minimal.minusMinutes(1))) {
                JSONObject error = error(409, "REQUESTED_DATE_TOO_EARLY", "The requested date is too early");
                error.getJSONObject("error").put("nextPossibility", minimal.format(NO_MILLIS));
                throw new Failure(409, error);
            }
            ride.put("requestedDate", requested.format(WITH_MILLIS));
        }
        for (String key : new String[]{"departure", "destination", "vehicleType", "amount", "calculatedAmount", "passengerCount",
                "note", "flightNumber", "couponId", "paymentTrigger", "name"}) {
            if (body.has(key)) {
                ride.put(key, body.isNull(key) ? null : body.get(key));
            }
        }
        return rideJson(ride, false);
    }

    /**
     * The vehicle types that serve the ride's pickup, each priced for the ride's distance.
     */
    private synchronized Object vehicleTypes(Request r) throws JSONException {
        JSONObject ride = ownRide(r);
        JSONObject departure = ride.optJSONObject("departure");
        if (departure == null) {
            throw fail(422, "RIDE_INCOMPLETE", "The ride has no pickup");
        }
        JSONObject destination = ride.optJSONObject("destination");
        double km = destination == null ? 0 : distance(departure.getDouble("latitude"), departure.getDouble("longitude"),
                destination.getDouble("latitude"), destination.getDouble("longitude")) / 1000;
        JSONArray types = new JSONArray();
        for (JSONObject type : objects(seed.getJSONArray("vehicleTypes"))) {
            JSONObject area = type.optJSONObject("area");
            if (area != null && !(inside(area, departure.getDouble("latitude"), departure.getDouble("longitude")))) {
                continue;
            }
            int amount = (int) Math.round(type.getInt("baseAmount") + type.getInt("amountPerKm") * km);
            types.put(new JSONObject().put("name", type.getString("name")).put("description", type.getString("description"))
                    .put("maxPeople", type.getString("maxPeople")).put("minPeople", type.getInt("minPeople"))
                    .put("amount", amount).put("defaultAmount", amount).put("fixedAmount", type.getBoolean("fixedAmount"))
                    .put("eta", String.valueOf(etaSeconds(departure.getDouble("latitude"), departure.getDouble("longitude")) / 60)));
        }
        return new JSONObject().put("vehicleTypes", types);
    }

    private synchronized Object rideList(Request r, boolean active) throws JSONException {
        JSONObject user = currentUser(r);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ride : rides.values()) {
            if (ride.getString("userId").equals(user.getString("id")) && ride.has("status")
                    && OPEN.contains(ride.getString("status")) == active) {
                list.add(ride);
            }
        }
        list.sort(Comparator.comparing((JSONObject ride) -> ride.optString("requestedDate")).reversed());
        int skip = active ? 0 : Integer.parseInt(r.query.getOrDefault("skip", "0"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < list.size() && (active || i < skip + PAGE); i++) {
            page.put(rideJson(list.get(i), true));
        }
        return page;
    }

    // ---------------------------------------------------------------- payments

    private synchronized Object authorizePayment(Request r) throws JSONException {
        JSONObject payment = ownPayment(r);
        JSONObject method = paymentMethod(payment.getString("paymentMethodId"));
        if (!"simple-payment".equals(method.getString("library"))) {
            JSONObject data = payment.isNull("paymentDataId") ? null : paymentData.get(payment.optString("paymentDataId"));
            if (data == null || !data.getString("userId").equals(payment.getString("userId"))) {
                throw fail(404, "PAYMENT_DATA_NOT_FOUND", "No stored payment data for this payment");
            }
            if (!accept) {
                payment.put("status", "refused");
                throw fail(402, "PAYMENT_REFUSED", "The payment was refused");
            }
        }
        payment.put("status", "authorised");
        return paymentJson(payment);
    }

    private synchronized Object processPayment(Request r) throws JSONException {
        JSONObject payment = ownPayment(r);
        if (!"0".equals(payment.optString("amount")) && !"authorised".equals(payment.optString("status"))) {
            throw fail(400, "PAYMENT_NOT_AUTHORISED", "Only an authorised payment or one of 0 can be processed");
        }
        payment.put("status", "completed");
        return paymentJson(payment);
    }

    private synchronized Object getSetup(Request r) throws JSONException {
        String tag = r.param("tag");
        JSONObject method = methodByTag(tag);
        if ("braintree".equals(method.getString("library"))) {
            currentUser(r);
            // A random UUID is returned as the client token. A token from Braintree's gateway is
            // an encoded string that the Braintree client SDK decodes, so that SDK can reject this
            // value.
            return new JSONObject().put("clientToken", UUID.randomUUID().toString());
        }
        if ("sign2pay".equals(method.getString("library"))) {
            JSONObject user = users.get(tokens.get(r.query.get("access_token")));
            if (user == null) {
                throw fail(401, "NOT_AUTHORIZED", "Invalid AccessToken");
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            sign2payCodes.put(code, user.getString("id"));
            String callback = url() + "/paymentMethods/sign2pay/callback?code=" + code;
            return new Page("text/html; charset=utf-8", "<html><head><meta http-equiv=\"refresh\" content=\"0;url="
                    + callback + "\"></head><body><a href=\"" + callback + "\">Continue</a></body></html>");
        }
        throw fail(400, "NO_WEB_SETUP", "Payment method " + tag + " has no web setup");
    }

    private synchronized Object sign2payCallback(Request r) throws JSONException {
        JSONObject user = currentUser(r);
        String owner = sign2payCodes.remove(r.query.get("code"));
        if (!user.getString("id").equals(owner)) {
            throw fail(400, "INVALID_CODE", "Unknown setup code");
        }
        if (!accept) {
            throw fail(402, "S2P_SETUP_NOT_COMPLETED", "The bank account setup was not completed");
        }
        String iban = "NL" + (10 + random.nextInt(89)) + "INGB000" + (1000000 + random.nextInt(8999999));
        JSONObject account = new JSONObject().put("masked_iban", iban.replaceAll("\\w(?=\\w{4})", "*"))
                .put("bank", new JSONObject().put("bank_name", "ING").put("has_logo", false));
        JSONObject record = new JSONObject().put("id", newId()).put("userId", user.getString("id"))
                .put("paymentMethodId", methodByTag("sign2pay").getString("id")).put("status", "completed")
                .put("data", new JSONObject().put("bank", new JSONObject().put("iban", iban)
                        .put("ownerName", user.optString("firstName") + " " + user.optString("lastName")).put("bankName", "ING")));
        paymentData.put(record.getString("id"), record);
        return new JSONObject().put("account", account);
    }

    /**
     * Stores a payment method the user set up with a provider: an on-account debtor, or a
     * Braintree card or PayPal account with its nonce.
     */
    private synchronized Object setup(Request r) throws JSONException {
        JSONObject user = currentUser(r);
        JSONObject body = r.json();
        JSONObject method = methodByTag(r.param("tag"));
        JSONObject data = new JSONObject();
        if ("on-account".equals(method.getString("library"))) {
            JSONObject debtor = null;
            for (JSONObject d : objects(seed.getJSONArray("debtors"))) {
                if (d.getString("code").equalsIgnoreCase(body.optString("debtorCode").trim())) {
                    debtor = d;
                }
            }
            if (debtor == null) {
                throw fail(404, "DEBTOR_NOT_FOUND", "No debtor with code " + body.optString("debtorCode"));
            }
            data.put("debtor", new JSONObject().put("holderName", debtor.getString("holderName"))).put("status", "requested");
        } else if ("braintree".equals(method.getString("library"))) {
            if (body.optString("paymentMethodNonce").isEmpty()) {
                throw fail(422, "NONCE_MISSING", "A payment method nonce is required");
            }
            JSONObject card = body.optJSONObject("card");
            if (card != null && card.has("paypalEmail")) {
                data.put("paypal", new JSONObject().put("paypalEmail", card.getString("paypalEmail")));
            } else if (card != null) {
                data.put("card", card).put("brand", body.optString("brand", null));
            } else {
                throw fail(422, "CARD_MISSING", "Card or PayPal data is required");
            }
        } else {
            throw fail(400, "NO_SETUP", "Payment method " + r.param("tag") + " is set up elsewhere");
        }
        data.put("token", body.optString("paymentMethodNonce", null));
        JSONObject record = new JSONObject().put("id", newId()).put("userId", user.getString("id"))
                .put("paymentMethodId", method.getString("id")).put("status", "completed").put("data", data);
        paymentData.put(record.getString("id"), record);
        return record;
    }

    private synchronized Object listPaymentData(Request r) throws JSONException {
        JSONObject user = currentUser(r);
        JSONArray list = new JSONArray();
        for (JSONObject record : paymentData.values()) {
            if (record.getString("userId").equals(user.getString("id"))) {
                list.put(record);
            }
        }
        return list;
    }

    private synchronized Object savePaymentData(Request r, String id) throws JSONException {
        JSONObject user = currentUser(r);
        JSONObject body = r.json();
        JSONObject record = id == null ? new JSONObject().put("id", newId()).put("userId", user.getString("id"))
                .put("data", new JSONObject()) : ownPaymentData(r);
        if (id == null && paymentMethod(body.optString("paymentMethodId")) == null) {
            throw fail(422, "PAYMENT_METHOD_NOT_FOUND", "Unknown payment method");
        }
        for (String key : new String[]{"paymentMethodId", "status", "data"}) {
            if (body.has(key) && !body.isNull(key)) {
                record.put(key, body.get(key));
            }
        }
        paymentData.put(record.getString("id"), record);
        return record;
    }

    /**
     * Adyen tells the merchant how a hosted payment page setup ended; an authorised one fills the
     * payment data that the app made for it.
     */
    private synchronized Object adyenNotification(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject record = paymentData.get(body.getString("merchantReference"));
        if (record == null) {
            throw fail(404, "MODEL_NOT_FOUND", "Unknown merchant reference");
        }
        if (!body.getBoolean("success")) {
            paymentData.remove(record.getString("id"));
            return new JSONObject().put("notificationResponse", "[accepted]");
        }
        JSONObject user = users.get(record.getString("userId"));
        JSONObject data = new JSONObject().put("token", body.getString("pspReference"));
        if ("paypal".equals(body.optString("paymentMethod"))) {
            data.put("paypal", new JSONObject().put("paypalEmail", user.optString("email")));
        } else {
            data.put("bank", new JSONObject().put("iban", body.optString("iban")).put("bankName", body.optString("bankName"))
                    .put("ownerName", user.optString("firstName") + " " + user.optString("lastName")));
        }
        record.put("data", data).put("status", "completed");
        return new JSONObject().put("notificationResponse", "[accepted]");
    }

    // ---------------------------------------------------------------- coupons and eta

    private synchronized Object coupon(Request r) throws JSONException {
        JSONObject user = currentUser(r);
        String code = r.query.getOrDefault("couponCode", "");
        for (JSONObject coupon : objects(seed.getJSONArray("coupons"))) {
            if (!coupon.getString("code").equals(code)) {
                continue;
            }
            String id = coupon.getString("couponId");
            if (Instant.parse(coupon.getString("validUntil")).isBefore(Instant.now())) {
                throw fail(410, "COUPON_EXPIRED", "The coupon expired");
            }
            if (couponUses.getOrDefault(id, 0) >= coupon.getInt("maxUses")) {
                throw fail(410, "GY0E4", "The coupon is depleted");
            }
            if (usedCoupons.contains(user.getString("id") + "|" + id)) {
                throw fail(409, "COUPON_USED", "The coupon was used already");
            }
            return new JSONObject().put("id", id).put("couponId", id).put("discountType", coupon.getString("discountType"))
                    .put("amount", coupon.getInt("amount"));
        }
        throw fail(404, "COUPON_NOT_FOUND", "No coupon " + code);
    }

    /**
     * The time the nearest online taxi needs to the departure, at the average speed.
     */
    private synchronized Object eta(Request r) throws JSONException {
        currentUser(r);
        double lat = Double.parseDouble(r.query.get("departureLat"));
        double lng = Double.parseDouble(r.query.get("departureLng"));
        if (!taxisOnline) {
            throw fail(404, "NO_CARS_ONLINE", "There are no taxis online");
        }
        double metres = nearestTaxi(lat, lng);
        int seconds = etaSeconds(lat, lng);
        return new JSONObject()
                .put("distance", new JSONObject().put("value", (int) metres).put("text", String.format("%.1f km", metres / 1000)))
                .put("duration", new JSONObject().put("value", seconds).put("text", (seconds / 60) + " min"))
                .put("duration_in_traffic", new JSONObject().put("value", seconds).put("text", (seconds / 60) + " min"));
    }

    private double nearestTaxi(double lat, double lng) throws JSONException {
        double nearest = Double.MAX_VALUE;
        for (JSONObject taxi : objects(seed.getJSONArray("taxis"))) {
            JSONObject gps = taxi.getJSONObject("vehicle").getJSONObject("gps");
            nearest = Math.min(nearest, distance(lat, lng, gps.getDouble("latitude"), gps.getDouble("longitude")));
        }
        return nearest;
    }

    private int etaSeconds(double lat, double lng) throws JSONException {
        return (int) Math.round(nearestTaxi(lat, lng) / (seed.getDouble("averageSpeedKmh") / 3.6));
    }

    // ---------------------------------------------------------------- helpers

    private String token(Request r) {
        for (String header : new String[]{"x-access-token", "x-auth-token", "authorization"}) {
            if (r.headers.containsKey(header)) {
                return r.headers.get(header);
            }
        }
        return r.query.get("access_token");
    }

    private JSONObject currentUser(Request r) {
        String token = token(r);
        if (token == null) {
            throw fail(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        }
        JSONObject user = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
        if (user == null) {
            throw fail(401, "NOT_AUTHORIZED", "Invalid AccessToken");
        }
        return user;
    }

    private JSONObject ownUser(Request r, String id) {
        JSONObject user = currentUser(r);
        if (!user.optString("id").equals(id)) {
            throw fail(401, "NOT_AUTHORIZED", "The AccessToken belongs to another user");
        }
        return user;
    }

    private JSONObject ownOrder(Request r) throws JSONException {
        return owned(r, found(orders, r.param("id"), "order"));
    }

    private JSONObject ownRide(Request r) throws JSONException {
        return owned(r, found(rides, r.param("id"), "ride"));
    }

    private JSONObject ownPayment(Request r) throws JSONException {
        return owned(r, found(payments, r.param("id"), "payment"));
    }

    private JSONObject ownPaymentData(Request r) throws JSONException {
        return owned(r, found(paymentData, r.param("id"), "paymentData"));
    }

    private JSONObject owned(Request r, JSONObject model) throws JSONException {
        if (!model.getString("userId").equals(currentUser(r).getString("id"))) {
            throw fail(401, "NOT_AUTHORIZED", "The AccessToken belongs to another user");
        }
        return model;
    }

    private static JSONObject found(Map<String, JSONObject> models, String id, String name) {
        JSONObject model = models.get(id);
        if (model == null) {
            throw fail(404, "MODEL_NOT_FOUND", "Unknown \"" + name + "\" id \"" + id + "\".");
        }
        return model;
    }

    private JSONObject userByEmail(String email) {
        JSONObject user = userByEmailOrNull(email);
        if (user == null) {
            throw new IllegalArgumentException("No user " + email);
        }
        return user;
    }

    private JSONObject userByEmailOrNull(String email) {
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject(user.toString());
        for (String secret : new String[]{"password", "facebookToken", "googleToken", "phoneToken", "loginLocked"}) {
            out.remove(secret);
        }
        return out;
    }

    private JSONObject paymentMethod(String id) throws JSONException {
        for (JSONObject method : objects(seed.getJSONArray("paymentMethods"))) {
            if (method.getString("id").equals(id)) {
                return method;
            }
        }
        return null;
    }

    private JSONObject methodByTag(String tag) throws JSONException {
        for (JSONObject method : objects(seed.getJSONArray("paymentMethods"))) {
            if (method.getString("tag").equals(tag)) {
                return method;
            }
        }
        throw fail(404, "PAYMENT_METHOD_NOT_FOUND", "Unknown payment method " + tag);
    }

    private JSONObject paymentJson(JSONObject payment) throws JSONException {
        return new JSONObject(payment.toString()).put("paymentMethod", paymentMethod(payment.getString("paymentMethodId")));
    }

    private List<JSONObject> ridesOf(JSONObject order) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ride : rides.values()) {
            if (ride.getString("orderId").equals(order.getString("id"))) {
                list.add(ride);
            }
        }
        return list;
    }

    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONObject out = new JSONObject().put("id", order.getString("id")).put("userId", order.getString("userId"));
        JSONArray list = new JSONArray();
        for (JSONObject ride : ridesOf(order)) {
            list.put(rideJson(ride, false));
        }
        out.put("rides", list);
        if (order.has("paymentId")) {
            out.put("payments", paymentJson(payments.get(order.getString("paymentId"))));
        }
        return out;
    }

    private JSONObject rideJson(JSONObject ride, boolean withOrder) throws JSONException {
        JSONObject out = new JSONObject(ride.toString());
        if (withOrder) {
            JSONObject order = orders.get(ride.getString("orderId"));
            JSONObject shown = new JSONObject().put("id", order.getString("id")).put("userId", order.getString("userId"));
            if (order.has("paymentId")) {
                shown.put("payments", paymentJson(payments.get(order.getString("paymentId"))));
            }
            out.put("order", shown);
        }
        return out;
    }

    private synchronized Object saveAddress(Request r, String id) throws JSONException {
        currentUser(r);
        JSONObject body = r.json();
        JSONObject address = id == null ? new JSONObject().put("id", newId()) : found(addresses, id, "address");
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"id".equals(key)) {
                address.put(key, body.get(key));
            }
        }
        addresses.put(address.getString("id"), address);
        return address;
    }

    private OffsetDateTime minimalDate() {
        return OffsetDateTime.now(ZONE).plusMinutes(seed.optInt("minimalLeadMinutes")).withSecond(0).withNano(0);
    }

    /**
     * A date as the app writes it (yyyy-MM-dd HH:mm in the company's zone), or as this server
     * wrote it.
     */
    private static OffsetDateTime parseAppDate(String text) {
        try {
            return LocalDateTime.parse(text, APP_DATE).atZone(ZONE).toOffsetDateTime();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(text, WITH_MILLIS);
            } catch (DateTimeParseException e2) {
                throw fail(422, "INVALID_DATE", "requestedDate must be yyyy-MM-dd HH:mm");
            }
        }
    }

    private static boolean inside(JSONObject area, double lat, double lng) throws JSONException {
        return lat >= area.getDouble("south") && lat <= area.getDouble("north")
                && lng >= area.getDouble("west") && lng <= area.getDouble("east");
    }

    private static boolean same(JSONObject a, JSONObject b, String key) {
        return !a.optString(key).isEmpty() && a.optString(key).equalsIgnoreCase(b.optString(key));
    }

    private String newId() {
        return String.format("%08x%016x", 0x5e000000 + random.nextInt(0xffffff), nextId++);
    }

    private String newPhoneToken() {
        return String.format("%04d", random.nextInt(10000));
    }
}
