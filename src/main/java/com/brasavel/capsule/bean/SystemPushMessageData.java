/*
 * Row type for system messages that are stored through the xUtils database layer, which maps its
 * fields to columns.
 */
package com.brasavel.capsule.bean;

import com.lidroid.xutils.db.annotation.Id;

/**
 * A system message kept in the local database (read newest first by messageTime).
 */
public class SystemPushMessageData {

    /**
     * The annotated field is the row key. Being transient, Gson skips it, so a message parsed from
     * JSON never carries an id.
     */
    @Id
    private transient long id;
    private int cmd;
    private String content;
    private long messageTime;
    private String messageUrl;

    public int getCmd() {
        return cmd;
    }

    public String getContent() {
        return content;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public String getMessageUrl() {
        return messageUrl;
    }
}
