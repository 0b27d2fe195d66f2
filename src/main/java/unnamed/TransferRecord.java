/*
 * Serializable holder for one recipient's transfer outcome, with every field kept as the string
 * received. Serializable lets a list of these travel in Intent extras or Bundles.
 * TransferResultAdapter reads them through the getters.
 */
package unnamed;

import java.io.Serializable;

/**
 * The outcome of one transfer to one recipient, as the Transfer reply gives it.
 */
public class TransferRecord implements Serializable {

    public final String mobile;
    public final String reference;
    public final String amount;
    /**
     * TransferResultAdapter compares this case-sensitively with "success" to choose the row
     * colour.
     */
    public final String status;
    public final String datetime;
    /**
     * datetime and transId have no getters and are read only through the public fields.
     */
    public final String transId;
    public final String message;

    public TransferRecord(String mobile, String reference, String amount, String status,
                          String datetime, String transId, String message) {
        this.mobile = mobile;
        this.reference = reference;
        this.amount = amount;
        this.status = status;
        this.datetime = datetime;
        this.transId = transId;
        this.message = message;
    }

    public String getMobile() {
        return mobile;
    }

    public String getReference() {
        return reference;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
