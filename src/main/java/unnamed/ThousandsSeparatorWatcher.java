package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

/**
 * Reformats the EditText after each edit, with commas every three integer digits, and moves the
 * cursor to the end.
 */
public class ThousandsSeparatorWatcher implements TextWatcher {

    public EditText editText;

    public ThousandsSeparatorWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // this will remove the text change watcher listener from this editableText instance..
            // we want to remove the listen, because if we don't, when we programmatically change the text here, it will raise these events repeatedly..
            // the afterTextChanged event will be triggered for the 2nd time, and so on..
            editText.removeTextChangedListener(this);

            // keeps the original source
            String originalText = editText.getText().toString();

            if(originalText != null && !originalText.equals(""))
            {
                if(originalText.startsWith(".")) {
                    editText.setText("0.");
                }

                // Checked against originalText. Any value starting with 0 but not "0.", including
                // "0" alone, empties the field.
                if(originalText.startsWith("0") && !originalText.startsWith("0.")) {
                    editText.setText("");
                }

                // based on the source, we have to remove all the comma separators..
                String cleanString = editText.getText().toString().replaceAll(",","");

                // re-format will add the comma separators in the appropriate positions..
                if (!originalText.equals(""))
                {
                    editText.setText(formatThousands(cleanString));
                }

                // we are now moving the cursor to the end of the text..
                editText.setSelection(editText.getText().toString().length());
            }

            // you need to re-add the text change listener..
            // to put it simply, you are binding once again the events for this editText instance EditableText object..
            editText.addTextChangedListener(this);

        } catch(Exception ex) {
            ex.printStackTrace();
            // Re-attached on failure as well, so later edits are still formatted.
            editText.addTextChangedListener(this);
        }
    }

    /**
     * Example: "1234567.89" gives "1,234,567.89". Only the first two dot-separated tokens are
     * kept, so "1.2.3" gives "1.2".
     */
    public static String formatThousands(String orig) {

        // this will break the integer part and the decimal part..
        StringTokenizer tok = new StringTokenizer(orig,".");

        int cntTokens = tok.countTokens();
        String formatted = "";
        String decimal;

        if (cntTokens > 1) {
            orig = tok.nextToken();
            decimal = tok.nextToken();
        } else {
            decimal = "";
        }

        // orig must be non-empty, or charAt(-1) below throws. "1234." yields one token, so orig
        // keeps its dot and the result is "1,234.".
        int i = orig.length() - 1;

        // a trailing "." is kept at the end of the integer part..
        if (orig.charAt(orig.length() - 1) == '.') {
            i--;
            formatted = ".";
        }

        // walk the integer part backwards, inserting a comma every three digits..
        int digitCount = 0;
        for (; i >= 0; i--) {
            if (digitCount == 3) {
                formatted = "," + formatted;
                digitCount = 0;
            }
            formatted = orig.charAt(i) + formatted;
            digitCount++;
        }

        // we are returning the formatted text (with comma and with decimal point)
        return decimal.length() > 0 ? formatted + "." + decimal : formatted;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

}
