/*
 * Base type for content that can be voted on, collected and shared. It keeps two boolean flags,
 * both false by default, plus the share title, link and summary, and it is Serializable. Post
 * extends it and fills voted, collected and the share link while parsing.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

public class ShareableItem implements Serializable {

    public boolean voted = false;
    public boolean collected = false;

    public String shareTitle;
    public String shareLink;
    public String shareSummary;

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setShareSummary(String shareSummary) {
        this.shareSummary = shareSummary;
    }

    public boolean isCollected() {
        return collected;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareSummary() {
        return shareSummary;
    }
}
