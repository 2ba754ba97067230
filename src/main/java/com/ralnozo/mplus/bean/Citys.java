/*
 * Data holders for cities grouped by initial letter: a Citys group holds a letter and its
 * CitiesBean list, each CitiesBean holds city fields and a CinemaListBean list, and each
 * CinemaListBean holds one cinema record. The nesting is group, then city, then cinema. All three
 * levels are Serializable, which lets a whole group tree be written as one object graph. None of
 * them validates or copies what it is given.
 */
package com.ralnozo.mplus.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The group letter is stored apart from each city's own firstLetter, and nothing keeps the two
 * equal. In the sample both are N.
 */
public class Citys implements Serializable {


    /**
     * firstLetter : N
     * cities : [{"cityCode":"00010003","cityName":"南充市","firstLetter":"N","cinemaList":[{}]}]
     */

    private String firstLetter;
    /**
     * The setter keeps the list reference it is given and the getter returns that same list, so
     * callers that change it change this group. The list stays null until set.
     */
    private List<CitiesBean> cities;

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public List<CitiesBean> getCities() {
        return cities;
    }

    public void setCities(List<CitiesBean> cities) {
        this.cities = cities;
    }

    /**
     * Static so it can be created and serialized without an enclosing Citys instance. A non-static
     * inner class would carry a hidden reference to its outer object.
     */
    public static class CitiesBean implements Serializable {
        /**
         * cityCode : 00010003
         * cityName : 南充市
         * firstLetter : N
         * cinemaList : [{}]
         */

        private String cityCode;
        private String cityName;
        private String firstLetter;
        /**
         * Cinemas of this city. The sample [{}] would give one CinemaListBean whose fields are all
         * null, so a non-empty list does not mean the cinema data is usable.
         */
        private List<CinemaListBean> cinemaList;

        /**
         * The code is a String so leading zeros survive: the sample 00010003 kept as text has
         * eight digits, while parsed as an int it becomes 10003 and no longer matches.
         */
        public String getCityCode() {
            return cityCode;
        }

