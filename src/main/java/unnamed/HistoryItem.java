package unnamed;

import java.io.Serializable;

/**
 * One transaction of the history (transdate, transid, mobile_b, amount, channel, transstatus,
 * is_reverse). Passed to HistoryDetail and ReverseResult as the "history" extra.
 */
public class HistoryItem implements Serializable {

    public final String date;
    public final String transactionId;
    public final String phoneNumber;
    public final String amount;
    public final String channel;
    public final String status;
    public final String isReverse;

    public HistoryItem(String date, String transactionId, String phoneNumber, String amount,
                       String channel, String status, String isReverse) {
        this.date = date;
        this.transactionId = transactionId;
        this.phoneNumber = phoneNumber;
        this.amount = amount;
        this.channel = channel;
        this.status = status;
        this.isReverse = isReverse;
    }

    public String getDate() {
        return date;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    /** The server marks a transaction that may still be reversed with is_reverse "Y". */
    public boolean isReversible() {
        return "Y".equalsIgnoreCase(isReverse);
    }
}
