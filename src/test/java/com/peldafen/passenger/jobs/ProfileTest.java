package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

/**
 * Jobs 37 and 38: the profile and the about screen, from the drawer.
 */
public class ProfileTest extends OrderTestBase {

    private ProfileFragment openProfile() {
        signIn("anna@example.com", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen(main, MainFragment.class);
        ((NavigationView) view(main, R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_profile, 0);
        ProfileFragment profile = screen(main, ProfileFragment.class);
        // Waiting for "Anna" means the profile has loaded into the form before any field is
        // edited.
        await("the profile", () -> "Anna".equals(((TextView) view(main, R.id.profile_first_name)).getText().toString()));
        return profile;
    }

    private void save(String message) {
        click(main, R.id.profile_save);
        assertEquals(message, dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The unchanged phone stays verified; the home address is picked on the map.
     */
    @Test
    public void savesTheChangedNameAndTheHomeAddress() throws Exception {
        ProfileFragment profile = openProfile();
        type(main, R.id.profile_last_name, "de Vries");
        // Focusing the home address field must open a child fragment tagged "mapFragment". It is
        // awaited laid out, then stored in the inherited map field before the geocoder answer and
        // the drags.
        view(main, R.id.profile_home_adres).requestFocus();
        await("the map", () -> profile.getChildFragmentManager().findFragmentByTag("mapFragment") != null
                && profile.getChildFragmentManager().findFragmentByTag("mapFragment").getView().getWidth() > 0);
        map = (MapFragment) profile.getChildFragmentManager().findFragmentByTag("mapFragment");
        geocoderAnswers("Rokin 10", "1012 KR", "Amsterdam", 52.3705, 4.8925);
        dragMap();
        dragMap();
        await("the picked address", () -> "Rokin 10, Amsterdam".equals(((TextView) view(main, R.id.profile_home_adres)).getText().toString()));
        // The first save click must bring back the form in naw_container; only the save after it
        // shows profile_updated.
        click(main, R.id.profile_save);
        await("the form", () -> view(main, R.id.naw_container).getVisibility() == View.VISIBLE);
        save(main.getString(R.string.profile_updated));

        JSONObject user = standins.backend.user("anna@example.com");
        assertEquals("de Vries", user.getString("lastName"));
        assertEquals("Anna", user.getString("firstName"));
        // The phone number was not changed, so phoneVerified must stay true.
        assertTrue(user.getBoolean("phoneVerified"));
        Result<Address> home = new Result<>();
        // The home address is looked up by the user's addressId through the app's repository, and
        // Result's get returns the answer.
        Backend.getDefault().getOrderManager().getAddressRepository().findById(user.getString("addressId"), home);
        assertEquals("Rokin", home.get().getStreetName());
        screen(main, ProfileFragment.class);
    }

    @Test
    public void changedPhoneIsVerifiedAndLeadsBackToTheProfile() throws Exception {
        openProfile();
        typeAndLeave(main, R.id.profile_cellnumber, "0687654321");
        // Leaving the field turns the national 0687654321 into +31687654321.
        assertEquals("+31687654321", ((TextView) view(main, R.id.profile_cellnumber)).getText().toString());
        save(main.getString(R.string.profile_updated));
        // Saving a new number must lead to verification with phoneVerified false. Typing the
        // backend's code returns to the profile with the phone verified and the new number stored.
        screen(main, ValidatePhoneNumberFragment.class);
        assertFalse(standins.backend.user("anna@example.com").getBoolean("phoneVerified"));
        type(main, R.id.validate_code, standins.backend.phoneCode("anna@example.com"));
        screen(main, ProfileFragment.class);
        assertTrue(standins.backend.user("anna@example.com").getBoolean("phoneVerified"));
        assertEquals("+31687654321", standins.backend.user("anna@example.com").getString("phoneNumber"));
    }

    /**
     * A new password must be typed twice alike, with six characters at least.
     */
    @Test
    public void changesThePassword() throws Exception {
        openProfile();
        type(main, R.id.profile_password, "newsecret");
        // The two entries differ only in their last letter, so password_not_same is expected.
        type(main, R.id.profile_password_check, "newsecrex");
        click(main, R.id.profile_save);
        assertEquals(main.getString(R.string.password_not_same), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // "short" is the same in both fields but has five characters, so password_too_short is
        // expected; the nine characters of "newsecret" are accepted.
        type(main, R.id.profile_password, "short");
        type(main, R.id.profile_password_check, "short");
        click(main, R.id.profile_save);
        assertEquals(main.getString(R.string.password_too_short), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        type(main, R.id.profile_password, "newsecret");
        type(main, R.id.profile_password_check, "newsecret");
        save(main.getString(R.string.profile_password_updated));
        assertEquals("newsecret", standins.backend.user("anna@example.com").getString("password"));
    }

    @Test
    public void aboutShowsTheTextTheLinksAndTheVersion() {
        signIn("anna@example.com", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen(main, MainFragment.class);
        ((NavigationView) view(main, R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_about, 0);
        screen(main, AboutFragment.class);
        assertEquals(View.VISIBLE, view(main, R.id.about_text).getVisibility());
        CharSequence links = ((TextView) view(main, R.id.about_links_text)).getText();
        // The links text must carry URLSpans, the first pointing at the terms page, and the
        // version field must show BuildConfig.VERSION_NAME.
        URLSpan[] spans = ((Spanned) links).getSpans(0, links.length(), URLSpan.class);
        assertEquals("https://www.example.com/terms", spans[0].getURL());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) view(main, R.id.about_version)).getText().toString());
    }

    /**
     * A name cleared or an email broken after the valid ones were shown is refused.
     */
    @Test
    public void clearedNameOrBrokenEmailIsRefused() throws Exception {
        openProfile();
        // Clearing the first name gives error_invalid_name. After it is restored, "anna@" gives
        // error_invalid_email and the backend keeps the old email.
        type(main, R.id.profile_first_name, "");
        click(main, R.id.profile_save);
        assertEquals(main.getString(R.string.error_invalid_name), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        type(main, R.id.profile_first_name, "Anna");
        type(main, R.id.profile_email, "anna@");
        click(main, R.id.profile_save);
        assertEquals(main.getString(R.string.error_invalid_email), dialogMessage());
        assertEquals("anna@example.com", standins.backend.user("anna@example.com").getString("email"));
    }
}
