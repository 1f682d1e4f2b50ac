/*
 * Mutable holder for one bulletin notice, with a getter and a setter per field and no checks. Any
 * value, including a null content or version, is kept as given, so the rules about type and id
 * apply only in the code that reads it.
 */
package org.dalsaren.laboratoryfree.bean;

/**
 * The notice from the bulletin endpoint. Type 1 is a timed notice; other types are update prompts
 * carrying a version. An id of -100 means there is nothing to show.
 */
public class BulletinInfo {

    private int id;
    private int type;
    private String content;
    private String version;
    /**
     * Held as a long, unlike the ISO time strings of RewardInfo; nothing here converts or
     * validates it.
     */
    private long createTimeLong;
    /**
     * Stored as given; a zero or negative value is not rejected here.
     */
    private int effectHours;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getCreateTimeLong() {
        return createTimeLong;
    }

    public void setCreateTimeLong(long createTimeLong) {
        this.createTimeLong = createTimeLong;
    }

    public int getEffectHours() {
        return effectHours;
    }

    public void setEffectHours(int effectHours) {
        this.effectHours = effectHours;
    }
}
