/*
 * Plain bean for one article. Only ctitle has a getter, and NewsListAdapter shows it. cid, cimage,
 * cauthor, ctime and cpinglun can only be set.
 */
package com.zenritia.wind.entity;

/**
 * 列表中的一条文章。
 */
public class News_content {
    private int cid;
    /**
     * This is the only text NewsListAdapter puts in a row.
     */
    private String ctitle;
    private String cimage;
    private String cauthor;
    private String ctime;
    private String cpinglun;

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getCtitle() {
        return ctitle;
    }

    public void setCtitle(String ctitle) {
        this.ctitle = ctitle;
    }

    public void setCimage(String cimage) {
        this.cimage = cimage;
    }

    public void setCauthor(String cauthor) {
        this.cauthor = cauthor;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public void setCpinglun(String cpinglun) {
        this.cpinglun = cpinglun;
    }
}
