/*
 * Manages the signed-in user through a UserRepository built from the backend's REST adapter. It
 * covers registration with a password or with facebook or google data, login for each provider,
 * logout, password reset and current-user lookup. Registration creates and saves the user, then
 * logs in through UserRepository.loginUser(User, ...), which picks the provider by which token is
 * set. A successful login puts the access token on the REST adapter and records the current user
 * id and cached user. getCurrentUser and isLoggedIn check that cache before asking the server. The
 * nested repository also adds routes for phone verification, active ride, reset, token resend and
 * company lookup, each called by its registered name.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.AccessTokenRepository;
import com.galdano.android.loopback.PersistedUserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A simple class to manage a currently logged in {@link com.peldafen.passenger.data.models.User} user
 */
public class UserManager {

    /**
     * Created once in the constructor; every method here goes through getUserRepository(), which
     * returns this same instance.
     */
    final UserRepository mUserRepository;
    final Backend mBackend;

    UserManager(Backend backend) {
        this.mBackend = backend;
        this.mUserRepository =
                backend.getRestAdapter().createRepository(UserRepository.class);
    }

    public UserRepository getUserRepository() {
        return mUserRepository;
    }




    /**
     * Register a default user based on email and password
     */
    public User registerUser(String firstname, String lastname, String email,
                             String password, String phoneNumber, ObjectCallback<User> callback) {
        // Type "password" with a password and no social tokens makes the later login take the
        // taxiid branch, sending email and password.
        User user = new User(firstname, lastname, email, phoneNumber);
        user.setPassword(password);
        user.setType("password");
        return registerUser(user, callback);
    }

    /**
     * Register a facebook user based on facebook token
     */
    public User registerFacebookUser(String firstname, String lastname, String email, String phoneNumber,
                                     String facebookId, String facebookToken, ObjectCallback<User> callback) {
        // The facebook token set here is checked first by loginUser(User, ...), so this user logs
        // in on the facebook branch; if facebookToken were null it would fall through to the
        // google check and then to email and password.
        User user = new User(firstname, lastname, email, phoneNumber);
        user.setFacebookId(facebookId);
        user.setFacebookToken(facebookToken);
        user.setType("facebook");
        return registerUser(user, callback);
    }

    /**
     * Register a google user based on google token
     */
    public User registerGoogleUser(String firstname, String lastname, String email, String phoneNumber,
                                     String googleId, String googleToken, ObjectCallback<User> callback) {
        // With no facebook token set, a non-null googleToken sends the later login down the google
        // branch.
        User user = new User(firstname, lastname, email, phoneNumber);
        user.setGoogleId(googleId);
        user.setGoogleToken(googleToken);
        user.setType("google");
        return registerUser(user, callback);
    }

