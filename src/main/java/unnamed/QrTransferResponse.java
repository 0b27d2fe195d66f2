package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class QrTransferResponse {

    public String qrImg;
    public String amountNet;
    public String orderId;
    public String expireAt;

    public QrTransferResponse(JSONObject dataObject) {
        try {
            String status = dataObject.getString("status");
            String message = dataObject.getString("message");
            String responseCode = dataObject.getString("response_code");
            String responseMessage = dataObject.getString("response_message");
            String datetime = dataObject.getString("datetime");

            orderId = dataObject.getString("order_id");
            String transId = dataObject.getString("trans_id");
            String qrCode = dataObject.getString("qr_code");

            qrImg = dataObject.getString("qr_img");
            amountNet = dataObject.getString("amount_net");
            String amountGross = dataObject.getString("amount_gross");
            String custFee = dataObject.getString("amount_cust_fee");
            String currency = dataObject.getString("currency");
            String createAt = dataObject.getString("create_at");
            expireAt = dataObject.getString("expire_at");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("ROM-TRANSFER-QR", e.getLocalizedMessage());
        }
    }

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
