/*
 * Holds nine string properties of one record behind getter and setter pairs, with no parsing or
 * checks, so each getter returns exactly what its setter last received, or null if it was never
 * called.
 */
package net.zenvotro.component.protocol.datamodle;

public class DetailRecord {
    /**
     * The id plays no part in equality; the class keeps Object's identity-based equals.
     */
    private String id;
    private String name;
    private String code;
    private String image;
    private String description;
    /**
     * Start and end times are plain strings; no format, and no order between the two, is enforced
     * here.
     */
    private String startTime;
    private String endTime;
    private String address;
    private String phone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
