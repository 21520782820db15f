/*
 * Holds one profile record of six int counts and ten strings, filled by either constructor or by
 * setters and read back through getters and toString. No method checks or relates values: counts
 * can be negative, strings can be null, and nothing keeps commentsAll equal to the sum of
 * commentsGood, commentsMiddle and commentsBad. price, starlevel and workyears are stored as text,
 * so any arithmetic on them needs parsing by the caller, and Integer.parseInt throws
 * NumberFormatException on text that is not a number.
 */
package com.zenritia.wind.entity;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances go through Java serialization; every field is an int or
 * a String, so no field blocks it.
 */
public class Teacher implements Serializable {
    private int tid;
    private int students;
    /**
     * The four comment counts are separate fields; setting one never updates the others,
     * commentsAll included.
     */
    private int commentsAll;
    private int commentsGood;
    private int commentsMiddle;
    private int commentsBad;
    private String name;
    private String sex;
    private String workyears;
    private String licences;
    /**
     * mobile is a String, so leading zeros and a leading plus sign are kept, which an int would
     * drop.
     */
    private String mobile;
    /**
     * icon holds whatever text it is given; nothing here loads or checks it.
     */
    private String icon;
    private String location;
    private String introduction;
    /**
     * starlevel and price are strings, so comparing them as text puts "10" before "9"; numeric
     * sorting needs parsing first.
     */
    private String starlevel;
    private String price;
    
    public Teacher() {
    }

    /**
     * Sets all sixteen fields; the arguments are six ints followed by ten strings, so two strings
     * passed in swapped order still compile and are stored in the wrong fields.
     */
    public Teacher(int tid, int students, int commentsAll, int commentsGood, int commentsMiddle, int commentsBad, String name, String sex, String workyears, String licences, String mobile, String icon, String location, String introduction, String starlevel, String price) {
        this.tid = tid;
        this.students = students;
        this.commentsAll = commentsAll;
        this.commentsGood = commentsGood;
        this.commentsMiddle = commentsMiddle;
        this.commentsBad = commentsBad;
        this.name = name;
        this.sex = sex;
        this.workyears = workyears;
        this.licences = licences;
        this.mobile = mobile;
        this.icon = icon;
        this.location = location;
        this.introduction = introduction;
        this.starlevel = starlevel;
        this.price = price;
    }

    /**
     * Same as the full constructor without tid, which stays 0 until setTid is called.
     */
    public Teacher(int students, int commentsAll, int commentsGood, int commentsMiddle, int commentsBad, String name, String sex, String workyears, String licences, String mobile, String icon, String location, String introduction, String starlevel, String price) {
        this.students = students;
        this.commentsAll = commentsAll;
        this.commentsGood = commentsGood;
        this.commentsMiddle = commentsMiddle;
        this.commentsBad = commentsBad;
        this.name = name;
        this.sex = sex;
        this.workyears = workyears;
        this.licences = licences;
        this.mobile = mobile;
        this.icon = icon;
        this.location = location;
        this.introduction = introduction;
        this.starlevel = starlevel;
        this.price = price;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getStudents() {
        return students;
    }

    public void setStudents(int students) {
        this.students = students;
    }

    public int getCommentsAll() {
        return commentsAll;
    }

    public void setCommentsAll(int commentsAll) {
        this.commentsAll = commentsAll;
    }

    public int getCommentsGood() {
        return commentsGood;
    }

    public void setCommentsGood(int commentsGood) {
        this.commentsGood = commentsGood;
    }

    public int getCommentsMiddle() {
        return commentsMiddle;
    }

    public void setCommentsMiddle(int commentsMiddle) {
        this.commentsMiddle = commentsMiddle;
    }

    public int getCommentsBad() {
        return commentsBad;
    }

    public void setCommentsBad(int commentsBad) {
        this.commentsBad = commentsBad;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getWorkyears() {
        return workyears;
    }

    public void setWorkyears(String workyears) {
        this.workyears = workyears;
    }

    public String getLicences() {
        return licences;
    }

    public void setLicences(String licences) {
        this.licences = licences;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getStarlevel() {
        return starlevel;
    }

    public void setStarlevel(String starlevel) {
        this.starlevel = starlevel;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // String fields print inside single quotes, so a null one shows as 'null', and
        // introduction is printed in full however long it is.
        return "Teacher{" +
                "tid=" + tid +
                ", students=" + students +
                ", commentsAll=" + commentsAll +
                ", commentsGood=" + commentsGood +
                ", commentsMiddle=" + commentsMiddle +
                ", commentsBad=" + commentsBad +
                ", name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", workyears='" + workyears + '\'' +
                ", licences='" + licences + '\'' +
                ", mobile='" + mobile + '\'' +
                ", icon='" + icon + '\'' +
                ", location='" + location + '\'' +
                ", introduction='" + introduction + '\'' +
                ", starlevel='" + starlevel + '\'' +
                ", price='" + price + '\'' +
                '}';
    }
}
