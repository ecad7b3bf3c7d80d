/*
 * Kinds of contact detail an entry can carry: phone or email.
 */
package net.zenvotro.component.libadapter.wincontact;

public enum ContactType {

    PHONE,
    EMAIL;
    
}
