/*
 * Plain holder for one message: its time and its content, both kept as strings and set and read
 * through getters and setters.
 */
package com.ixnelio.user.entity;

/**
 * 类描述：消息类
 */

public class Mesg {
    private String mtime;   //消息时间
    private String mcontent;    //消息内容

    public String getMtime() {
        return mtime;
    }

    public void setMtime(String mtime) {
        this.mtime = mtime;
    }

    public String getMcontent() {
        return mcontent;
    }

    public void setMcontent(String mcontent) {
        this.mcontent = mcontent;
    }
}
