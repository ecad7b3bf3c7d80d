/*
 * Holds one member's full record as plain fields, filled either all at once through the long
 * constructor or one field at a time with setters after the empty constructor. Every value except
 * the integer serial is stored as text, including dates, points and balance. Nothing here parses,
 * checks or derives values, so callers own the formats.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model;

/**
 * 会员详细信息实体类
 */
public class MemberDetail {
    /**
     * 会员序号
     */
    private int serial;
    /**
     * 会员名称
     */
    private String memberName;
    /**
     * 性别
     */
    private String gender;
    /**
     * 生日
     */
    private String birthday;
    /**
     * 手机
     */
    private String mobile;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 地址
     */
    private String address;
    /**
     * 城市
     */
    private String city;
    /**
     * 省份
     */
    private String province;

    /**
     * 邮编
     */
    private String zipCode;

    /**
     * 卡号
     */
    private String cardNumber;

    /**
     * 卡等级
     */
    private String cardLevel;

    /**
     * 注册时间
     */
    private String joinDate;
    /**
     * 积分
     */
    private String points;
    /**
     * 账户余额
     */
    private String balance;
    /**
     * 备注
     */
    private String remark;
    /**
     * 创建时间
     */
    private String createTime;
    /**
     * 更新时间
     */
    private String updateTime;
    /**
     * 创建人
     */
    private String creator;

    /**
     * Leaves every field at its default (0 for serial, null for the rest) until setters fill them.
     */
    public MemberDetail() {

    }

    /**
     * Nineteen arguments, eighteen of them Strings in a row, are copied straight into fields of
     * the same name. Swapping two text arguments compiles without error, so the call order must
     * match this list exactly.
     */
    public MemberDetail(int serial, String memberName, String gender, String birthday,
                        String mobile, String email, String address, String city, String province,
                        String zipCode, String cardNumber, String cardLevel, String joinDate,
                        String points, String balance, String remark, String createTime,
                        String updateTime, String creator) {
        super();
        this.serial = serial;
        this.memberName = memberName;
        this.gender = gender;
        this.birthday = birthday;
        this.mobile = mobile;
        this.email = email;
        this.address = address;
        this.city = city;
        this.province = province;
        this.zipCode = zipCode;
        this.cardNumber = cardNumber;
        this.cardLevel = cardLevel;
        this.joinDate = joinDate;
        this.points = points;
        this.balance = balance;
        this.remark = remark;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.creator = creator;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Birthday is kept as given; no date format is enforced, so any text or null passes through.
     */
    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardLevel() {
        return cardLevel;
    }

    public void setCardLevel(String cardLevel) {
        this.cardLevel = cardLevel;
    }

    /**
     * The join date is plain text like the other dates, so sorting or comparing it depends on the
     * format callers store.
     */
    public String getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    /**
     * Points are returned as stored text; a caller doing arithmetic must parse them and handle
     * null or non-numeric values itself.
     */
    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    /**
     * The balance is also text, so decimal places and currency handling are whatever the caller
     * stored.
     */
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Nothing here stamps the creation or update times; they change only when a caller passes new
     * values in.
     */
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
