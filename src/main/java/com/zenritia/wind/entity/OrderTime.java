/*
 * Holds one record with thirteen integer slots, numbered 9 through 21 in their field names, plus
 * two ids and three text fields. The object is filled either by a constructor or by setters, and
 * nothing checks any value, so unset ints stay 0 and unset strings stay null. getList reads the
 * thirteen slots through their getters and returns them as a map keyed by those numbers in
 * ascending order, so callers can loop over the slots instead of naming each field. Every field is
 * an int or a String, so instances can go through Java serialization.
 */
package com.zenritia.wind.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Serializable works without extra code here because every field is an int or a String.
 */
public class OrderTime implements Serializable {
    /**
     * otid is filled only by the full constructor or setOtid; the shorter constructor leaves it at
     * 0.
     */
    private int otid;
    private int tid;
    /**
     * ninesid through twentyonesid form one run of thirteen slots; getList reads them in this
     * order under keys 9 to 21, so a slot added or removed here must also be changed there.
     */
    private int ninesid;
    private int tensid;
    private int elevensid;
    private int twelvesid;
    private int thirteensid;
    private int fourteensid;
    private int fifteensid;
    private int sixteensid;
    private int seventeensid;
    private int eighteensid;
    private int nineteensid;
    private int twentysid;
    private int twentyonesid;
    /**
     * otime, subject and status are kept as plain strings; no format is checked anywhere in this
     * class.
     */
    private String otime;
    private String subject;
    private String status;

    public OrderTime() {
    }

    /**
     * Sets every field, including otid; arguments are stored as given, with no range or null
     * checks.
     */
    public OrderTime(int otid, int tid, int ninesid, int tensid, int elevensid, int twelvesid, int thirteensid, int fourteensid, int fifteensid, int sixteensid, int seventeensid, int eighteensid, int nineteensid, int twentysid, int twentyonesid, String otime, String subject, String status) {
        this.otid = otid;
        this.tid = tid;
        this.ninesid = ninesid;
        this.tensid = tensid;
        this.elevensid = elevensid;
        this.twelvesid = twelvesid;
        this.thirteensid = thirteensid;
        this.fourteensid = fourteensid;
        this.fifteensid = fifteensid;
        this.sixteensid = sixteensid;
        this.seventeensid = seventeensid;
        this.eighteensid = eighteensid;
        this.nineteensid = nineteensid;
        this.twentysid = twentysid;
        this.twentyonesid = twentyonesid;
        this.otime = otime;
        this.subject = subject;
        this.status = status;
    }
    
    /**
     * Same as the full constructor minus otid, which keeps its default of 0, so a caller that
     * needs otid must call setOtid afterwards.
     */
    public OrderTime(int tid, int ninesid, int tensid, int elevensid, int twelvesid, int thirteensid, int fourteensid, int fifteensid, int sixteensid, int seventeensid, int eighteensid, int nineteensid, int twentysid, int twentyonesid, String otime, String subject, String status) {
        this.tid = tid;
        this.ninesid = ninesid;
        this.tensid = tensid;
        this.elevensid = elevensid;
        this.twelvesid = twelvesid;
        this.thirteensid = thirteensid;
        this.fourteensid = fourteensid;
        this.fifteensid = fifteensid;
        this.sixteensid = sixteensid;
        this.seventeensid = seventeensid;
        this.eighteensid = eighteensid;
        this.nineteensid = nineteensid;
        this.twentysid = twentysid;
        this.twentyonesid = twentyonesid;
        this.otime = otime;
        this.subject = subject;
        this.status = status;
    }

    public int getOtid() {
        return otid;
    }

