/*
 * Holds one numbered contact detail, with its kind and text, filled in through three setters.
 */
package net.zenvotro.component.libadapter.wincontact;

public class ContactEntry {

    private int index;
    private ContactType type;
    private String value;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

}