    /**
     * General register user method
     * @param user to be registered, needs type
     */
    public User registerUser(User user, ObjectCallback<User> callback){

        // The repository-made object, not the argument, is the one given a language, saved, logged
        // in and returned.
        final User new_user = getUserRepository().createObject(user.toMap());

        // getLanguage() returns a lowercase code, and the comparison ignores case: "nl" or "en" is
        // stored as is in lowercase, while any other code, for example "de", is replaced by "EN".
        String currentLanguageSetting = Locale.getDefault().getLanguage();

        if (!"NL".equalsIgnoreCase(currentLanguageSetting)  && !"EN".equalsIgnoreCase(currentLanguageSetting)) {
            new_user.setLanguage("EN");
        } else {
            new_user.setLanguage(currentLanguageSetting);
        }

        // Login starts only after the save succeeds and reuses the same object for its
        // credentials; a failed save goes straight to the callback and no login is tried.
        new_user.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                getUserRepository().loginUser(new_user, callback);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

        });

        // Returned at once, before the save or login has finished, so its server-side state is not
        // yet known.
        return new_user;
    }

    /**
     * Method to return currently logged in user id
     */
    public String getCurrentUserId(){
        // String.valueOf turns a missing id into the four-character text "null" rather than a null
        // reference.
        return String.valueOf(getUserRepository().getCurrentUserId());
    }

    public void getCurrentUser(final ObjectCallback<User> callback) {
        getUserRepository().getCurrentUser(callback);
    }

    /**
     * tests if user is logged in, by first looking in cache,
     * if there is no cached user by looking online.
     * @param callback to return user to
     */
    public void isLoggedIn(final ObjectCallback<User> callback){
        // Unlike UserRepository.getCurrentUser, a server answer with no user is turned into
        // onError("user is null"), so onSuccess here always receives a user.
        if (getUserRepository().getCachedCurrentUser() == null) {
            getUserRepository().findCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    if (object == null) {
                        callback.onError(new Throwable("user is null"));
                    } else {
                        callback.onSuccess(object);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        } else {
            callback.onSuccess(getUserRepository().getCachedCurrentUser());
        }
    }

    /**
     * default login the user based on email and a password
     */
    public void loginDefault(String email, String password, UserRepository.LoginCallback<User> callback){
        // The taxiid provider sends the email and password inside a map stored under the key
        // "password".
        getUserRepository().loginUser(UserRepository.LoginProvider.taxiid, email, password, callback);
    }

    /**
     * log in user based on google token
     */
    public void loginGoogle(String googleId, String googleToken, UserRepository.LoginCallback<User> callback){
        getUserRepository().loginUser(UserRepository.LoginProvider.google, googleId, googleToken, callback);
    }

    /**
     * log in user based on facebook token
     */
    public void loginFacebook(String facebookId, String facebookToken, UserRepository.LoginCallback<User> callback){
        getUserRepository().loginUser(UserRepository.LoginProvider.facebook, facebookId, facebookToken, callback);
    }


    /**
     * logout user
     */
    public void logout(VoidCallback callback){
        // Goes to UserRepository.logout, which clears local login state even when the server call
        // fails.
        getUserRepository().logout(callback);
    }

    /**
     * method to reset password
     */
    public void resetPassword(final String email, final VoidCallback callback){
        // The email is sent with an explicit null id; the reset route has no :id segment. The
        // plain Adapter.Callback receives the reply as text, which is discarded.
        Map<String, Object> params = new HashMap<>();
        params.put("id", null);
        params.put("email", email);

        getUserRepository().invokeStaticMethod("reset", params, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }



    /**
     * User repository that adds custom routes, a lazily built access token repository, and a login
     * that records the token and the cached user itself.
     */
    static public class UserRepository extends PersistedUserRepository<User> {

        /**
         * Constructor.
         */
        public UserRepository() {
            super("user", "users", User.class);
        }


        /**
         * Built on first use by getAccessTokenRepository and used only to turn a login reply into
         * an AccessToken.
         */
        private AccessTokenRepository accessTokenRepository;

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String className = getClassName();

            // This route has two placeholders, :id and :token, which verifyPhone fills from params
            // keys of the same names; resendPhoneToken's route uses :credentials the same way.
            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id/verifyPhone/:token", "POST"),
                    className + ".verifyPhone");

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id/activeRide", "GET"),
                    className + ".activeRide");

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/reset", "POST"),
                    className + ".reset");

            contract.addItem(new RestContractItem(
                            "/" + getNameForRestUrl() + "/:credentials/resendPhoneToken", "GET"),
                    className + ".resendPhoneToken");

            contract.addItem(new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id/company", "GET"),
                    className + ".getCompany");

            return contract;
        }

        /**
         * updates the given non-null fields of currently logged in user
         */
        public void updateUser(final String firstname, final String lastname, final String phoneNumber,
                               final String email, final String password, final String addressId, final VoidCallback callback){
            // Loads the user (cache first), overwrites only the fields passed as non-null, then
            // hands the callback to save. A new phone number also resets phoneVerified to false,
            // so the number must be verified again; for example updateUser(null, null, "123",
            // null, null, null, cb) changes only the phone number and that flag.
            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    if (firstname != null) {
                        object.setFirstName(firstname);
                    }
                    if (lastname != null) {
                        object.setLastName(lastname);
                    }
                    if (phoneNumber != null) {
                        object.setPhoneNumber(phoneNumber);
                        object.setPhoneVerified(false);
                    }
                    if (email != null) {
                        object.setEmail(email);
                    }
                    if (addressId != null) {
                        object.setAddressId(addressId);
                    }
                    if (password != null) {
                        object.setPassword(password);
                    }

                    object.save(callback);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Method to update user language.
         * @param callback Callback forwarding success or error case.
         */
        public void updateUserLanguage(final String language, final VoidCallback callback) {
            // A null language still saves the user, unchanged, and the callback sees the result of
            // that save.
            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    if (language != null) {
                        object.setLanguage(language);
                    }

                    object.save(callback);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Method to retrieve a User either from cache or from API.
         */
        public void getCurrentUser(final ObjectCallback<User> callback) {
            // Returns the cached user when there is one; otherwise the server result is passed on
            // as is and may be null, unlike in UserManager.isLoggedIn.
            if (getCachedCurrentUser() != null) {
                callback.onSuccess(getCachedCurrentUser());
            } else {
                findCurrentUser(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User object) {
                        callback.onSuccess(object);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            }
        }

        /**
         * Method to retrieve the language that currently logged in user has selected.
         * @param callback Callback forwarding user's language.
         */
        public void getUserLanguage(final ObjectCallback<String> callback) {
            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    callback.onSuccess(object.getLanguage());
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Lazily created from this repository's REST adapter and then reused for every later
         * login.
         */
        private AccessTokenRepository getAccessTokenRepository() {
            if (this.accessTokenRepository == null) {
                this.accessTokenRepository =
                        getRestAdapter().createRepository(AccessTokenRepository.class);
            }

            return this.accessTokenRepository;
        }

        @Override
        public void logout(final VoidCallback callback) {
            // On success only the caller is told. On failure the local state is cleared anyway
            // (the current user is destroyed when an id is set, then the id and the access token
            // are cleared) before the error is reported, so the app ends up signed out either way.
            super.logout(new VoidCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    // destroy runs only when Utils.isNull reports the stored id as set.
                    if (!Utils.isNull(getCurrentUserId())) {
                        destroy((String) getCurrentUserId());
                    }

                    // Clear current userId in local cache
                    setCurrentUserId(null);

                    // Clear any access token headers:
                    getRestAdapter().clearAccessToken();

                    callback.onError(t);
                }
            });
        }

        /**
         * Login a new user using any credential available for that provider.
         *
         * @param provider {@link LoginProvider} to use.
         * @param identifier identifier from provider for all access tokens.
         * @param credential credential from provider (facebook = token, etc).
         * @param callback a {@link UserRepository.LoginCallback} with an {@link com.galdano.android.loopback.AccessToken} and {@link User} (when availible).
         */
        public void loginUser(LoginProvider provider, String identifier, String credential, final UserRepository.LoginCallback<User> callback) {
            // Sends a fixed companyId plus one credentials map under a key chosen by provider:
            // google sends {id, token} under "google", taxiid sends {email, password} under
            // "password", and facebook sends {id, token} under "facebook".
            Map<String, Object> params = new HashMap<>();
            HashMap<String, String> credentials = new HashMap<>();

            params.put("companyId", "YOUR_COMPANY_ID");

            switch (provider) {
                case google:
                    credentials.put("id", identifier);
                    credentials.put("token", credential);
                    params.put("google", credentials);
                    break;
                case taxiid:
                    credentials.put("email", identifier);
                    credentials.put("password", credential);
                    params.put("password", credentials);
                    break;
                case facebook:
                    credentials.put("id", identifier);
                    credentials.put("token", credential);
                    params.put("facebook", credentials);
                    break;
            }

            invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // The token is read from the top-level reply and set on the adapter first, so
                    // later calls are authenticated.
                    AccessToken token = getAccessTokenRepository().createObject(JsonUtil.<String, Object>fromJson(response));
                    getRestAdapter().setAccessToken(token.getId().toString());

                    // When the reply has no "user" object the cached user becomes null, while the
                    // current id still comes from the token's userId rather than from the user
                    // JSON.
                    JSONObject userJson = response.optJSONObject("user");
                    User user = (userJson != null)
                            ? createObject(JsonUtil.<String, Object>fromJson(userJson))
                            : null;

                    setCurrentUserId(token.getUserId());
                    cachedCurrentUser = user;
                    callback.onSuccess(token, user);
                }
            });
        }

        /**
         * Picks the provider by which token is present, with facebook ahead of google and email
         * and password last; a user with both tokens logs in with facebook. The callback passes on
         * only the user and drops the AccessToken.
         */
        public void loginUser(User user, final ObjectCallback<User> callback) {
            final LoginCallback<User> cb = new LoginCallback<User>() {
                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                @Override
                public void onSuccess(AccessToken credentials, User current) {
                    callback.onSuccess(current);
                }
            };

            if(user.getFacebookToken() != null){
                loginUser(LoginProvider.facebook, user.getFacebookId(), user.getFacebookToken(), cb);
            } else if(user.getGoogleToken() != null){
                loginUser(LoginProvider.google, user.getGoogleId(), user.getGoogleToken(), cb);
            } else {
                loginUser(LoginProvider.taxiid, user.getEmail(), user.getPassword(), cb);
            }
        }

        /**
         * method to verify user phone number
         */
        public void verifyPhone(String userId, String token, final ObjectCallback<User> callback){
            // userId and token fill the route's :id and :token; a non-empty reply becomes a User
            // through createObject, and a null body gives onSuccess(null).
            Map<String, Object> params = new HashMap<>();
            params.put("id", userId);
            params.put("token", token);

            invokeStaticMethod("verifyPhone", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    User responseUser = (response != null)
                            ? createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(responseUser);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });

        }

        /**
         * The Company is built by BeanUtil.objectFromMap from the reply map, not by a repository;
         * the user id fills :id.
         */
        public void getCompany(String userId, final ObjectCallback<Company> callback){
            Map<String, Object> params = new HashMap<>();
            params.put("id", userId);

            invokeStaticMethod("getCompany", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Company company = BeanUtil.objectFromMap(JsonUtil.<String, Object>fromJson(response), Company.class);
                    callback.onSuccess(company);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * method to retrieve an active ride for current user
         */
        public void getActiveRide(String userId, final ObjectCallback<Ride> callback){
            // The ride is built through the order manager's ride repository of
            // Backend.getDefault(); a null body gives onSuccess(null).
            Map<String, Object> params = new HashMap<>();
            params.put("id", userId);

            invokeStaticMethod("activeRide", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Ride activeRide = (response != null)
                            ? Backend.getDefault().getOrderManager().getRideRepository().createObject(JsonUtil.<String, Object>fromJson(response))
                            : null;
                    callback.onSuccess(activeRide);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * The credential string fills the :credentials path placeholder, and the reply body is
         * ignored.
         */
        public void resendPhoneToken(String credential, final VoidCallback callback){
            Map<String, Object> params = new HashMap<>();
            params.put("credentials", credential);

            invokeStaticMethod("resendPhoneToken", params, new Adapter.JsonObjectCallback() {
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




        /**
         * A set of identity providers.
         */
        public enum LoginProvider {
            /**
             * taxiid is the email and password provider; google and facebook use an id and a
             * token.
             */
            taxiid,
            google,
            facebook;
        }

    }
}
