package unnamed;

import java.io.Serializable;

/**
 * One reject message from the server: its code and the text shown to the user.
 */
public class AttachmentItem implements Serializable {

    public final String code;
    public final String message;

    public AttachmentItem(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
