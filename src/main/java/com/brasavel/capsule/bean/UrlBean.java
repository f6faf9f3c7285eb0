/*
 * Every field is a String, the port included, as it arrives in the reply. The field names match
 * the JSON keys, which is why channel_sms and devicetype keep their form.
 */
package com.brasavel.capsule.bean;

/**
 * Reply of server/get.json: the server address and channel that are sent to a watch by SMS.
 */
public class UrlBean {

    private String ip;
    private String port;
    private String channel;
    private String channel_sms;
    private String devicetype;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannel_sms() {
        return channel_sms;
    }

    public String getDevicetype() {
        return devicetype;
    }
}