    public void setOtid(int otid) {
        this.otid = otid;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getNinesid() {
        return ninesid;
    }

    public void setNinesid(int ninesid) {
        this.ninesid = ninesid;
    }

    public int getTensid() {
        return tensid;
    }

    public void setTensid(int tensid) {
        this.tensid = tensid;
    }

    public int getElevensid() {
        return elevensid;
    }

    public void setElevensid(int elevensid) {
        this.elevensid = elevensid;
    }

    public int getTwelvesid() {
        return twelvesid;
    }

    public void setTwelvesid(int twelvesid) {
        this.twelvesid = twelvesid;
    }

    public int getThirteensid() {
        return thirteensid;
    }

    public void setThirteensid(int thirteensid) {
        this.thirteensid = thirteensid;
    }

    public int getFourteensid() {
        return fourteensid;
    }

    public void setFourteensid(int fourteensid) {
        this.fourteensid = fourteensid;
    }

    public int getFifteensid() {
        return fifteensid;
    }

    public void setFifteensid(int fifteensid) {
        this.fifteensid = fifteensid;
    }

    public int getSixteensid() {
        return sixteensid;
    }

    public void setSixteensid(int sixteensid) {
        this.sixteensid = sixteensid;
    }

    public int getSeventeensid() {
        return seventeensid;
    }

    public void setSeventeensid(int seventeensid) {
        this.seventeensid = seventeensid;
    }

    public int getEighteensid() {
        return eighteensid;
    }

    public void setEighteensid(int eighteensid) {
        this.eighteensid = eighteensid;
    }

    public int getNineteensid() {
        return nineteensid;
    }

    public void setNineteensid(int nineteensid) {
        this.nineteensid = nineteensid;
    }

    public int getTwentysid() {
        return twentysid;
    }

    public void setTwentysid(int twentysid) {
        this.twentysid = twentysid;
    }

    public int getTwentyonesid() {
        return twentyonesid;
    }

    public void setTwentyonesid(int twentyonesid) {
        this.twentyonesid = twentyonesid;
    }

    public String getOtime() {
        return otime;
    }

    public void setOtime(String otime) {
        this.otime = otime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Builds a fresh map on each call, so edits to the returned map never reach the fields, and
     * later setter calls never show in a map taken earlier. LinkedHashMap keeps insertion order,
     * so iteration runs 9, 10, up to 21 rather than in hash order. Example: after setNinesid(5)
     * with all else unset, the map starts {9=5, 10=0, 11=0, ...} and holds 13 entries.
     */
    public LinkedHashMap<Integer, Integer> getList() {

        LinkedHashMap<Integer, Integer> maps = new LinkedHashMap<>();
        // Going through the getters rather than the fields means a subclass that overrides a
        // getter changes what the map holds.
        maps.put(9, getNinesid());
        maps.put(10, getTensid());
        maps.put(11, getElevensid());
        maps.put(12, getTwelvesid());
        maps.put(13, getThirteensid());
        maps.put(14, getFourteensid());
        maps.put(15, getFifteensid());
        maps.put(16, getSixteensid());
        maps.put(17, getSeventeensid());
        maps.put(18, getEighteensid());
        maps.put(19, getNineteensid());
        maps.put(20, getTwentysid());
        maps.put(21, getTwentyonesid());

        return maps;
    }

    @Override
    public String toString() {
        // String fields print inside single quotes, so a null one shows as 'null'; int fields
        // print bare, with 0 when unset.
        return "OrderTime{" +
                "otid=" + otid +
                ", tid=" + tid +
                ", ninesid=" + ninesid +
                ", tensid=" + tensid +
                ", elevensid=" + elevensid +
                ", twelvesid=" + twelvesid +
                ", thirteensid=" + thirteensid +
                ", fourteensid=" + fourteensid +
                ", fifteensid=" + fifteensid +
                ", sixteensid=" + sixteensid +
                ", seventeensid=" + seventeensid +
                ", eighteensid=" + eighteensid +
                ", nineteensid=" + nineteensid +
                ", twentysid=" + twentysid +
                ", twentyonesid=" + twentyonesid +
                ", otime='" + otime + '\'' +
                ", subject='" + subject + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
