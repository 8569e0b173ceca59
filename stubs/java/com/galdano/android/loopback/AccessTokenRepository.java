// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

public class AccessTokenRepository extends ModelRepository<AccessToken> {

    public AccessTokenRepository() {
        super("accessToken", AccessToken.class);
    }
}
