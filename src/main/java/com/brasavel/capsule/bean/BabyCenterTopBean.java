package com.brasavel.capsule.bean;

/**
 * Head of a baby centre page (paipai/space/top).
 */
public class BabyCenterTopBean {

    private long paipaiId;
    private String fileId;
    private String name;
    private String avatar;
    private int age;
    private String title;
    private String desc;
    private String url;
    private String thumbnailUrl;
    private int veiwNum;
    private int zanNum;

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
