package unnamed;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and clean-ups of what the user types or the device reports, and the value lists of the
 * month pickers.
 */
public class InputValidator {

    /** Names of the Thai mobile operators, as words of the network operator name. */
    public static final List<String> OPERATOR_NAMES = Arrays.asList(
            "AIS", "DTAC", "TRUE", "TRUEMOVE", "TRUEH", "MY", "CAT", "TOT", "NT");

    public static final String[] THAI_MONTHS = {
            "มกราคม", "กุมภาพันธ์", "มีนาคม", "เมษายน", "พฤษภาคม", "มิถุนายน",
            "กรกฎาคม", "สิงหาคม", "กันยายน", "ตุลาคม", "พฤศจิกายน", "ธันวาคม"};

    /** The report pickers offer the current month and the months before it, newest first. */
    public static final int REPORT_MONTHS = 6;

    public static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /** True when every device field is present. Nothing else is done with them. */
    public static boolean validateDevice(String imei, String brand, String osVersion, String serial) {
        return !isEmpty(imei) && !isEmpty(brand) && !isEmpty(osVersion) && !isEmpty(serial);
    }

    /** True when a word of the network operator name is the name of a Thai mobile operator. */
    public static boolean isValidOperator(String operatorName) {
        if (isEmpty(operatorName)) {
            return false;
        }
        for (String word : operatorName.toUpperCase(Locale.US).split("[^A-Z]+")) {
            if (OPERATOR_NAMES.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps only the digits, e.g. "081-234-5678" becomes "0812345678". */
    public static String cleanNumber(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("[^0-9]", "");
    }

    /**
     * A Thai mobile number as the app stores it: with the country code (66 and nine digits) it becomes
     * 0 and the nine digits, ten digits starting with 0 stay, anything else (a landline too) gives "".
     */
    public static String normalizeMobile(String number) {
        String digits = cleanNumber(number);
        if (digits.length() == 11 && digits.startsWith("66")) {
            return "0" + digits.substring(2);
        }
        return digits.length() == 10 && digits.startsWith("0") ? digits : "";
    }

    /** The risk warning is shown after login when there is a warning message to show. */
    public static boolean isRiskWarningRequired() {
        return !isEmpty(AppConfig.riskWarningMessage);
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * Age in whole years today. The month counts from 0 (January), as the date picker gives it.
     */
    public static int calculateAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        int thisMonth = today.get(Calendar.MONTH);
        if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    /** "1234567890123" becomes "1-2345-67890-12-3"; anything but 13 digits is returned as is. */
    public static String formatIdCard(String idCard) {
        if (idCard == null) {
            return "";
        }
        String digits = cleanNumber(idCard);
        if (digits.length() != 13) {
            return idCard;
        }
        return digits.substring(0, 1) + "-" + digits.substring(1, 5) + "-" + digits.substring(5, 10)
                + "-" + digits.substring(10, 12) + "-" + digits.substring(12);
    }

    /**
     * Labels of the report months, newest first, e.g. "มีนาคม 2567" (Buddhist year). Parallel to
     * getMonthCodes and getYearCodes.
     */
    public static String[] getMonthLabels(Context context) {
        String[] labels = new String[REPORT_MONTHS];
        Calendar month = Calendar.getInstance();
        for (int i = 0; i < REPORT_MONTHS; i++) {
            labels[i] = THAI_MONTHS[month.get(Calendar.MONTH)] + " " + (month.get(Calendar.YEAR) + 543);
            month.add(Calendar.MONTH, -1);
        }
        return labels;
    }

    /** Month numbers "01".."12" of the report months, newest first. */
    public static String[] getMonthCodes() {
        String[] codes = new String[REPORT_MONTHS];
        Calendar month = Calendar.getInstance();
        for (int i = 0; i < REPORT_MONTHS; i++) {
            codes[i] = String.format(Locale.US, "%02d", month.get(Calendar.MONTH) + 1);
            month.add(Calendar.MONTH, -1);
        }
        return codes;
    }

    /** Years (e.g. "2024") of the report months, newest first. */
    public static String[] getYearCodes() {
        String[] codes = new String[REPORT_MONTHS];
        Calendar month = Calendar.getInstance();
        for (int i = 0; i < REPORT_MONTHS; i++) {
            codes[i] = String.valueOf(month.get(Calendar.YEAR));
            month.add(Calendar.MONTH, -1);
        }
        return codes;
    }

    /** Face values as shown in the amount picker, e.g. "1000" becomes "1,000 บาท". */
    public static String[] toDisplayValues(String[] faceValues) {
        DecimalFormat format = new DecimalFormat("#,###");
        String[] shown = new String[faceValues.length];
        for (int i = 0; i < faceValues.length; i++) {
            String value = faceValues[i].trim();
            try {
                shown[i] = format.format(Long.parseLong(value)) + " บาท";
            } catch (NumberFormatException e) {
                shown[i] = value + " บาท";
            }
        }
        return shown;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
