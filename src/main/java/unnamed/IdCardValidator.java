package unnamed;

/**
 * Checks a Thai national ID card number: 13 digits (dashes allowed, e.g. "1-2345-67890-12-3")
 * whose last digit is the mod-11 check digit of the first twelve.
 */
public class IdCardValidator {

    public static boolean isValid(String idCard) {
        if (idCard == null) {
            return false;
        }
        String digits = idCard.replace("-", "");
        if (!digits.matches("\\d{13}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (digits.charAt(i) - '0') * (13 - i);
        }
        return (11 - sum % 11) % 10 == digits.charAt(12) - '0';
    }
}
