package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * This watcher rewrites the field into dash-separated groups as characters are typed one at a
 * time.
 */
public class PhoneFormatWatcher implements TextWatcher {

    public final EditText editText;

    public PhoneFormatWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        // Only a single inserted character with nothing removed triggers reformatting. Deletions
        // and multi-character pastes are left as typed.
        if (i1 == 0 && i2 == 1) { //onCharacterAdd
            String fourceMaxLengthStr = charSequence.toString();
            if (fourceMaxLengthStr != null && fourceMaxLengthStr.length() > 0) {

                // Result is discarded: the split positions below count the dashes already in the text
                fourceMaxLengthStr.replace("-", "");

                /* [0] */
                String finalStr1 = "";
                // The split positions count the dashes already present in the text. Cuts fall at
                // [0,1), [1,6), [6,12), [12,15) and [15,end), and each piece then has its dashes
                // removed. Typing 6 onto "1-2345" gives "1-23456", which becomes "1", "2345" and
                // "6", shown as "1-2345-6".
                if (fourceMaxLengthStr.length() >= 1) {
                    finalStr1 = fourceMaxLengthStr.substring(0, 1);
                } else if (fourceMaxLengthStr.length() < 1) {
                    finalStr1 = fourceMaxLengthStr;
                }

                /* [-] */
                String finalStr2 = "";
                String finalStr3 = "";
                if (fourceMaxLengthStr.length() >= 6) {
                    finalStr2 = fourceMaxLengthStr.substring(1, 6);
                    finalStr3 = fourceMaxLengthStr.substring(6, fourceMaxLengthStr.length());
                } else if (fourceMaxLengthStr.length() > 1 && fourceMaxLengthStr.length() < 6) {
                    finalStr2 = fourceMaxLengthStr.substring(1, fourceMaxLengthStr.length());
                }

                /* [-] */
                String finalStr4 = "";
                if (fourceMaxLengthStr.length() >= 12) {
                    finalStr3 = fourceMaxLengthStr.substring(6, 12);
                    finalStr4 = fourceMaxLengthStr.substring(12, fourceMaxLengthStr.length());
                } else if (fourceMaxLengthStr.length() > 6 && fourceMaxLengthStr.length() < 12) {
                    finalStr3 = fourceMaxLengthStr.substring(6, fourceMaxLengthStr.length());
                }

                /* [-] */
                String finalStr5 = "";
                if (fourceMaxLengthStr.length() >= 15) {
                    finalStr4 = fourceMaxLengthStr.substring(12, 15);
                    finalStr5 = fourceMaxLengthStr.substring(15, fourceMaxLengthStr.length());
                } else if (fourceMaxLengthStr.length() > 12 && fourceMaxLengthStr.length() < 15) {
                    finalStr4 = fourceMaxLengthStr.substring(12, fourceMaxLengthStr.length());
                }

                StringBuffer finalValue = new StringBuffer();

                if (finalStr1 != null && finalStr1.length() > 0) {
                    finalValue.append(finalStr1);
                }
                if (finalStr2 != null && finalStr2.length() > 0) {
                    finalValue.append("-");
                    finalValue.append(finalStr2.replace("-", ""));
                }
                if (finalStr3 != null && finalStr3.length() > 0) {
                    finalValue.append("-");
                    finalValue.append(finalStr3.replace("-", ""));
                }
                if (finalStr4 != null && finalStr4.length() > 0) {
                    finalValue.append("-");
                    finalValue.append(finalStr4.replace("-", ""));
                }
                if (finalStr5 != null && finalStr5.length() > 0) {
                    finalValue.append("-");
                    finalValue.append(finalStr5.replace("-", ""));
                }

                // The watcher is detached before setText so the rewrite does not call
                // onTextChanged again. It is re-attached after either branch.
                editText.removeTextChangedListener(this);
                editText.setText(finalValue.toString());

                int newLenght;

                // When the insert lands at a position where a dash is added, the cursor jumps past
                // that dash. It is then clamped to the new text length.
                if (i == 1 || i == 6 || i == 12 || i == 15) {
                    newLenght = i + 2;
                } else {
                    newLenght = i + 1;
                }

                if (newLenght <= editText.getText().toString().length()) {
                    editText.setSelection(newLenght);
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

    @Override
    public void afterTextChanged(Editable editable) {

    }

}
