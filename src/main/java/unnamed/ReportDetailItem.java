/*
 * Immutable value holding one day's report figures for a transaction code. The totals stay strings
 * as received. Day, month and year are ints, used here only to build the date text.
 */
package unnamed;

/**
 * One day of the report for one transaction code: count, amount and commission of that day.
 */
public class ReportDetailItem {

    public final String transCode;
    public final String transName;
    public final String totalTrans;
    public final String totalAmount;
    public final String totalCommission;
    public final int day;
    public final int month;
    public final int year;

    public ReportDetailItem(String transCode, String transName, String totalTrans, String totalAmount,
                            String totalCommission, int day, int month, int year) {
        this.transCode = transCode;
        this.transName = transName;
        this.totalTrans = totalTrans;
        this.totalAmount = totalAmount;
        this.totalCommission = totalCommission;
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public String getTotalTrans() {
        return totalTrans;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getTotalCommission() {
        return totalCommission;
    }

    /** The day as d/m/yyyy. */
    public String getDate() {
        // No zero padding is added: day 5 and month 3 give "5/3/" followed by the year.
        return day + "/" + month + "/" + year;
    }
}
