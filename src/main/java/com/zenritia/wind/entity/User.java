/*
 * Serializable bean for a student account, passed between screens as an intent extra.
 * OpenListActivity reads it under "user" and sends getId as the sid of its request. Most fields
 * have both a getter and a setter, but classes, balance and location can only be set. Because no
 * serialVersionUID is declared, the stream version id is computed from the class shape, so any
 * field change alters it.
 */
package com.zenritia.wind.entity;

import java.io.Serializable;

/**
 * 学员账号: what the user service answers for a student (LoginActivity reads it from the login
 * answer's data) and what the screens pass on as the "user" extra and keep through SaveUserUtil.
 */
public class User implements Serializable {
    /**
     * OpenListActivity sends this as sid to select this student's lessons.
     */
    private int id;
    private int classes;
    private double balance;
    private String password;
    private String student;
    private String mobile;
    private String greencard;
    private String icon;
    private String nickname;
    private String city;
    private String bornin;
    private String sex;
    private String years;
    private String location;
    private String borntime;

    /**
     * The no-argument constructor lets a User be built empty and then filled through setters.
     */
    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClasses(int classes) {
        this.classes = classes;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStudent() {
        return student;
    }

    public void setStudent(String student) {
        this.student = student;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGreencard() {
        return greencard;
    }

    public void setGreencard(String greencard) {
        this.greencard = greencard;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getBornin() {
        return bornin;
    }

    public void setBornin(String bornin) {
        this.bornin = bornin;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBorntime() {
        return borntime;
    }

    public void setBorntime(String borntime) {
        this.borntime = borntime;
    }
}
