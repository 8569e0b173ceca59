// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

public class PersistedUserRepository<U extends User> extends UserRepository<U> {

    public PersistedUserRepository(String className, String nameForRestUrl, Class<U> userClass) {
        super(className, nameForRestUrl, userClass);
    }

    /**
     * Forgets the locally known user with this id; the server is not asked.
     */
    public void destroy(String id) {
        if (cachedCurrentUser != null && id != null && id.equals(String.valueOf(cachedCurrentUser.getId()))) {
            cachedCurrentUser = null;
        }
    }
}
