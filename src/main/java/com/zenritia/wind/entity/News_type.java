/*
 * Serializable bean for one tab type. NewsPagerAdapter shows type_name as the page title, while id
 * and type_url can only be set.
 */
package com.zenritia.wind.entity;

import java.io.Serializable;

/**
 * 标签页的类型：编号、名称和地址。
 */
public class News_type implements Serializable {
    private int id;
    private String type_name;
    private String type_url;

    public void setId(int id) {
        this.id = id;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public void setType_url(String type_url) {
        this.type_url = type_url;
    }
}
