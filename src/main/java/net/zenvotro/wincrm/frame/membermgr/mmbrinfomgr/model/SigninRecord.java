package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model;

/**
 * Plain holder for one row of the AudiA3_signin table: a member's sign-in at one station. It
 * validates nothing and keeps every value as given, nulls included.
 */
public class SigninRecord {

    /**
     * Position of the record in the server list. Set only by the constructor; nothing reads it back.
     */
    private int serial;
    private String signinId;
    private String userId;
    private String status;
    private String stationId;
    private String signinDate;
    private String typeId;
    private String typeName;

    public SigninRecord() {

    }

    public SigninRecord(int serial, String signinId, String userId, String status,
                        String stationId, String signinDate, String typeId, String typeName) {
        super();
        this.serial = serial;
        this.signinId = signinId;
        this.userId = userId;
        this.status = status;
        this.stationId = stationId;
        this.signinDate = signinDate;
        this.typeId = typeId;
        this.typeName = typeName;
    }

    /**
     * The key of the row: the server's sign-in id, the value stored in the signin_id column.
     */
    public String getId() {
        return signinId;
    }

    public String getSigninId() {
        return signinId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public String getStationId() {
        return stationId;
    }

    public String getSigninDate() {
        return signinDate;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }
}
