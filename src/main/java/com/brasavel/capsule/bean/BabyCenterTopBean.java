/*
 * Read-only record of a page head with no setters, so its values come only from parsing the reply;
 * veiwNum is spelled as the field stands.
 */
package com.brasavel.capsule.bean;

/**
 * Head of a baby centre page (paipai/space/top).
 */
public class BabyCenterTopBean {

    private String name;
    private String avatar;
    private int age;
    private String desc;
    private String url;
    private int veiwNum;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getAge() {
        return age;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public int getVeiwNum() {
        return veiwNum;
    }
}
