/*
 * Extends NewsItem with a voted flag; the constructor passes header before title to the
 * superclass.
 */
package net.zenvotro.component.protocol.datamodle;

public class Voter extends NewsItem {
    public boolean voted = false;

    public Voter(String name, String title, String header, boolean voted) {
        super(name, header, title, null);
        this.voted = voted;
    }
}
