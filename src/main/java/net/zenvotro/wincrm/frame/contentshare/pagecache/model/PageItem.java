/*
 * Holds one page's name, title, sound and optional Questionnaire as read by PageIndex; any of them
 * is null when the index omits that key.
 */
package net.zenvotro.wincrm.frame.contentshare.pagecache.model;

import java.io.Serializable;

public class PageItem implements Serializable{
    private String name;
    private String title;
    private String sound;
    private Questionnaire questionnaire;

    public PageItem(String name, String title, String sound, Questionnaire questionnaire) {
        this.name = name;
        this.title = title;
        this.sound = sound;
        this.questionnaire = questionnaire;
    }
}
