package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * What the QR amount screen hands to the QR screen: the typed amount, the reference number, the
 * app key and the request payload (JSON text holding the mobile number to transfer to).
 */
public class QrTransferRequest implements Serializable {

    public final String amount;
    public final String referenceNumber;
    public final String appKey;
    public final String payload;

    public QrTransferRequest(String amount, String referenceNumber, String appKey, String payload) {
        this.amount = amount;
        this.referenceNumber = referenceNumber;
        this.appKey = appKey;
        this.payload = payload;
    }

    public String getAmount() {
        return amount;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * The payload's mobile_number, or "" when the payload has none.
     */
    public String getTransferNumber() {
        try {
            return new JSONObject(payload).optString("mobile_number", "");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
