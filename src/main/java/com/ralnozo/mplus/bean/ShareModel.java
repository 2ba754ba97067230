/*
 * Carries the content for one share action in public mutable fields, with fromTag marking whether
 * a film, activity, history entry or goods item is being shared.
 */
package com.ralnozo.mplus.bean;

import java.io.Serializable;

/**
 * Function:分享的数据类型
 */

public class ShareModel implements Serializable {
    public String title;
    public String text;
    public String url;
    public String imgUrl;
    public String textSina;
    public String imagePath;
    public String activityId;
    public FromTag fromTag;
    public enum  FromTag{
        FILM,
        ACTIVITY,
        HISTORY,
        GOODS
    }

    @Override
    public String toString() {
        // Prints the text fields only, leaving out activityId and fromTag.
        return "ShareModel{" +
                "title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", url='" + url + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", textSina='" + textSina + '\'' +
                ", imagePath='" + imagePath + '\'' +
                '}';
    }
}
