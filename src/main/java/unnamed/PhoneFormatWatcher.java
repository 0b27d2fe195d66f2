/*
 * Reformats an EditText's content each time one character is typed, cutting the whole current
 * string into fixed-position chunks and joining them again with dashes. onTextChanged does all the
 * work, and the other two TextWatcher callbacks are empty. The watcher detaches itself before
 * writing the new text and attaches again afterwards. It then moves the cursor past any dash
 * placed just before the typed character.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneFormatWatcher implements TextWatcher {

    public final EditText editText;

    public PhoneFormatWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // Only a single-character insertion triggers formatting. Deletions, pastes and
        // replacements leave the text as it is.
        if (before == 0 && count == 1) { //onCharacterAdd
            String text = charSequence.toString();
            if (text != null && text.length() > 0) {

                // Result is discarded: the split positions below count the dashes already in the text
                text.replace("-", "");

                /* [0] */
                String finalStr1 = "";
                // Chunk bounds are positions in the text including its existing dashes: 0, 1-6,
                // 6-12, 12-15 and 15 onward. When digits are typed at the end, a dash sits at
                // positions 1, 6, 12 and 15, each at a chunk start, and is stripped when the
                // chunks are joined. This gives digit groups of 1, 4, 5 and 2 followed by the
                // rest.
                if (text.length() >= 1) {
                    finalStr1 = text.substring(0, 1);
                } else if (text.length() < 1) {
                    finalStr1 = text;
                }

                /* [-] */
                String finalStr2 = "";
                String finalStr3 = "";
                if (text.length() >= 6) {
                    finalStr2 = text.substring(1, 6);
                    finalStr3 = text.substring(6, text.length());
                } else if (text.length() > 1 && text.length() < 6) {
                    finalStr2 = text.substring(1, text.length());
                }

                /* [-] */
                String finalStr4 = "";
                // From 12 characters on, this overrides the chunk-three value set above and cuts
                // it at position 12. Trace: "1-2345" plus a typed "6" gives "1-23456", with chunks
                // "1", "-2345" and "6", joined as "1-2345-6".
                if (text.length() >= 12) {
                    finalStr3 = text.substring(6, 12);
                    finalStr4 = text.substring(12, text.length());
                } else if (text.length() > 6 && text.length() < 12) {
                    finalStr3 = text.substring(6, text.length());
                }

                /* [-] */
                String finalStr5 = "";
                if (text.length() >= 15) {
                    finalStr4 = text.substring(12, 15);
                    finalStr5 = text.substring(15, text.length());
                } else if (text.length() > 12 && text.length() < 15) {
                    finalStr4 = text.substring(12, text.length());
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

                // Without detaching, setText would call onTextChanged again for the rewritten
                // text.
                editText.removeTextChangedListener(this);
                editText.setText(finalValue.toString());

                int cursorPosition;

                // start is the insertion index. At 1, 6, 12 or 15 a dash now comes before the
                // typed character, so the cursor moves two places. Typing "2" after "1" gives
                // start 1, text "1-2" and cursor 3.
                if (start == 1 || start == 6 || start == 12 || start == 15) {
                    cursorPosition = start + 2;
                } else {
                    cursorPosition = start + 1;
                }

                // Clamping keeps the position that setSelection receives within the new text
                // length.
                if (cursorPosition <= editText.getText().toString().length()) {
                    editText.setSelection(cursorPosition);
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
