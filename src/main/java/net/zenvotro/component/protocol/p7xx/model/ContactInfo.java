/*
 * Plain mutable holder for contact details with no parsing of its own; every field starts null,
 * and name, phone, address and zipCode change only through their setters.
 */
package net.zenvotro.component.protocol.p7xx.model;

public class ContactInfo {

    private String name;
    private String phone;
    private String address;
    private String zipCode;
    private String remark;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * No setter in this class assigns remark, so this returns null for objects built here.
     */
    public String getRemark() {
        return remark;
    }


}
