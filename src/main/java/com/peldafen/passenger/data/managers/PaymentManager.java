/*
 * Wraps three REST repositories, for payments, payment methods and saved payment data, each
 * created from the Backend's REST adapter in the package-private constructor. All server work is
 * asynchronous through callbacks. The list methods forward to findAll, and newPayment fills a
 * local Payment for the current user without saving it. The nested repositories add custom routes
 * in createContract and call them by the same names through invokeStaticMethod. A successful JSON
 * body becomes a model via the matching repository's createObject, a null body becomes a null
 * result, and errors pass through unchanged. newPayment and the setup callbacks read
 * Backend.getDefault(), so that default backend must exist before they run.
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
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.repositories.ModelRepository;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager {

    private static final String TAG = "PaymentManager";

    /**
     * Each repository is built once in the constructor and handed to every caller of the getters;
     * the setup callbacks in PaymentMethodRepository reach the payment data repository through
     * Backend.getDefault() rather than through this field.
     */
    private final PaymentRepository mPaymentRepository;
    private final PaymentMethodRepository mPaymentMethodRepository;
    private final PaymentDataRepository mPaymentDataRepository;

    /**
     * Package-private, so instances are made by code in this package; each of the three
     * repositories is created from backend.getRestAdapter() for its nested class.
     */
    PaymentManager(Backend backend) {
        this.mPaymentRepository =
                backend.getRestAdapter().createRepository(PaymentRepository.class);
        this.mPaymentMethodRepository =
                backend.getRestAdapter().createRepository(PaymentMethodRepository.class);
        this.mPaymentDataRepository =
                backend.getRestAdapter().createRepository(PaymentDataRepository.class);
    }

    public PaymentRepository getPaymentRepository() {
        return mPaymentRepository;
    }

    public PaymentMethodRepository getPaymentMethodRepository() {
        return mPaymentMethodRepository;
    }

    public PaymentDataRepository getPaymentDataRepository() {
        return mPaymentDataRepository;
    }

    /**
     * Wraps the caller's callback in one that forwards each outcome unchanged, which has the same
     * effect as passing it straight through as getAllPaymentData does.
     */
    public void getAllPaymentMethods(final ListCallback<PaymentMethod> callback){
        mPaymentMethodRepository.findAll(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> objects) {
                callback.onSuccess(objects);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void getAllPaymentData(final ListCallback<PaymentData> callback){
        mPaymentDataRepository.findAll(callback);
    }

    /**
     * The Payment starts from an empty map and only has its fields set here; save is never called,
     * so the caller must persist it. The user id comes from Backend.getDefault() rather than the
     * backend given to the constructor, and with no logged-in user it is the text "null" (see
     * UserManager.getCurrentUserId).
     */
    public Payment newPayment(String paymentMethodId, String paymentDataId, String orderId, String amount) {
        Payment payment = mPaymentRepository.createObject(new HashMap<String, Object>());
        payment.setPaymentMethodId(paymentMethodId);
        // A null paymentDataId leaves that field as createObject produced it instead of writing
        // null into it.
        if (paymentDataId != null) {
            payment.setPaymentDataId(paymentDataId);
        }
        payment.setOrderId(orderId);
        payment.setAmount(amount);
        payment.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        return payment;
    }



    /**
     * Payment repository with three extra POST actions on one payment. Each action method puts the
     * id under "id", matching the :id placeholder of its route, and passes invokeStaticMethod the
     * same suffix registered in createContract.
     */
    public static class PaymentRepository extends PersistedModelRepository<Payment> {
        public PaymentRepository() {
            super("payment", null, Payment.class);
        }

        @Override
        public RestContract createContract() {
            // Appends routes shaped /<rest name>/:id/<action> to the inherited contract; if
            // getNameForRestUrl() returned payments, authorize would be POST
            // /payments/:id/authorize, registered as <class name>.authorize.
            RestContract contract = super.createContract();
            String className = getClassName();

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id/authorize", "POST"),
                    className + ".authorize");

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id/capture", "POST"),
                    className + ".capture");

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id/process", "POST"),
                    className + ".process");

            return contract;
        }

        /**
         * Takes a raw ObjectCallback, whereas process and capture take ObjectCallback<Payment>;
         * the delivered value is still a Payment or null.
         */
        public void authorize(String id, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", id);

            invokeStaticMethod("authorize", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null body yields onSuccess(null) rather than an error, so callers must
                    // handle a null Payment.
                    Payment responsePayment = (response != null)
                            ? createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(responsePayment);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Same flow as authorize but on the process route: the id fills :id and the response is
         * mapped to a Payment, or null on an empty body.
         */
        public void process(String id, final ObjectCallback<Payment> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", id);

            invokeStaticMethod("process", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Payment responsePayment = (response != null)
                            ? createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(responsePayment);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Same flow as authorize on the capture route; errors are forwarded without being wrapped.
         */
        public void capture(String id, final ObjectCallback<Payment> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", id);

            invokeStaticMethod("capture", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Payment responsePayment = (response != null)
                            ? createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(responsePayment);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }

    /**
     * Payment method repository whose routes are keyed by :tag rather than by id.
     */
    public static class PaymentMethodRepository extends PersistedModelRepository<PaymentMethod> {
        public PaymentMethodRepository() {
            super("paymentMethod", null, PaymentMethod.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String className = getClassName();

            // The same path /:tag/setup is registered twice, POST as setup and GET as getsetup, so
            // the name given to invokeStaticMethod selects the HTTP verb.
            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:tag/setup", "POST"),
                    className + ".setup");

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:tag/setup", "GET"),
                    className + ".getsetup");

            return contract;
        }

        /**
         * Posts the tag and debtorCode to the setup route. The reply is turned into PaymentData by
         * the payment data repository of Backend.getDefault(), not by this repository, because the
         * server answers with payment data rather than a payment method.
         */
        public void setupOnAccount(String tag, String debtorCode, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("tag", tag);
            params.put("debtorCode", debtorCode);


            invokeStaticMethod("setup", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    PaymentData paymentData = (response != null)
                            ? Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(paymentData);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Uses the GET setup route and hands the callback only the clientToken string from the
         * reply, or null when the body is null, instead of a model object.
         */
        public void getBraintreeToken(String tag, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("tag", tag);

            invokeStaticMethod("getsetup", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // If the response lacks clientToken, getString throws and the caller gets the
                    // error.
                    try {
                        String clientToken = (response != null)
                                ? response.getString("clientToken") : null;
                        callback.onSuccess(clientToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Sends to the same POST setup route as setupOnAccount, but with the card map and the
         * nonce instead of a debtor code. The brand key is left out entirely when
         * paymentMethodName is null, and the reply is handled exactly as in setupOnAccount.
         */
        public void postNonce(String tag, String paymentMethodName, HashMap<String, Object> card, String nonce, final ObjectCallback callback) {

            HashMap<String, Object> params = new HashMap<>();
            params.put("tag", tag);
            if (paymentMethodName != null) {
                params.put("brand", paymentMethodName);
            }
            params.put("card", card);
            params.put("paymentMethodNonce", nonce);

            invokeStaticMethod("setup", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    PaymentData paymentData = (response != null)
                            ? Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(paymentData);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }


    }

    /**
     * Extends the project's ModelRepository rather than PersistedModelRepository and passes
     * "paymentData" as both name arguments.
     */
    public static class PaymentDataRepository extends ModelRepository<PaymentData> {
        public PaymentDataRepository() {
            super("paymentData", "paymentData", PaymentData.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();

            // The DELETE route is a fixed /paymentData/:id rather than being built from
            // getNameForRestUrl(), so it does not follow a change of the REST name.
            contract.addItem(new RestContractItem(
                            "/paymentData/:id", "DELETE"),
                    getClassName() + ".remove");

            return contract;
        }


        /**
         * The response body is ignored; success only means the remove call completed, and the id
         * fills the :id placeholder.
         */
        public void delete(String id, final VoidCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", id);

            invokeStaticMethod("remove", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

    }

}
