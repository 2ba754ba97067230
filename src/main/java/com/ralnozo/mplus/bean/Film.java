/*
 * Holds one film's data as a serializable bean. Its state is plain fields, each with a getter and
 * a setter, covering film details, poster and share data, and the event and book fields. A few
 * methods derive values from those fields. showDate and showDateView are comma-separated strings
 * that are split into arrays on demand. filmShowDate is cut to its date part and parsed into a
 * Long through CommonUtils.getMillionSeconds. No method checks fields against one another, so
 * callers must set them before reading the derived values.
 */
package com.ralnozo.mplus.bean;

import android.text.TextUtils;

import com.ralnozo.mplus.utils.CommonUtils;

import java.io.Serializable;

/**
 * 电影
 */
public class Film implements Serializable {
    /**
     * Every field is a String except filmStart (float) and filmCare (int), so prices, counts and
     * the group size are carried as text and need parsing before any arithmetic.
     */
    private String filmCode;        // 影片编码
    private String filmVideo;       // 影片视频
    private String filmPoster;      // 影片海报
    private String filmImg;         // 主页广告图片
    private String filmName;        // 影片名称
    private String filmAlias;       // 影片别名
    private String filmArea;        // 影片发行，如：美国
    private String filmWrite;       // 影片编剧
    private String filmLeading;     // 影片主角
    private String filmRegisseur;   // 影片导演
    private String filmScore;       // 影片时长
    /**
     * filmStart and filmCare are primitives, so they read 0 until set, while unset String fields
     * read null.
     */
    private float filmStart;        // 影片评分
    private String filmViewFocus;   // 影片看点
    /**
     * Comma-separated list that getShowDateArray and getFirstShowDate split on commas, so a single
     * entry cannot itself contain a comma.
     */
    private String showDate;        // 上映日期 对应服务器时间格式
    /**
     * Also comma-separated and split by getShowDateStrArray; nothing here checks that it has as
     * many entries as showDate.
     */
    private String showDateView;    // 上映日期 中文显示格式
    private int filmCare;           // 影院的影片关注人数
    private String isCare;
    private String filmSight;       // 影片热点
    private String filmType;        // 影片类型，如：爱情
    private String filmDeartion;    // 影片简介
    /**
     * getFilmShowDateMillis reads only the first 11 characters, so the value must begin with a
     * complete yyyy年MM月dd日 date.
     */
    private String filmShowDate;    // 影片的中文上映日期 如：2017年03月24日上映
    private String filmLang;        // 影片语言
    private String filmDesc;        // 影片描述
    /**
     * Held as a String, so the 0/1 states must be compared as text, e.g.
     * "1".equals(getFilmState()).
     */
    private String filmState;       // 影片状态 0：正在热播 1：即将上映
    private String filmPosterNew;   // 影片的竖版海报
    private String shareUrl;        //分享影片的url

    private String eventCode;       //当下活动id
    private String eventPrice;      //活动价格
    private String eventIsSatart;   //活动是否开始
    private String eventType;       //活动类型 ，格式1,1 1表示参团的人都是很新的买团生成的团，1表示最后一捅参加的是开团的主
    private String eventGroupNum;   //拼团人数
    private String bookNum;         //预售数量
    private String bookPrice;       //预售价格
    private String shareStr;        //分享内容

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getFilmPosterNew() {
        return filmPosterNew;
    }

    public void setFilmPosterNew(String filmPosterNew) {
        this.filmPosterNew = filmPosterNew;
    }

    public String getFilmImg() {
        return filmImg;
    }

    public void setFilmImg(String filmImg) {
        this.filmImg = filmImg;
    }

    public String getBookNum() {
        return bookNum;
    }

    public void setBookNum(String bookNum) {
        this.bookNum = bookNum;
    }

    public String getBookPrice() {
        return bookPrice;
    }