        public void setCityCode(String cityCode) {
            this.cityCode = cityCode;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getFirstLetter() {
            return firstLetter;
        }

        public void setFirstLetter(String firstLetter) {
            this.firstLetter = firstLetter;
        }

        /**
         * Returns the stored list itself, or null if nothing set it, so check before iterating.
         */
        public List<CinemaListBean> getCinemaList() {
            return cinemaList;
        }

        /**
         * Replaces the list reference. Passing null clears it, and getCinemaList then returns
         * null.
         */
        public void setCinemaList(List<CinemaListBean> cinemaList) {
            this.cinemaList = cinemaList;
        }

        /**
         * Most fields are typed Object and hold whatever value was put there, so callers must
         * check the runtime type before casting. Only delFlag, cinemaCode, cinemaName, fullName,
         * cinemaAddress and distance are Strings.
         */
        public static class CinemaListBean implements Serializable {
            /**
             * id : null
             * remarks : null
             * createBy : null
             * createTime : null
             * updateBy : null
             * updateTime : null
             * delFlag : null
             * cityCode : null
             * movieCode : null
             * cinemaCode : null
             * cinemaLinkId : null
             * cinemaName : 天河城CGV
             * fullName : null
             * cinemaShortName : null
             * cinemaLogPath : null
             * cinemaMap : null
             * cinemaShopHours : null
             * cinemaAddress : 西城天河城4层
             * cinemaLinkman : null
             * cinemaTel : null
             * cinemaState : null
             * cinemaSeatNum : null
             * cinemaParkNum : null
             * cinemaBusInfo : null
             * cinemaDesc : null
             * cinemaNo : null
             * cinemaOrderNo : null
             * limitTicketAmount : null
             * orderTimeOut : null
             * posName : null
             * posType : null
             * posLocation : null
             * pId : null
             * authCode : null
             * silversnetAppkey : null
             * integChargeRule : null
             * useAgreement : null
             * cardAgreement : null
             * protocolName : null
             * appUrl : null
             * logoName : null
             * applicationName : null
             */

            private Object id;
            /**
             * Serializing this bean writes each Object field's value, so any value that is not
             * Serializable makes writing the whole Citys tree fail with NotSerializableException.
             */
            private Object remarks;
            private Object createBy;
            private Object createTime;
            private Object updateBy;
            private Object updateTime;
            /**
             * Typed String although the sample shows null. A String field still holds null when
             * the key is absent or null.
             */
            private String delFlag;
            private Object cityCode;
            private Object movieCode;
            /**
             * cinemaCode, cinemaName and cinemaAddress are the typed fields a caller can read
             * without a cast. In the sample only cinemaName and cinemaAddress carry values.
             */
            private String cinemaCode;
            private Object cinemaLinkId;
            private String cinemaName;
            private String fullName;
            private Object cinemaShortName;
            private Object cinemaLogPath;
            private Object cinemaMap;
            private Object cinemaShopHours;
            private String cinemaAddress;
            private Object cinemaLinkman;
            private Object cinemaTel;
            private Object cinemaState;
            private Object cinemaSeatNum;
            private Object cinemaParkNum;
            private Object cinemaBusInfo;
            private Object cinemaDesc;
            private Object cinemaNo;
            private Object cinemaOrderNo;
            private Object limitTicketAmount;
            private Object orderTimeOut;
            private Object posName;
            private Object posType;
            private Object posLocation;
            private Object pId;
            private Object authCode;
            private Object silversnetAppkey;
            private Object integChargeRule;
            private Object useAgreement;
            private Object cardAgreement;
            private Object protocolName;
            private Object appUrl;
            private Object logoName;
            private Object applicationName;
            /**
             * Not listed in the sample above. It stays null unless something calls setDistance,
             * and because it is a String, any numeric comparison needs parsing first.
             */
            private String distance;

            /**
             * Accessors come in get/set pairs that store and return the value unchanged, with no
             * conversion or checks.
             */
            public String getDistance() {
                return distance;
            }

            public void setDistance(String distance) {
                this.distance = distance;
            }

            /**
             * id is an Object, so comparing two records uses equals of whatever runtime type the
             * value has. A number and its text form, such as 5 and "5", are not equal.
             */
            public Object getId() {
                return id;
            }

            public void setId(Object id) {
                this.id = id;
            }

            public Object getRemarks() {
                return remarks;
            }

            public void setRemarks(Object remarks) {
                this.remarks = remarks;
            }

            /**
             * createTime and updateTime are raw Objects. No date parsing happens here, so callers
             * must convert whatever form arrives.
             */
            public Object getCreateTime() {
                return createTime;
            }

            public void setCreateTime(Object createTime) {
                this.createTime = createTime;
            }

            public Object getUpdateTime() {
                return updateTime;
            }

            public void setUpdateTime(Object updateTime) {
                this.updateTime = updateTime;
            }

            public String getDelFlag() {
                return delFlag;
            }

            public void setDelFlag(String delFlag) {
                this.delFlag = delFlag;
            }

            /**
             * This cinema-level cityCode is an Object, unlike CitiesBean's String cityCode, so
             * comparing the two needs a conversion first.
             */
            public Object getCityCode() {
                return cityCode;
            }

            public void setCityCode(Object cityCode) {
                this.cityCode = cityCode;
            }

            public Object getMovieCode() {
                return movieCode;
            }

            public void setMovieCode(Object movieCode) {
                this.movieCode = movieCode;
            }

            public String getCinemaCode() {
                return cinemaCode;
            }

            public void setCinemaCode(String cinemaCode) {
                this.cinemaCode = cinemaCode;
            }

            public Object getCinemaLinkId() {
                return cinemaLinkId;
            }

            public void setCinemaLinkId(Object cinemaLinkId) {
                this.cinemaLinkId = cinemaLinkId;
            }

            public String getCinemaName() {
                return cinemaName;
            }

            public void setCinemaName(String cinemaName) {
                this.cinemaName = cinemaName;
            }

            public String getFullName() {
                return fullName;
            }

            public void setFullName(String fullName) {
                this.fullName = fullName;
            }

            public Object getCinemaShortName() {
                return cinemaShortName;
            }

            public void setCinemaShortName(Object cinemaShortName) {
                this.cinemaShortName = cinemaShortName;
            }

            /**
             * cinemaLogPath is an Object here but a String in Cinema, so copying it across needs a
             * cast or toString, and toString on a null value throws NullPointerException.
             */
            public Object getCinemaLogPath() {
                return cinemaLogPath;
            }

            public void setCinemaLogPath(Object cinemaLogPath) {
                this.cinemaLogPath = cinemaLogPath;
            }

            public Object getCinemaMap() {
                return cinemaMap;
            }

            public void setCinemaMap(Object cinemaMap) {
                this.cinemaMap = cinemaMap;
            }

            public Object getCinemaShopHours() {
                return cinemaShopHours;
            }

            public void setCinemaShopHours(Object cinemaShopHours) {
                this.cinemaShopHours = cinemaShopHours;
            }

            public String getCinemaAddress() {
                return cinemaAddress;
            }

            public void setCinemaAddress(String cinemaAddress) {
                this.cinemaAddress = cinemaAddress;
            }

            public Object getCinemaLinkman() {
                return cinemaLinkman;
            }

            public void setCinemaLinkman(Object cinemaLinkman) {
                this.cinemaLinkman = cinemaLinkman;
            }

            public Object getCinemaTel() {
                return cinemaTel;
            }

            public void setCinemaTel(Object cinemaTel) {
                this.cinemaTel = cinemaTel;
            }

            public Object getCinemaState() {
                return cinemaState;
            }

            public void setCinemaState(Object cinemaState) {
                this.cinemaState = cinemaState;
            }

            /**
             * Seat and parking counts are Objects. A number stored here may be any Number
             * subclass, so read it through Number rather than casting to one concrete type.
             */
            public Object getCinemaSeatNum() {
                return cinemaSeatNum;
            }

            public void setCinemaSeatNum(Object cinemaSeatNum) {
                this.cinemaSeatNum = cinemaSeatNum;
            }

            public Object getCinemaParkNum() {
                return cinemaParkNum;
            }

            public void setCinemaParkNum(Object cinemaParkNum) {
                this.cinemaParkNum = cinemaParkNum;
            }

            public Object getCinemaBusInfo() {
                return cinemaBusInfo;
            }

            public void setCinemaBusInfo(Object cinemaBusInfo) {
                this.cinemaBusInfo = cinemaBusInfo;
            }

            public Object getCinemaDesc() {
                return cinemaDesc;
            }

            public void setCinemaDesc(Object cinemaDesc) {
                this.cinemaDesc = cinemaDesc;
            }

            public Object getCinemaNo() {
                return cinemaNo;
            }

            public void setCinemaNo(Object cinemaNo) {
                this.cinemaNo = cinemaNo;
            }

            public Object getCinemaOrderNo() {
                return cinemaOrderNo;
            }

            public void setCinemaOrderNo(Object cinemaOrderNo) {
                this.cinemaOrderNo = cinemaOrderNo;
            }

            /**
             * limitTicketAmount and orderTimeOut are untyped too. Nothing here supplies a default,
             * so null means the value was never set.
             */
            public Object getLimitTicketAmount() {
                return limitTicketAmount;
            }

            public void setLimitTicketAmount(Object limitTicketAmount) {
                this.limitTicketAmount = limitTicketAmount;
            }

            public Object getOrderTimeOut() {
                return orderTimeOut;
            }

            public void setOrderTimeOut(Object orderTimeOut) {
                this.orderTimeOut = orderTimeOut;
            }

            public Object getPosName() {
                return posName;
            }

            public void setPosName(Object posName) {
                this.posName = posName;
            }

            public Object getPosType() {
                return posType;
            }

            public void setPosType(Object posType) {
                this.posType = posType;
            }

            public Object getPosLocation() {
                return posLocation;
            }

            public void setPosLocation(Object posLocation) {
                this.posLocation = posLocation;
            }

            /**
             * The accessors are named getPId and setPId. Under JavaBeans rules that property
             * decapitalizes to PId, not pId, so a mapper using accessors and one using fields see
             * different names.
             */
            public Object getPId() {
                return pId;
            }

            public void setPId(Object pId) {
                this.pId = pId;
            }

            public Object getAuthCode() {
                return authCode;
            }

            public void setAuthCode(Object authCode) {
                this.authCode = authCode;
            }

            public Object getCreateBy() {
                return createBy;
            }

            public void setCreateBy(Object createBy) {
                this.createBy = createBy;
            }

            public Object getUpdateBy() {
                return updateBy;
            }

            public void setUpdateBy(Object updateBy) {
                this.updateBy = updateBy;
            }

            /**
             * Like every field, these are written in full when the bean is serialized.
             */
            public Object getSilversnetAppkey() {
                return silversnetAppkey;
            }

            public void setSilversnetAppkey(Object silversnetAppkey) {
                this.silversnetAppkey = silversnetAppkey;
            }

            public Object getIntegChargeRule() {
                return integChargeRule;
            }

            public void setIntegChargeRule(Object integChargeRule) {
                this.integChargeRule = integChargeRule;
            }

            public Object getUseAgreement() {
                return useAgreement;
            }

            public void setUseAgreement(Object useAgreement) {
                this.useAgreement = useAgreement;
            }

            public Object getCardAgreement() {
                return cardAgreement;
            }

            public void setCardAgreement(Object cardAgreement) {
                this.cardAgreement = cardAgreement;
            }

            public Object getProtocolName() {
                return protocolName;
            }

            public void setProtocolName(Object protocolName) {
                this.protocolName = protocolName;
            }

            public Object getAppUrl() {
                return appUrl;
            }

            public void setAppUrl(Object appUrl) {
                this.appUrl = appUrl;
            }

            public Object getLogoName() {
                return logoName;
            }

            public void setLogoName(Object logoName) {
                this.logoName = logoName;
            }

            public Object getApplicationName() {
                return applicationName;
            }

            /**
             * As with every other setter, this stores the reference unchanged, so any type can be
             * passed here.
             */
            public void setApplicationName(Object applicationName) {
                this.applicationName = applicationName;
            }
        }
    }
}
