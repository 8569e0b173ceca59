package com.peldafen.passenger.data;

import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.UserRepository;
import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.UserManager;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.User;

import org.junit.Test;

import static org.junit.Assert.*;

public class UserManagerTest extends AppTestBase {

    @Test
    public void registeredUserIsLoggedIn() {
        User user = signIn("anna@example.com", false);
        UserManager users = Backend.getDefault().getUserManager();
        assertEquals(user.getId(), users.getCurrentUserId());
        Result<User> current = new Result<>();
        users.isLoggedIn(current);
        assertEquals("anna@example.com", current.get().getEmail());
        assertFalse(current.get().isPhoneVerified());
    }

    @Test
    public void wrongPasswordIs401() {
        signIn("anna@example.com", false);
        final Throwable[] error = new Throwable[1];
        Backend.getDefault().getUserManager().loginDefault("anna@example.com", "wrong", new UserRepository.LoginCallback<User>() {
            @Override
            public void onSuccess(AccessToken token, User currentUser) {
            }

            @Override
            public void onError(Throwable t) {
                error[0] = t;
            }
        });
        await("login error", () -> error[0] != null);
        assertEquals(Integer.valueOf(401), ((APIError) error[0]).getStatusCode());
    }
}
