/*
 * Reads the four comment fields as strings from a map with the server's keys, through
 * MapHelper.readString; nothing is parsed, so createTime stays text.
 */
package com.norromex.reader.model;

import com.norromex.reader.util.MapHelper;

import java.util.Map;

/**
 * One comment as the server sends it; the map keys are the field names. createTime holds seconds
 * since the epoch as text.
 */
public class Comment {
    public String content;
    public String userName;
    public String createTime;
    public String headImgUrl;

    public Comment(Map<String, ?> dic) {
        content = MapHelper.readString(dic, "content");
        userName = MapHelper.readString(dic, "userName");
        createTime = MapHelper.readString(dic, "createTime");
        headImgUrl = MapHelper.readString(dic, "headImgUrl");
    }
}
