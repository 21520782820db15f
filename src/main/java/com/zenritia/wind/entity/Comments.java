/*
 * Plain bean for one comment. CommentAdapter reads its name, time, text, icon and star level,
 * while scid, sid and tid can only be set.
 */
package com.zenritia.wind.entity;

/**
 * 学员对教练的一条评论。
 */
public class Comments {
    private int scid;
    private int sid;
    private int tid;
    /**
     * CommentAdapter shows this many of its five star images, so the display is limited to 0
     * through 5.
     */
    private int starlevel;
    private String studentName;
    /**
     * CommentAdapter appends this value as the name parameter of its icon request.
     */
    private String studentIcon;
    private String comments;
    private String commenttime;

    public void setScid(int scid) {
        this.scid = scid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getStarlevel() {
        return starlevel;
    }

    public void setStarlevel(int starlevel) {
        this.starlevel = starlevel;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getStudentIcon() {
        return studentIcon;
    }

    public void setStudentIcon(String studentIcon) {
        this.studentIcon = studentIcon;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCommenttime() {
        return commenttime;
    }

    public void setCommenttime(String commenttime) {
        this.commenttime = commenttime;
    }
}
