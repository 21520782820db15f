/*
 * Holds the company and app introduction text, filled through setters. Only the two introduction
 * fields can be read back, while aid, name, phone and boss can only be set.
 */
package com.zenritia.wind.entity;

/**
 * 关于我们 / 公司介绍的内容，由 AboutActivity 从 getAbout 的返回数据填入。
 */
public class About {
    private int aid;
    private String companyname;
    private String companyphone;
    private String companyboss;
    private String companyintro;
    private String appintro;

    /**
     * The empty constructor lets the object be created first and filled field by field.
     */
    public About() {
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public void setCompanyphone(String companyphone) {
        this.companyphone = companyphone;
    }

    public void setCompanyboss(String companyboss) {
        this.companyboss = companyboss;
    }

    public String getCompanyintro() {
        return companyintro;
    }

    public void setCompanyintro(String companyintro) {
        this.companyintro = companyintro;
    }

    public String getAppintro() {
        return appintro;
    }

    public void setAppintro(String appintro) {
        this.appintro = appintro;
    }
}
