/*
 * Holds a shorter member record: an integer level plus nine text fields, set together by the long
 * constructor or one at a time with setters after the empty one. No values are checked or
 * converted.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model;

public class MemberSummary {

    private int level;

    public MemberSummary() {

    }

    /**
     * Ten arguments, nine of them consecutive Strings, so two swapped text values compile
     * silently; keep the call order matching this list.
     */
    public MemberSummary(int level, String name, String phone, String email,
                         String cardNumber, String status, String joinDate, String remark,
                         String createTime, String updateTime) {
        super();
        this.level = level;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.cardNumber = cardNumber;
        this.status = status;
        this.joinDate = joinDate;
        this.remark = remark;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    /**
     * Declared after the constructor, but declaration order has no effect: these fields have no
     * initializers and get only the values the constructor or setters give them.
     */
    private String name;
    private String phone;
    private String email;
    private String cardNumber;
    /**
     * Status is free text; no set of allowed values is checked here.
     */
    private String status;
    private String joinDate;
    private String remark;
    private String createTime;
    private String updateTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
