/*
 * Looks up a coupon by its code through a custom GET /coupon route added to the standard coupon
 * repository. The JSON reply is turned into a Coupon and handed to the caller's callback. The
 * repository is made once from the Backend's shared REST adapter.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Coupon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponManager {

    private final CouponRepository mCouponRepository;

    CouponManager( Backend backend) {
        mCouponRepository = backend.getRestAdapter().createRepository(CouponRepository.class);
    }

    public CouponRepository getCouponRepository () {
        return mCouponRepository;
    }

    public static class CouponRepository extends PersistedModelRepository<Coupon> {

        public CouponRepository() {
            super("coupon", "coupon", Coupon.class);
        }

        @Override
        public RestContract createContract() {
            final RestContract contract = super.createContract();
            // Registers the route under the name getCoupon, which the invokeStaticMethod call
            // below uses as well, so the two names must change together.
            contract.addItem(new RestContractItem("/coupon", "GET"), getClassName() + ".getCoupon");
            return contract;
        }

        public void getCoupon(final String couponCode, final ObjectCallback<Coupon> callback) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            // Sent as the couponCode request parameter; a null code goes into the map as is.
            parameters.put("couponCode", couponCode);

            invokeStaticMethod("getCoupon", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The JSON object is turned into a map, which is then bound onto a new Coupon.
                    final Coupon model = BeanUtil.objectFromMap(JsonUtil.fromJson(response), Coupon.class);
                    callback.onSuccess(model);
                }

                @Override
                public void onError(final Throwable t) {
                    // Failures reach the caller unchanged.
                    callback.onError(t);
                }
            });
        }
    }
}
