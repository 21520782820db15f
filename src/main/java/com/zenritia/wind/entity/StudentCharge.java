/*
 * Carries one charge record of five ints, a double amount and two strings, set through either
 * constructor or the setters and read back through getters and toString, with every value stored
 * as given and none checked.
 */
package com.zenritia.wind.entity;

public class StudentCharge {
    private int id;
    private int sid;
    private int sctype;
    private int classes;
    private int succeed;
    /**
     * amount is a double, so decimal sums such as 0.1 + 0.2 give 0.30000000000000004 rather than
     * 0.3; this class does no rounding.
     */
    private double amount;
    /**
     * chargeno and sctime are plain strings; no format is checked.
     */
    private String chargeno;
    private String sctime;

    /**
     * The explicit super() only runs Object's constructor, so every field starts at 0 or null.
     */
    public StudentCharge() {
        super();
    }

    public StudentCharge(int id, int sid, int sctype, int classes, int succeed, double amount, String chargeno, String sctime) {
        this.id = id;
        this.sid = sid;
        this.sctype = sctype;
        this.classes = classes;
        this.succeed = succeed;
        this.amount = amount;
        this.chargeno = chargeno;
        this.sctime = sctime;
    }

    /**
     * Leaves id at 0; a caller that needs it must call setId afterwards.
     */
    public StudentCharge(int sid, int sctype, int classes, int succeed, double amount, String chargeno, String sctime) {
        this.sid = sid;
        this.sctype = sctype;
        this.classes = classes;
        this.succeed = succeed;
        this.amount = amount;
        this.chargeno = chargeno;
        this.sctime = sctime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getSctype() {
        return sctype;
    }

    public void setSctype(int sctype) {
        this.sctype = sctype;
    }

    public int getClasses() {
        return classes;
    }

    public void setClasses(int classes) {
        this.classes = classes;
    }

    public int getSucceed() {
        return succeed;
    }

    public void setSucceed(int succeed) {
        this.succeed = succeed;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getChargeno() {
        return chargeno;
    }

    public void setChargeno(String chargeno) {
        this.chargeno = chargeno;
    }

    public String getSctime() {
        return sctime;
    }

    public void setSctime(String sctime) {
        this.sctime = sctime;
    }

    @Override
    public String toString() {
        // amount prints in double form, so an amount of 12 shows as 12.0, and string fields print
        // inside single quotes.
        return "StudentCharge{" +
                "id=" + id +
                ", sid=" + sid +
                ", sctype=" + sctype +
                ", classes=" + classes +
                ", succeed=" + succeed +
                ", amount=" + amount +
                ", chargeno='" + chargeno + '\'' +
                ", sctime='" + sctime + '\'' +
                '}';
    }
}
