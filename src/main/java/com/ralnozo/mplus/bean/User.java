/*
 * Holds a member's profile as public String fields with getters, and derives display forms from
 * them: a label for the sex code, and phone numbers with the middle characters masked. Unlike
 * Film, it is not Serializable, and getName can rewrite memberName.
 */
package com.ralnozo.mplus.bean;

/**
 * 用户实体类
 */
public class User {
    public String token;		// 号码token(调用接口时需要)
    public String memberCode;	// 用户编码
    public String memberSex;   // 用户性别
    public String memberName;  // 用户昵称
    public String memberOwner; // 用户姓名
    public String memberPhone; // 用户手机号
    public String memberCredit;// 用户的积分数
    public String memberAddress;//用户的所在地
    public String memberHeadImg;//用户头像地址
    public String memberIdNum;//身份证号
    public String memberBirthday;//出生日期
    public String memberLevel; //会员等级

    public String getToken() {
        return token;
    }

    public String getMemberSex() {
        return memberSex;
    }

    /**
     * Compares each literal against memberSex, so a null code doesn't throw and falls to the last
     * branch: "2" gives 女, "1" gives 男, anything else gives 未选择.
     */
    public String getSex() {
        if("2".equals(memberSex)){
            return "女";
        }else if("1".equals(memberSex)){
            return "男";
        }else {
            return "未选择";
        }
    }
    public String isBinding = "";

    public void setIsBinding(String isBinding) {
        this.isBinding = isBinding;
    }

    public String getIsBinding() {
        return isBinding;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMemberOwner() {
        return memberOwner;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    /**
     * Requires memberPhone to be non-null. Above 8 characters it hides indexes 3 to 6, so
     * "abcdefghijk" becomes "abc****hijk". A phone of exactly 8 characters comes back unmasked,
     * though getName masks it.
     */
    public String getPhone(){
           if(this.memberPhone.length()>8){
               String phone = this.memberPhone.substring(0,3)+"****"+memberPhone.substring(7,memberPhone.length());
               return  phone;
           }else
           return this.memberPhone;
    }
    public String getMemberCredit() {
        return memberCredit;
    }

    public String getMemberAddress() {
        return memberAddress;
    }

    public String getMemberHeadImg() {
        return memberHeadImg;
    }

    /**
     * When memberName is null or empty and the phone is longer than 7 characters, stores the
     * masked phone into memberName, so later getMemberName calls return it too. Concatenating with
     * "" turns a still-null name into the text "null".
     */
    public String getName() {
            if(this.memberName ==null||this.memberName.length() == 0) {
                if (this.memberPhone != null && this.memberPhone.length() > 7) {
                    String phone = this.memberPhone.substring(0, 3) + "****" + memberPhone.substring(7, memberPhone.length());
                    this.memberName = phone ;
                }
            }

            return "" + this.memberName;
    }

    public String getMemberIdNum() {
        return memberIdNum;
    }

    public String getMemberBirthday() {
        return memberBirthday;
    }

    public String getMemberLevel() {
        return memberLevel;
    }

    public String getMemberCode() {
        return memberCode;
    }
}
