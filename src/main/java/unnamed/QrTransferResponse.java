/*
 * Holds the fields of a QR transfer response that callers use: QR image, net amount, order id and
 * expiry time. The constructor reads many keys but keeps only these four. Missing required keys
 * make it log and rethrow the JSONException, so no partly filled object reaches the caller.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class QrTransferResponse {

    public String qrImg;
    public String amountNet;
    public String orderId;
    public String expireAt;

    /**
     * order_id, qr_img, amount_net and expire_at are required and read with getString. The other
     * keys use optString, which yields an empty string when a key is absent; they are held in
     * locals and then discarded.
     */
    public QrTransferResponse(JSONObject dataObject) throws JSONException {
        try {
            String status = dataObject.optString("status");
            String message = dataObject.optString("message");
            String responseCode = dataObject.optString("response_code");
            String responseMessage = dataObject.optString("response_message");
            String datetime = dataObject.optString("datetime");

            orderId = dataObject.getString("order_id");
            String transId = dataObject.optString("trans_id");
            String qrCode = dataObject.optString("qr_code");

            qrImg = dataObject.getString("qr_img");
            amountNet = dataObject.getString("amount_net");
            String amountGross = dataObject.optString("amount_gross");
            String custFee = dataObject.optString("amount_cust_fee");
            String currency = dataObject.optString("currency");
            String createAt = dataObject.optString("create_at");
            expireAt = dataObject.getString("expire_at");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("ROM-TRANSFER-QR", e.getLocalizedMessage());
            // Rethrowing after logging lets the caller decide how to report a response that lacks
            // a required field.
            throw e;
        }
    }

    /**
     * Returns the qr_img value exactly as the server sent it; it is neither decoded nor checked
     * here.
     */
    public String getQrImg() {
        return qrImg;
    }

    public String getAmountNet() {
        return amountNet;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getExpireAt() {
        return expireAt;
    }
}
