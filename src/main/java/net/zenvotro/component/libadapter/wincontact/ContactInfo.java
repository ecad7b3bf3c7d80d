/*
 * Collects a contact's name, main phone and a list of typed entries, built up by setters and
 * addEntry before being handed on for saving.
 */
package net.zenvotro.component.libadapter.wincontact;

import java.util.ArrayList;
import java.util.List;

public class ContactInfo {

    private String name;

    private String phone;

    private List<ContactEntry> entries;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null entries are dropped, and the list is only created on the first non-null entry, so it
     * stays null while no entry has been added.
     */
    public void addEntry(ContactEntry entry) {
        if (null != entry) {
            if (null == this.entries) {
                this.entries = new ArrayList<ContactEntry>();
            }
            this.entries.add(entry);
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
