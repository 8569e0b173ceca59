// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenpaysdk.util;

/**
 * Card brands told apart by the number's leading digits.
 */
public enum CardType {
    VISA, MASTERCARD, AMEX, DINNERS, JCB, ELO, DISCOVER, UNION_PAY, HIPERCARD, UNKNOWN;

    public static CardType detect(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digits.matches("(4011|4312|4389|4514|4576|5041|5066|5067|509|6277|6362|6363|650|6516|6550).*")) return ELO;
        if (digits.matches("(606282|3841).*")) return HIPERCARD;
        if (digits.startsWith("4")) return VISA;
        if (digits.matches("(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*")) return MASTERCARD;
        if (digits.matches("3[47].*")) return AMEX;
        if (digits.matches("(36|38|30[0-5]).*")) return DINNERS;
        if (digits.matches("35(2[89]|[3-8]).*")) return JCB;
        if (digits.matches("(6011|65|64[4-9]).*")) return DISCOVER;
        if (digits.startsWith("62")) return UNION_PAY;
        return UNKNOWN;
    }
}
