/*
 * Serializable data holder for one cinema's details. Every field is a String with a plain getter
 * and setter and no checks, so callers must parse values such as seat and parking counts.
 */
package com.ralnozo.mplus.bean;

import java.io.Serializable;

/**
 * Without an explicit serialVersionUID the runtime derives one from the class shape, so adding or
 * removing fields stops instances serialized before the change from being read back.
 */
public class Cinema implements Serializable {

	private String cinemaAddress;
	private String cinemaName;
	/**
	 * The field and its accessors share the spelling cinemCode, so anything that matches by name
	 * must use it exactly.
	 */
	private String cinemCode;
	private String cinemaDesc;// 影院简介
	private String cinemaShortName;// 影院简称
	private String cinemaBusInfo;// 影院交通 地图
	private String movieCode;
	/**
	 * Held as text like the other counts. A value such as "120" needs Integer.parseInt, which
	 * throws NumberFormatException on empty or non-numeric text.
	 */
	private String cinemaSeatNum;// 影院坐席数量
	private String cinemaMap;// 地图
	private String cinemaParkNum;// 停车位数设备
	private String cinemaShopHours;// 影院营业时间
	private String cinemaState;// 影院状态
	private String cinemaLinkman;// 联系人
	private String cinemaTel;// 联系电话
	private String cinemaLogPath;//影院图片

	/**
	 * Getters return the stored reference and setters overwrite it. Null is accepted and returned
	 * unchanged.
	 */
	public String getCinemaAddress() {
		return cinemaAddress;
	}

	public void setCinemaAddress(String cinemaAddress) {
		this.cinemaAddress = cinemaAddress;
	}

	public String getCinemaName() {
		return cinemaName;
	}

	public void setCinemaName(String cinemaName) {
		this.cinemaName = cinemaName;
	}

	public String getCinemCode() {
		return cinemCode;
	}

	public void setCinemCode(String cinemCode) {
		this.cinemCode = cinemCode;
	}

	public String getCinemaDesc() {
		return cinemaDesc;
	}

	public void setCinemaDesc(String cinemaDesc) {
		this.cinemaDesc = cinemaDesc;
	}

	public String getCinemaShortName() {
		return cinemaShortName;
	}

	public void setCinemaShortName(String cinemaShortName) {
		this.cinemaShortName = cinemaShortName;
	}

	public String getCinemaBusInfo() {
		return cinemaBusInfo;
	}

	public void setCinemaBusInfo(String cinemaBusInfo) {
		this.cinemaBusInfo = cinemaBusInfo;
	}

	public String getMovieCode() {
		return movieCode;
	}

	public void setMovieCode(String movieCode) {
		this.movieCode = movieCode;
	}

	public String getCinemaSeatNum() {
		return cinemaSeatNum;
	}

	public void setCinemaSeatNum(String cinemaSeatNum) {
		this.cinemaSeatNum = cinemaSeatNum;
	}

	public String getCinemaMap() {
		return cinemaMap;
	}

	public void setCinemaMap(String cinemaMap) {
		this.cinemaMap = cinemaMap;
	}

	public String getCinemaParkNum() {
		return cinemaParkNum;
	}

	public void setCinemaParkNum(String cinemaParkNum) {
		this.cinemaParkNum = cinemaParkNum;
	}

	public String getCinemaShopHours() {
		return cinemaShopHours;
	}

	public void setCinemaShopHours(String cinemaShopHours) {
		this.cinemaShopHours = cinemaShopHours;
	}

	public String getCinemaState() {
		return cinemaState;
	}

	public void setCinemaState(String cinemaState) {
		this.cinemaState = cinemaState;
	}

	public String getCinemaLinkman() {
		return cinemaLinkman;
	}

	public void setCinemaLinkman(String cinemaLinkman) {
		this.cinemaLinkman = cinemaLinkman;
	}

	public String getCinemaTel() {
		return cinemaTel;
	}

	public void setCinemaTel(String cinemaTel) {
		this.cinemaTel = cinemaTel;
	}

	public String getCinemaLogPath() {
		return cinemaLogPath;
	}

	public void setCinemaLogPath(String cinemaLogPath) {
		this.cinemaLogPath = cinemaLogPath;
	}

}
