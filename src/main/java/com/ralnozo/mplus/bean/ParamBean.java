/*
 * Data holder for the values handed to an H5 page: login token, versions, cinema, member, location
 * and display fields. Every field is a String, numbers and flags included, and stays null until
 * its setter is called; nothing here checks or converts a value.
 */
package com.ralnozo.mplus.bean;

/**
 * 传给H5页面的参数
 */
public class ParamBean {

    private String token;
    private String version;
    private String cinemaCode;
    private String cinemaName;
    /**
     * Coordinates kept as text; no range or format is checked here.
     */
    private String lon;
    private String lat;
    private String locationCity;
    /**
     * A string, not a boolean, so any text may be stored and readers must agree on its values.
     */
    private String locationSuccess;
    /**
     * Address parts, set one by one; nothing here ties them to lon and lat or to each other.
     */
    private String city;
    private String country;
    private String district;
    private String province;
    private String street;
    private String streetNumber;
    private String memberCode;
    /**
     * Accessors keep the lower-case first letter, getcVersion and getoS, not getCVersion and
     * getOS; code that finds them by name must use these spellings.
     */
    private String cVersion;
    private String oS;
    private String logo;
    private String redpoint;
    private String movieCode;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCinemaCode() {
        return cinemaCode;
    }

    public void setCinemaCode(String cinemaCode) {
        this.cinemaCode = cinemaCode;
    }

    public String getCinemaName() {
        return cinemaName;
    }

    public void setCinemaName(String cinemaName) {
        this.cinemaName = cinemaName;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public String getLocationSuccess() {
        return locationSuccess;
    }

    public void setLocationSuccess(String locationSuccess) {
        this.locationSuccess = locationSuccess;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public void setMemberCode(String memberCode) {
        this.memberCode = memberCode;
    }

    public String getcVersion() {
        return cVersion;
    }

    public void setcVersion(String cVersion) {
        this.cVersion = cVersion;
    }

    public String getoS() {
        return oS;
    }

    public void setoS(String oS) {
        this.oS = oS;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getRedpoint() {
        return redpoint;
    }

    public void setRedpoint(String redpoint) {
        this.redpoint = redpoint;
    }

    public String getMovieCode() {
        return movieCode;
    }

    public void setMovieCode(String movieCode) {
        this.movieCode = movieCode;
    }
}
