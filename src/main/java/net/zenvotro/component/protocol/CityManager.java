/*
 * Holds one user row whose nine values are all set in the constructor. There are no setters, so
 * the values cannot change after construction and can only be read back through the getters.
 */
package net.zenvotro.component.protocol;

/**
 * A member user row of the local member store (table AudiA3_User), built by MemberInfoDao from a
 * customer record of the server.
 */
public class CityManager {
    private int id;
    private String userId;
    private String userName;
    private String mobileNumber;
    /**
     * The bind flag is kept as text, so callers compare strings rather than booleans.
     */
    private String isBind;
    private String appRegCode;
    private String two2src;
    private String bindTime;
    /**
     * Like the other time fields, this keeps the text it was given; no parsing or format check is
     * done here.
     */
    private String lastUpdateTime;

    public CityManager(int id, String userId, String userName, String mobileNumber, String isBind,
            String appRegCode, String two2src, String bindTime, String lastUpdateTime) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.mobileNumber = mobileNumber;
        this.isBind = isBind;
        this.appRegCode = appRegCode;
        this.two2src = two2src;
        this.bindTime = bindTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getIsBind() {
        return isBind;
    }

    public String getAppRegCode() {
        return appRegCode;
    }

    public String getTwo2src() {
        return two2src;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }
}
