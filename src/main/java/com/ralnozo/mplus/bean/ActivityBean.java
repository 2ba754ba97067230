/*
 * Plain data holder for an event's share details: its id, title, image and share link, each read
 * and written only through its own getter and setter and null until set.
 */
package com.ralnozo.mplus.bean;

/**
 * 活动分享信息
 */
public class ActivityBean {

    private String id;
    private String eventTitle;
    private String eventImg;
    private String shareUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventImg() {
        return eventImg;
    }

    public void setEventImg(String eventImg) {
        this.eventImg = eventImg;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
