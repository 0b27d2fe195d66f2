package unnamed;

/**
 * Recognises a Thai mobile number.
 */
public class StringUtil {

    /**
     * The 10 digits of a Thai mobile number (06, 08 or 09 and 8 more digits; dashes and spaces are
     * ignored), or "" for anything else.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String digits = text.replace("-", "").replace(" ", "");
        if (digits.matches("0[689]\\d{8}")) {
            return digits;
        }
        return "";
    }
}
