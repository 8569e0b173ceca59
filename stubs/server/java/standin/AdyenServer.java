// Stand-in for the Adyen payment endpoints the app calls: the client-side encryption key, the
// card authorisation and the stored (recurring) card details, and the hosted payment page for
// iDEAL and PayPal. Like every billing stand-in it refuses, unless a test's own call to
// setAccept(true) lets it accept. It tells the merchant's backend how a hosted page setup ended.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdyenServer extends HttpStandin {

    /**
     * The merchant's account at Adyen, as the app is configured with it.
     */
    public static class Merchant {
        public String cseToken;
        public String account;
        public String wsUser;
        public String wsPassword;
        public String hmacKeyHex;
        public String resultScheme;
        public String notificationUrl;
    }

    /**
     * Only these fields are signed, and a missing one counts as an empty value. Adyen's hosted
     * page signs every field sent except merchantSig and leaves out absent ones, so a field
     * outside this list can change here without failing the check.
     */
    private static final String[] SIGNED = {"brandCode", "currencyCode", "issuerId", "merchantAccount", "merchantReference",
            "paymentAmount", "recurringContract", "sessionValidity", "shipBeforeDate", "shopperEmail", "shopperLocale",
            "shopperReference", "skinCode"};
    private static final Map<String, String> ISSUERS = new LinkedHashMap<>();
    private static final Map<String, String> BANK_CODES = new LinkedHashMap<>();

    static {
        ISSUERS.put("0031", "ABN AMRO");
        ISSUERS.put("0721", "ING");
        ISSUERS.put("0021", "Rabobank");
        ISSUERS.put("0761", "ASN Bank");
        BANK_CODES.put("0031", "ABNA");
        BANK_CODES.put("0721", "INGB");
        BANK_CODES.put("0021", "RABO");
        BANK_CODES.put("0761", "ASNB");
    }

    private final Merchant merchant;
    private final KeyPair keys;
    private final Map<String, List<JSONObject>> recurring = new LinkedHashMap<>();
    private boolean accept;

    public AdyenServer(Merchant merchant) throws GeneralSecurityException {
        this.merchant = merchant;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        route("GET", "/hpp/cse/:token/json.shtml", this::publicKey);
        route("POST", "/pal/servlet/Payment/v18/authorise", this::authorise);
        route("POST", "/pal/servlet/Recurring/v18/listRecurringDetails", this::listRecurringDetails);
        route("POST", "/hpp/skipDetails.shtml", this::hostedPage);
        route("GET", "/hpp/skipDetails.shtml", this::hostedPage);
    }

    /**
     * Test hook: whether cards and hosted page payments are accepted.
     */
    public synchronized void setAccept(boolean accept) {
        this.accept = accept;
    }

    private Object publicKey(Request r) throws JSONException {
        if (!merchant.cseToken.equals(r.param("token"))) {
            throw fail(404, "UNKNOWN_TOKEN", "Unknown client encryption token");
        }
        return new JSONObject().put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    private synchronized Object authorise(Request r) throws JSONException {
        checkCredentials(r);
        JSONObject body = r.json();
        String psp = psp();
        JSONObject card;
        try {
            card = decrypt(body.getJSONObject("additionalData").getString("card.encrypted.json"));
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            return refused(psp, "CSE Error");
        }
        String number = card.optString("number").replace(" ", "");
        String refusal = !merchant.account.equals(body.optString("merchantAccount")) ? "Invalid merchant account"
                : !luhn(number) ? "Invalid Card Number"
                : expired(card) ? "Expired Card"
                : !card.optString("cvc").matches("\\d{3,4}") ? "CVC Declined"
                : !accept ? "Refused" : null;
        if (refusal != null) {
            return refused(psp, refusal);
        }
        JSONObject detail = new JSONObject().put("recurringDetailReference", psp).put("variant", variant(number))
                .put("card", new JSONObject().put("number", number.substring(number.length() - 4))
                        .put("expiryMonth", card.getString("expiryMonth")).put("expiryYear", card.getString("expiryYear"))
                        .put("holderName", card.optString("holderName")));
        // Every authorised card is stored under the shopper reference, an empty one included,
        // while Adyen stores card details only when the request asks for a recurring contract.
        recurring.computeIfAbsent(body.optString("shopperReference"), k -> new ArrayList<>()).add(detail);
        return new JSONObject().put("pspReference", psp).put("resultCode", "Authorised");
    }

    private synchronized Object listRecurringDetails(Request r) throws JSONException {
        checkCredentials(r);
        JSONArray details = new JSONArray();
        for (JSONObject detail : recurring.getOrDefault(r.json().optString("shopperReference"), new ArrayList<>())) {
            details.put(new JSONObject().put("RecurringDetail", detail));
        }
        return new JSONObject().put("details", details).put("shopperReference", r.json().optString("shopperReference"));
    }

    /**
     * The hosted payment page with the bank or PayPal step done: it checks the merchant
     * signature, tells the merchant's backend the result and redirects to the app with it.
     */
    private synchronized Object hostedPage(Request r) throws JSONException {
        Map<String, String> form = "GET".equals(r.method) ? r.query : r.form();
        StringBuilder keys = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String key : SIGNED) {
            keys.append(keys.length() == 0 ? "" : ":").append(key);
            values.append(":").append(form.getOrDefault(key, "").replace("\\", "\\\\").replace(":", "\\:"));
        }
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hex(merchant.hmacKeyHex), "HmacSHA256"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal((keys.toString() + values).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!expected.equals(form.get("merchantSig"))) {
            throw new Failure(403, new Page("text/html", "<html><body>Invalid merchant signature</body></html>"));
        }
        String brand = form.get("brandCode");
        boolean authorised = accept && ("paypal".equals(brand) || ISSUERS.containsKey(form.get("issuerId")));
        String psp = psp();
        // The body is flat JSON. Adyen posts notifications as a notificationItems array of
        // NotificationRequestItem objects, with success as the string "true" or "false", and bank
        // details in additionalData.
        JSONObject notification = new JSONObject().put("merchantReference", form.get("merchantReference"))
                .put("pspReference", psp).put("success", authorised).put("paymentMethod", brand);
        if (authorised && !"paypal".equals(brand)) {
            notification.put("iban", iban(BANK_CODES.get(form.get("issuerId")), form.getOrDefault("shopperReference", "")))
                    .put("bankName", ISSUERS.get(form.get("issuerId")));
        }
        notify(notification);
        // The redirect carries no merchantSig and goes to the configured scheme. Adyen signs its
        // result parameters and redirects to the resURL the request names, or to the skin's result
        // URL.
        String result = merchant.resultScheme + "://result?authResult=" + (authorised ? "AUTHORISED" : "REFUSED")
                + "&merchantReference=" + enc(form.get("merchantReference")) + "&pspReference=" + psp;
        return new Page("text/html; charset=utf-8", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + result
                + "\"></head><body><a href=\"" + result + "\">" + result + "</a></body></html>");
    }

    private void notify(JSONObject notification) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(merchant.notificationUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(notification.toString().getBytes(StandardCharsets.UTF_8));
            connection.getResponseCode();
            connection.disconnect();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot notify the merchant", e);
        }
    }

    private void checkCredentials(Request r) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (merchant.wsUser + ":" + merchant.wsPassword).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.headers.get("authorization"))) {
            throw new Failure(401, error(401, "010", "Not allowed"));
        }
    }

    /**
     * Opens the card: RSA with the private key gives the AES key, which opens the card's JSON.
     */
    private JSONObject decrypt(String encrypted) throws GeneralSecurityException, JSONException {
        String[] parts = encrypted.split("\\$");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(parts[1]));
        byte[] sealed = Base64.getDecoder().decode(parts[2]);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return new JSONObject(new String(aes.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
    }

    private static JSONObject refused(String psp, String reason) throws JSONException {
        return new JSONObject().put("pspReference", psp).put("resultCode", "Refused").put("refusalReason", reason);
    }

    private static boolean luhn(String digits) {
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(JSONObject card) {
        try {
            return YearMonth.of(Integer.parseInt(card.getString("expiryYear")), Integer.parseInt(card.getString("expiryMonth")))
                    .isBefore(YearMonth.now());
        } catch (JSONException | RuntimeException e) {
            return true;
        }
    }

    /**
     * The shopper's Dutch account at the chosen bank: the bank's code, an account number from the
     * shopper's reference, and the IBAN check digits (ISO 13616, mod 97).
     */
    private static String iban(String bankCode, String shopperReference) {
        String bban = bankCode + String.format("%010d", Math.abs((long) shopperReference.hashCode()) % 10000000000L);
        StringBuilder digits = new StringBuilder();
        for (char c : (bban + "NL00").toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        return String.format("NL%02d%s", 98 - new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue(), bban);
    }

    private static String variant(String number) {
        return number.startsWith("4") ? "visa" : number.matches("(5[1-5]|2[2-7]).*") ? "mc"
                : number.matches("3[47].*") ? "amex" : "card";
    }

    private static String psp() {
        return String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 10000000000000000L);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String enc(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }
}
