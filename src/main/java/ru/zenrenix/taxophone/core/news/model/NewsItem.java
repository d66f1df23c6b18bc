/*
 * Holds one news item through plain getters and setters. The read flag is reachable through three
 * accessor pairs and the section key through two getters, each pair sharing one field.
 */
package ru.zenrenix.taxophone.core.news.model;

import java.util.Date;

/**
 * One news or action item of a section, as parsed from the server or a push and as stored in the
 * News table. id is the table's own row id; itemId is the server's news id.
 */
public class NewsItem {
    private Integer id;
    private Long itemId;
    private String header;
    private String body;
    /**
     * createTime and validDate are public fields as well as being set by the constructor. getDate
     * returns createTime.
     */
    public Date createTime;
    public Date validDate;
    private boolean wasRead;
    private String vtmKey;
    private boolean action;
    private String pictureUrl;

    /**
     * Leaves every field unset: object fields are null and both flags are false.
     */
    public NewsItem() {
    }

    /**
     * id is not set here and stays null, and wasRead starts false, so a newly built item counts as
     * unread.
     */
    public NewsItem(Long itemId, String header, String body, Date createTime, String vtmKey, boolean action,
                    String pictureUrl, Date validDate) {
        this.itemId = itemId;
        this.header = header;
        this.body = body;
        this.createTime = createTime;
        this.vtmKey = vtmKey;
        this.action = action;
        this.pictureUrl = pictureUrl;
        this.validDate = validDate;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getDate() {
        return createTime;
    }

    public boolean isWasRead() {
        return wasRead;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    /**
     * Reads the same field as isWasRead and getReadState.
     */
    public boolean isRead() {
        return wasRead;
    }

    public void setRead(boolean read) {
        this.wasRead = read;
    }

    public Boolean getReadState() {
        return wasRead;
    }

    /**
     * A null read state is taken as unread, so the primitive field never receives null.
     */
    public void setReadState(Boolean readState) {
        this.wasRead = readState != null && readState;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    /**
     * The section key; the same value as getVtmKey.
     */
    public String getTmKey() {
        return vtmKey;
    }

    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
