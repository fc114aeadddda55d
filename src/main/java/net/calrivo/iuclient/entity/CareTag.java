/*
 * Serializable pair of a tag label and an owner code; per the field comment, mine is 0 for a
 * system-set tag and 1 for a user-set one.
 */
package net.calrivo.iuclient.entity;

import java.io.Serializable;

/**
 * 标签实体
 */
public class CareTag implements Serializable {
    
    private static final long serialVersionUID = 1L;
    String tag; // 标签
    int mine; // 标签所有者：0，系统设置；1，我设置
    
    public CareTag() {
    }

    /**
     * mine is not checked, so any int value is stored.
     */
    public CareTag(String tag, int mine) {
        this.tag = tag;
        this.mine = mine;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getMine() {
        return mine;
    }

    public void setMine(int mine) {
        this.mine = mine;
    }

}
