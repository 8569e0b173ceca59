// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenpaysdk.pojo;

import adyen.com.adyenpaysdk.Adyen;
import adyen.com.adyenpaysdk.exceptions.EncrypterException;
import adyen.com.adyenpaysdk.exceptions.NoPublicKeyExeption;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Card data encrypted on the device (client-side encryption) with the merchant's public key: an
 * AES key encrypts the card's JSON and the RSA public key encrypts the AES key.
 */
public class CardPaymentData {
    private static final String PREFIX = "adyenan0_1_1";

    private String number;
    private String expiryMonth;
    private String expiryYear;
    private String cardHolderName;
    private String cvc;
    private Date generationTime;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setGenerationTime(Date generationTime) {
        this.generationTime = generationTime;
    }

    /**
     * "adyenan0_1_1$&lt;RSA-encrypted AES key&gt;$&lt;IV and AES-GCM encrypted card JSON&gt;", each
     * part in Base64.
     */
    public String serialize() throws EncrypterException, NoPublicKeyExeption {
        String publicKey = Adyen.getInstance().getPublicKey();
        if (publicKey == null) {
            throw new NoPublicKeyExeption("No public key: fetch it first");
        }
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String json = new JSONObject().put("generationtime", iso.format(generationTime == null ? new Date() : generationTime))
                    .put("number", number).put("holderName", cardHolderName).put("cvc", cvc)
                    .put("expiryMonth", expiryMonth).put("expiryYear", expiryYear).toString();
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey aesKey = generator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
            byte[] sealed = aes.doFinal(json.getBytes("UTF-8"));
            byte[] ivAndSealed = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, ivAndSealed, 0, iv.length);
            System.arraycopy(sealed, 0, ivAndSealed, iv.length, sealed.length);
            PublicKey rsaKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, rsaKey);
            return PREFIX + "$" + Base64.encodeToString(rsa.doFinal(aesKey.getEncoded()), Base64.NO_WRAP)
                    + "$" + Base64.encodeToString(ivAndSealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException | JSONException | java.io.UnsupportedEncodingException
                 | IllegalArgumentException e) {
            throw new EncrypterException("Cannot encrypt the card", e);
        }
    }
}
