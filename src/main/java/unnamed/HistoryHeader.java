package unnamed;

import java.io.Serializable;

/**
 * One transaction type of the history summary (transcode, transname, totalamount,
 * totalcommission). Passed to HistoryList as the "history_head" extra.
 */
public class HistoryHeader implements Serializable {

    public final String transCode;
    public final String transName;
    public final String transCount;
    public final String totalAmount;
    public final String totalCommission;

    /** The two ints (always 2 and 1 from the callers) are not read anywhere, so they are not kept. */
    public HistoryHeader(String transCode, String transName, String transCount, String totalAmount,
                         String totalCommission, int unused1, int unused2) {
        this.transCode = transCode;
        this.transName = transName;
        this.transCount = transCount;
        this.totalAmount = totalAmount;
        this.totalCommission = totalCommission;
    }

    public String getTransCode() {
        return transCode;
    }

    public String getTransName() {
        return transName;
    }

    public String getTransCount() {
        return transCount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getTotalCommission() {
        return totalCommission;
    }
}
