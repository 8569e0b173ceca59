// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

/**
 * A user of the remote user model.
 */
public class User extends Model {
}
