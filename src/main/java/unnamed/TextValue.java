/*
 * Serializable holder of one string, read via the field or getter.
 */
package unnamed;

import java.io.Serializable;

public class TextValue implements Serializable {

    public final String value;

    /**
     * Only the value is stored; the key is not kept.
     */
    public TextValue(String key, String value) {

        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
