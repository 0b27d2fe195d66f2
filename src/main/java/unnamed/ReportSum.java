/*
 * Immutable value holding one transaction code's monthly totals. The count, amount and commission
 * stay the strings received, and month and year are ints with no getter. ReportSumAdapter reads
 * only the name and the three totals.
 */
package unnamed;

/**
 * One row of the monthly report: a transaction code with its count, amount and commission for
 * the month.
 */
public class ReportSum {

    public final String transCode;
    public final String transName;
    public final String sumTrans;
    public final String totalAmount;
    public final String totalCommission;
    public final int month;
    public final int year;

    public ReportSum(String transCode, String transName, String sumTrans, String totalAmount,
                     String totalCommission, int month, int year) {
        this.transCode = transCode;
        this.transName = transName;
        this.sumTrans = sumTrans;
        this.totalAmount = totalAmount;
        this.totalCommission = totalCommission;
        this.month = month;
        this.year = year;
    }

    public String getTransCode() {
        return transCode;
    }

    public String getTransName() {
        return transName;
    }

    public String getSumTrans() {
        return sumTrans;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getTotalCommission() {
        return totalCommission;
    }
}
