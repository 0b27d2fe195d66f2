/*
 * Formats digit strings into three dash-separated groups and loads typefaces from asset files.
 * Each format method strips existing dashes before splitting, so already formatted input is
 * regrouped rather than dashed twice.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

public class TextFormatter {

    public final Context context;

    public TextFormatter(Context context) {
        this.context = context;
    }

    /**
     * Splits 3-3-rest, e.g. "0812345678" gives "081-234-5678". When StringUtil.normalize returns
     * an empty string, the input instead goes to formatGroupsOf2And3 if shorter than 10
     * characters, or is returned unchanged. After dashes are removed, at least 6 characters are
     * needed or substring throws.
     */
    public String formatGroupsOf3(CharSequence str) {
        if (StringUtil.normalize(str.toString())
                .equalsIgnoreCase("")) {
            if (str.length() < 10) {
                return formatGroupsOf2And3(str);
            }
            return str.toString();
        }
        String res = str.toString()
                .replace("-", "");
        return String.format("%s-%s-%s", res
                .substring(0, 3), res
                .substring(3, 6), res
                .substring(6));
    }

    public String formatGroupsOf2And3(CharSequence str) {
        // The length check counts dashes, so "02-123-45" (9 characters) becomes "0212345" and then
        // "02-123-45".
        if (str.length() < 9) {
            return str.toString();
        }
        String res = str.toString()
                .replace("-", "");

        // Splits 2-3-rest, e.g. "021234567" gives "02-123-4567".
        return String.format("%s-%s-%s", res
                .substring(0, 2), res
                .substring(2, 5), res
                .substring(5));

    }

    public String formatGroupsOf2And4(CharSequence str) {
        if (StringUtil.normalize(str.toString())
                .equalsIgnoreCase("")) {
            if (str.length() < 10) {
                return formatGroupsOf2And3(str);
            }
            return str.toString();
        }
        String res = str.toString()
                .replace("-", "");
        // Splits 2-4-rest, e.g. "0212345678" gives "02-1234-5678"; at least 6 characters are
        // needed after dashes are removed.
        return String.format("%s-%s-%s", res
                .substring(0, 2), res
                .substring(2, 6), res
                .substring(6));
    }

    public Typeface loadTypeface(int fontStringResId) {
        String fontName = context.getResources().getString(fontStringResId);
        // The string resource holds a file name under fonts/ in the assets, and each call creates
        // a new Typeface.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
    }
}