    public void setBookPrice(String bookPrice) {
        this.bookPrice = bookPrice;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventPrice() {
        return eventPrice;
    }

    public void setEventPrice(String eventPrice) {
        this.eventPrice = eventPrice;
    }

    public String getEventIsSatart() {
        return eventIsSatart;
    }

    public void setEventIsSatart(String eventIsSatart) {
        this.eventIsSatart = eventIsSatart;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventGroupNum() {
        return eventGroupNum;
    }

    public void setEventGroupNum(String eventGroupNum) {
        this.eventGroupNum = eventGroupNum;
    }

    public String getFilmCode() {
        return filmCode;
    }

    public void setFilmCode(String filmCode) {
        this.filmCode = filmCode;
    }

    public String getFilmVideo() {
        return filmVideo;
    }

    public String getShareStr() {
        return shareStr;
    }

    public void setShareStr(String shareStr) {
        this.shareStr = shareStr;
    }

    public void setFilmVideo(String filmVideo) {
        this.filmVideo = filmVideo;
    }

    public String getFilmPoster() {
        return filmPoster;
    }

    public void setFilmPoster(String filmPoster) {
        this.filmPoster = filmPoster;
    }

    public String getShowDateView() {
        return showDateView;
    }

    public void setShowDateView(String showDateView) {
        this.showDateView = showDateView;
    }

    public String getFilmName() {
        return filmName;
    }

    public void setFilmName(String filmName) {
        this.filmName = filmName;
    }

    public String getFilmAlias() {
        return filmAlias;
    }

    public void setFilmAlias(String filmAlias) {
        this.filmAlias = filmAlias;
    }

    public String getFilmArea() {
        return filmArea;
    }

    public void setFilmArea(String filmArea) {
        this.filmArea = filmArea;
    }

    public String getFilmWrite() {
        return filmWrite;
    }

    public void setFilmWrite(String filmWrite) {
        this.filmWrite = filmWrite;
    }

    public String getFilmLeading() {
        return filmLeading;
    }

    public void setFilmLeading(String filmLeading) {
        this.filmLeading = filmLeading;
    }

    public String getFilmRegisseur() {
        return filmRegisseur;
    }

    public void setFilmRegisseur(String filmRegisseur) {
        this.filmRegisseur = filmRegisseur;
    }

    public String getFilmScore() {
        return filmScore;
    }

    public void setFilmScore(String filmScore) {
        this.filmScore = filmScore;
    }

    public float getFilmStart() {
        return filmStart;
    }

    public void setFilmStart(float filmStart) {
        this.filmStart = filmStart;
    }

    public String getFilmViewFocus() {
        return filmViewFocus;
    }

    public void setFilmViewFocus(String filmViewFocus) {
        this.filmViewFocus = filmViewFocus;
    }

    public String getShowDate() {
        return showDate;
    }

    /**
     * Returns null rather than an empty array when showDate is null or empty, since
     * TextUtils.isEmpty covers both, so callers must null-check. Otherwise String.split keeps
     * inner empty entries and drops trailing ones: "a,,b," gives [a, "", b].
     */
    public String[] getShowDateArray() {
        if (!TextUtils.isEmpty(showDate)) {
            return showDate.split(",");
        } else {
            return null;
        }
    }

    /**
     * Same contract as getShowDateArray, applied to showDateView: null when it is null or empty,
     * otherwise the comma-split entries, so "x,y" gives [x, y].
     */
    public String[] getShowDateStrArray() {
        if (!TextUtils.isEmpty(showDateView)) {
            return showDateView.split(",");
        } else {
            return null;
        }
    }

    /**
     * Unlike the array getters, this has no emptiness check, so a null showDate throws
     * NullPointerException. With no comma the whole string comes back: "a,b" gives "a" and "a"
     * gives "a".
     */
    public String getFirstShowDate() {
        return showDate.split(",")[0];
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public int getFilmCare() {
        return filmCare;
    }

    public void setFilmCare(int filmCare) {
        this.filmCare = filmCare;
    }

    public String getIsCare() {
        return isCare;
    }

    public void setIsCare(String isCare) {
        this.isCare = isCare;
    }

    public String getFilmSight() {
        return filmSight;
    }

    public void setFilmSight(String filmSight) {
        this.filmSight = filmSight;
    }

    public String getFilmType() {
        return filmType;
    }

    public void setFilmType(String filmType) {
        this.filmType = filmType;
    }

    public String getFilmDeartion() {
        return filmDeartion;
    }

    public void setFilmDeartion(String filmDeartion) {
        this.filmDeartion = filmDeartion;
    }

    public String getFilmShowDate() {
        return filmShowDate;
    }

    /**
     * Cuts filmShowDate to its first 11 characters, the length of a yyyy年MM月dd日 date
     * (4+1+2+1+2+1), so trailing text such as 上映 is dropped before the string and that pattern are
     * passed to CommonUtils.getMillionSeconds. A null filmShowDate throws NullPointerException,
     * and one shorter than 11 characters throws StringIndexOutOfBoundsException.
     */
    public Long getFilmShowDateMillis() {
        return CommonUtils.getMillionSeconds(getFilmShowDate().substring(0, 11), "yyyy年MM月dd日");
    }

    public void setFilmShowDate(String filmShowDate) {
        this.filmShowDate = filmShowDate;
    }

    public String getFilmLang() {
        return filmLang;
    }

    public void setFilmLang(String filmLang) {
        this.filmLang = filmLang;
    }

    public String getFilmDesc() {
        return filmDesc;
    }

    public void setFilmDesc(String filmDesc) {
        this.filmDesc = filmDesc;
    }

    public String getFilmState() {
        return filmState;
    }

    public void setFilmState(String filmState) {
        this.filmState = filmState;
    }

    @Override
    public String toString() {
        // Lists every field except filmPosterNew, shareUrl and shareStr. String values are quoted,
        // filmStart and filmCare are printed bare, and null Strings appear as 'null' inside
        // quotes.
        return "Film{" +
                "filmCode='" + filmCode + '\'' +
                ", filmVideo='" + filmVideo + '\'' +
                ", filmPoster='" + filmPoster + '\'' +
                ", filmImg='" + filmImg + '\'' +
                ", filmName='" + filmName + '\'' +
                ", filmAlias='" + filmAlias + '\'' +
                ", filmArea='" + filmArea + '\'' +
                ", filmWrite='" + filmWrite + '\'' +
                ", filmLeading='" + filmLeading + '\'' +
                ", filmRegisseur='" + filmRegisseur + '\'' +
                ", filmScore='" + filmScore + '\'' +
                ", filmStart=" + filmStart +
                ", filmViewFocus='" + filmViewFocus + '\'' +
                ", showDate='" + showDate + '\'' +
                ", showDateView='" + showDateView + '\'' +
                ", filmCare=" + filmCare +
                ", isCare='" + isCare + '\'' +
                ", filmSight='" + filmSight + '\'' +
                ", filmType='" + filmType + '\'' +
                ", filmDeartion='" + filmDeartion + '\'' +
                ", filmShowDate='" + filmShowDate + '\'' +
                ", filmLang='" + filmLang + '\'' +
                ", filmDesc='" + filmDesc + '\'' +
                ", filmState='" + filmState + '\'' +
                ", eventCode='" + eventCode + '\'' +
                ", eventPrice='" + eventPrice + '\'' +
                ", eventIsSatart='" + eventIsSatart + '\'' +
                ", eventType='" + eventType + '\'' +
                ", eventGroupNum='" + eventGroupNum + '\'' +
                ", bookNum='" + bookNum + '\'' +
                ", bookPrice='" + bookPrice + '\'' +
                '}';
    }
}
