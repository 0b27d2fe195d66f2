/*
 * Reformats an EditText's text as dash-joined groups of two characters, three characters and the
 * rest, whenever exactly one character is typed or deleted. onTextChanged strips the existing
 * dashes, splits and rebuilds the string, and writes it back. Around each write the watcher
 * detaches itself from the EditText so the write does not re-enter it. It then moves the cursor
 * past or before any dash it crossed. Pastes and other multi-character edits are left as they are.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats the typed digits as XX-XXX-XXXX and keeps the cursor in place.
 */
public class DashFormatWatcher implements TextWatcher {

    /**
     * The watcher must be registered on this same EditText, because it removes and re-adds itself
     * on it.
     */
    public final EditText editText;

    public DashFormatWatcher(final EditText editText) {
        this.editText = editText;
    }

    /**
     * Returns text without the character at index, keeping the tail only when oldLen > index. For
     * example ("0812", 1, 3) gives "0"+"12" = "012", while oldLen 1 keeps just "0". Both lengths
     * are passed in from the dashed text and not from text itself.
     */
    public static String removeCharAt(final String text,
                                      final int index, int oldLen) {

        String newStr = oldLen > index ? text.substring(index + 1) : "";

        return text.substring(0, index) + newStr;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before,
                              int count) {
        // Example: typing "4" at position 6 of "08-123" gives "081234", which is rebuilt as
        // "08-123-4". Since start 6 is a dash position, the cursor moves to 8.
        if (before == 0 && count == 1) {
            String str = text.toString();
            if (str != null && str.length() > 0) {
                str = str.replace("-", "");
                String str1 = "";
                String str2 = "";
                String str3 = "";
                if (str.length() >= 2) {
                    str1 = str.substring(0, 2);
                } else if (str.length() > 0 && str.length() < 2) {
                    str1 = str;
                }

                if (str.length() >= 5) {
                    str2 = str.substring(2, 5);
                    str3 = str.substring(5);
                } else if (str.length() > 2 && str.length() < 5) {
                    str2 = str.substring(2);
                }

                final StringBuffer sb = new StringBuffer();
                if (str1 != null && str1.length() > 0) {
                    sb.append(str1);
                }
                if (str2 != null && str2.length() > 0) {
                    sb.append("-");
                    sb.append(str2);
                }
                if (str3 != null && str3.length() > 0) {
                    sb.append("-");
                    sb.append(str3);
                }

                // Without detaching first, setText would call onTextChanged again and format
                // recursively.
                editText.removeTextChangedListener(this);
                editText.setText(sb.toString());
                // Positions 2 and 6 are where a dash is inserted ahead of the typed character, so
                // the cursor skips two places instead of one.
                if (start == 2 || start == 6) {
                    start = start + 2;
                } else {
                    start = start + 1;
                }
                if (start <= editText.getText().toString().length()) {
                    editText.setSelection(start);
                } else {
                    editText.setSelection(editText.getText().toString().length());
                }
            } else {
                editText.removeTextChangedListener(this);
                editText.setText("");
            }

            // Re-attaches on both branches; in the empty branch setText("") ran while the watcher
            // was detached.
            editText.addTextChangedListener(this);
        }

        // Example: deleting the dash at 6 in "08-123-4" leaves "081234". removeCharAt(str, 4, 5)
        // removes the digit before that dash, giving "08124", which becomes "08-124" with the
        // cursor at 5. Without this step the dash would simply come back.
        if (before == 1 && count == 0) {
            String str = text.toString();
            if (str != null && str.length() > 0) {
                str = str.replace("-", "");
                int pos = start;
                if (pos == 2) {
                    // At position 2 the removed digit is the one at index 1. For example "08123"
                    // becomes "0123" and then "01-23".
                    str = removeCharAt(str, pos - 1,
                            text.toString().length() - 1);
                } else if (pos == 6) {
                    str = removeCharAt(str, pos - 2,
                            text.toString().length() - 2);
                }
                String str1 = "";
                String str2 = "";
                String str3 = "";
                if (str.length() >= 2) {
                    str1 = str.substring(0, 2);
                } else if (str.length() > 0 && str.length() < 2) {
                    str1 = str;
                }

                if (str.length() >= 5) {
                    str2 = str.substring(2, 5);
                    str3 = str.substring(5);
                } else if (str.length() > 2 && str.length() < 5) {
                    str2 = str.substring(2);
                }

                final StringBuffer sb = new StringBuffer();
                if (str1 != null && str1.length() > 0) {
                    sb.append(str1);
                }
                if (str2 != null && str2.length() > 0) {
                    sb.append("-");
                    sb.append(str2);
                }
                if (str3 != null && str3.length() > 0) {
                    sb.append("-");
                    sb.append(str3);
                }

                editText.removeTextChangedListener(this);
                editText.setText(sb.toString());

                if (start == 2 || start == 6) {
                    // Moves the cursor back one to where the removed digit stood; other deletions
                    // keep the framework's position.
                    start = start - 1;
                }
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
