/*
 * ContactNumberWatcher reformats an EditText while the user edits it. Insertions are regrouped by
 * format, with the cursor put back after the same number of digits. A single-character deletion is
 * rebuilt from the remaining digits, with the dash rule applied. Before each setText the watcher
 * removes itself and adds itself back afterwards, so its own change does not call it again.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats the typed digits of a mobile number as 0XX-XXX-XXXX (at most 10 digits) and keeps the
 * cursor in place.
 */
public class ContactNumberWatcher implements TextWatcher {

    public static final int MAX_DIGITS = 10;

    public final EditText editText;

    public ContactNumberWatcher(final EditText editText) {
        this.editText = editText;
    }

    /** Splits the digits 3-3-rest, e.g. "0812345678" becomes "081-234-5678". */
    public static String format(String digits) {
        // Extra digits are cut off, e.g. "08123456789" keeps "0812345678", which becomes
        // "081-234-5678".
        if (digits.length() > MAX_DIGITS) {
            digits = digits.substring(0, MAX_DIGITS);
        }
        final StringBuffer sb = new StringBuffer();
        // Up to 3 digits stay as they are, and 4 to 6 digits get one dash, e.g. "0812" becomes
        // "081-2".
        if (digits.length() <= 3) {
            sb.append(digits);
        } else if (digits.length() <= 6) {
            sb.append(digits.substring(0, 3));
            sb.append("-");
            sb.append(digits.substring(3));
        } else {
            sb.append(digits.substring(0, 3));
            sb.append("-");
            sb.append(digits.substring(3, 6));
            sb.append("-");
            sb.append(digits.substring(6));
        }
        return sb.toString();
    }

    /** The position in the formatted text just after the given number of digits. */
    public static int positionAfterDigits(String formatted, int digits) {
        // Walks the text until the wanted number of digits is passed. For example, "081-234-5678"
        // with 4 gives 5, just after the "2". 0 gives 0, and more digits than the text holds give
        // the text length.
        int pos = 0;
        while (pos < formatted.length() && digits > 0) {
            if (Character.isDigit(formatted.charAt(pos))) {
                digits--;
            }
            pos++;
        }
        return pos;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before,
                              int count) {
        if (count > 0) {
            // Typed, pasted or set text: the digits up to the cursor keep their place.
            String str = text.toString();
            String formatted = format(str.replaceAll("[^0-9]", ""));
            // Text that is already formatted is left alone, so nothing is set and the cursor does
            // not move.
            if (!formatted.equals(str)) {
                // Counts the digits up to the end of the inserted part. Typing "2" after "081"
                // gives "0812", which has 4 digits, so the cursor goes to 5 in "081-2".
                int digitsBefore = str.substring(0, start + count).replaceAll("[^0-9]", "").length();
                editText.removeTextChangedListener(this);
                editText.setText(formatted);
                editText.setSelection(positionAfterDigits(formatted, digitsBefore));
                editText.addTextChangedListener(this);
            }
        }

        if (before == 1 && count == 0) {
            String str = text.toString();
            if (str != null && str.length() > 0) {
                str = str.replace("-", "");
                int pos = start;
                // A deleted dash takes the digit in front of it with it.
                if (pos == 3) {
                    str = DashFormatWatcher.removeCharAt(str, pos - 1,
                            text.toString().length() - 1);
                } else if (pos == 7) {
                    str = DashFormatWatcher.removeCharAt(str, pos - 2,
                            text.toString().length() - 2);
                }

                editText.removeTextChangedListener(this);
                editText.setText(format(str));

                // Deleting at 3 or 7 puts the cursor one place back, e.g. deleting the dash at 7
                // in "081-234-5678" leaves the cursor at 6.
                if (start == 3 || start == 7) {
                    start = start - 1;
                }
                // The rebuilt text can be shorter than start, so the cursor is limited to the text
                // length.
                if (start <= editText.getText().toString().length()) {
                    editText.setSelection(start);
                } else {
                    editText.setSelection(editText.getText().toString().length());
                }

            } else {
                editText.removeTextChangedListener(this);
                editText.setText("");
            }
            editText.addTextChangedListener(this);
        }
    }

    public void afterTextChanged(Editable editable) {
    }
}
