// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

/**
 * The token a login answers with: its id is the token, userId the user it belongs to.
 */
public class AccessToken extends Model {

    private Object userId;

    public Object getUserId() {
        return userId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }
}
