package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.TextView;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.RegisterEmailFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9 to 12: verify the phone with the SMS code, resend it, change the number, or leave.
 */
public class PhoneVerificationTest extends AppTestBase {

    /**
     * A user who registered and closed the app before verifying is sent to verification at the
     * start.
     */
    private LoginActivity openVerification() throws Exception {
        signIn("anna@example.com", false);
        restartApp();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen(activity, ValidatePhoneNumberFragment.class);
        // The number shown is expected in international form, +31 followed by the national digits.
        assertEquals("+31612345678", ((TextView) view(activity, R.id.validate_phone_number)).getText().toString());
        return activity;
    }

    /**
     * Awaits the next activity started by the login activity and requires it to be MainActivity.
     */
    private static void assertMainStarted(LoginActivity activity) {
        Intent[] started = new Intent[1];
        await("MainActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void typedCodeVerifiesThePhone() throws Exception {
        LoginActivity activity = openVerification();
        type(activity, R.id.validate_code, standins.backend.phoneCode("anna@example.com"));
        assertMainStarted(activity);
        assertTrue(standins.backend.user("anna@example.com").getBoolean("phoneVerified"));
    }

    @Test
    public void smsFromTheCompanyFillsInTheCode() throws Exception {
        LoginActivity activity = openVerification();
        String code = standins.backend.phoneCode("anna@example.com");
        // A message from another sender must leave the code field empty. Only a sender equal to
        // the sms_sender_tag string fills in the code and finishes verification.
        receiveSms("Someone", "Your code is 9999");
        assertEquals("", ((TextView) view(activity, R.id.validate_code)).getText().toString());
        receiveSms(activity.getString(R.string.sms_sender_tag), "Your InTaxi code is " + code);
        assertMainStarted(activity);
    }

    @Test
    public void wrongCodeIsRefusedAndShortOneWaits() throws Exception {
        LoginActivity activity = openVerification();
        String code = standins.backend.phoneCode("anna@example.com");
        // The code cut to three characters must leave the field enabled.
        type(activity, R.id.validate_code, code.substring(0, 3));
        assertTrue(view(activity, R.id.validate_code).isEnabled());
        // Picks a code sure to differ from the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        type(activity, R.id.validate_code, code.equals("0000") ? "1111" : "0000");
        assertEquals(activity.getString(R.string.error_wrong_code), dialogMessage());
        assertFalse(standins.backend.user("anna@example.com").getBoolean("phoneVerified"));
    }

    @Test
    public void resendsTheCode() throws Exception {
        LoginActivity activity = openVerification();
        String first = standins.backend.phoneCode("anna@example.com");
        String[] next = new String[1];
        // A resend may return the same code, so the button is pressed up to five times until the
        // backend holds a different one. Each press must show the sms_resend dialog.
        for (int i = 0; i < 5 && (next[0] == null || next[0].equals(first)); i++) {
            click(activity, R.id.validate_resend);
            assertEquals(activity.getString(R.string.sms_resend), dialogMessage());
            next[0] = standins.backend.phoneCode("anna@example.com");
        }
        assertNotEquals(first, next[0]);
    }

    @Test
    public void changesTheNumber() throws Exception {
        LoginActivity activity = openVerification();
        await("the current user", () -> true);
        click(activity, R.id.validate_change_number);
        screen(activity, RegisterEmailFragment.class);
        // A national number is entered, and after continuing the backend must store it as
        // +31687654321.
        typeAndLeave(activity, R.id.register_phone_number, "0687654321");
        click(activity, R.id.register_continue);
        screen(activity, ValidatePhoneNumberFragment.class);
        assertEquals("+31687654321", standins.backend.user("anna@example.com").getString("phoneNumber"));
        type(activity, R.id.validate_code, standins.backend.phoneCode("anna@example.com"));
        assertMainStarted(activity);
    }

    @Test
    public void leavingVerificationLogsOut() throws Exception {
        LoginActivity activity = openVerification();
        // Going back must ask with the back_validate_warning dialog. Confirming empties the
        // container and clears the current user id.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_validate_warning), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        await("the login screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) == null);
        assertNull(com.peldafen.passenger.data.managers.Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId());
    }

    /**
     * Delivers an SMS as the telephony service does, in a 3GPP deliver PDU.
     */
    private static void receiveSms(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        byte[] address = pack(sender);
        // The address length counts the packed sender in semi-octets, (7n+3)/4. For a 7-character
        // sender that gives (49+3)/4 = 13.
        pdu.write((sender.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);
        pdu.write(0x00);
        byte[] time = {0x62, 0x21, 0x31, 0x21, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        // The user data length is the character count, not the packed byte count: "Your code is
        // 9999" gives 17 here but packs into (119+7)/8 = 15 bytes.
        pdu.write(text.length());
        byte[] body = pack(text);
        pdu.write(body, 0, body.length);
        // The PDU goes in the "pdus" array extra with format "3gpp" and is broadcast to the whole
        // application.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        await("the SMS", () -> true);
    }

    /**
     * GSM 7-bit packing; letters, digits and spaces keep their ASCII codes in the GSM alphabet.
     */
    private static byte[] pack(String text) {
        // The buffer holds ceil(7n/8) bytes: 7 characters need 49 bits, so (49+7)/8 = 7 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7i, and & 0x7f keeps its low seven bits.
            int bit = i * 7;
            int c = text.charAt(i) & 0x7f;
            out[bit / 8] |= (byte) (c << (bit % 8));
            // Seven bits fit in the current byte only when they start at bit 0 or 1; from bit 2
            // on, the high bits spill into the next byte. For i = 1 the offset is 7, so the
            // character's bit 0 lands in bit 7 and c >> 1 fills the next byte.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }
}
