package unnamed;

/**
 * One agreement from the profile reply: its code, whether the agent has accepted it ("Y"/"N") and
 * the address of its text.
 */
public class AgreementItem {

    public final String code;
    public final String mobileAccept;
    public final String message;

    public AgreementItem(String code, String mobileAccept, String message) {
        this.code = code;
        this.mobileAccept = mobileAccept;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    /** "Y" when accepted, "N" when not. */
    public String getStatus() {
        return mobileAccept;
    }

    /** The page of the agreement text. */
    public String getUrl() {
        return message;
    }
}
