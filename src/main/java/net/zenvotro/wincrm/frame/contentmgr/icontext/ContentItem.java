/*
 * Holds the data for one content row: display text, an icon or image URL, the attached
 * DownloadTask and its download-disabled flag, plus read and vote figures that some row views
 * show. Items are ordered by sortKey through compareTo. Two items are equal when they are the same
 * class with the same id, so hash-based collections treat two items with one id as duplicates
 * whatever their other fields hold. The icon and the iconSet flag are kept separately: only
 * setIcon marks an icon as set, and FC4220ItemView checks that flag before using the icon.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.graphics.drawable.Drawable;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.winbase.download.DownloadTask;

public class ContentItem implements Comparable {

    private long id;
    private String sortKey;
    private String title;
    private String url;
    private String category;
    private String source;
    private String note;
    private String description;
    private boolean enabled;
    private Drawable icon;
    private boolean iconSet;
    private String imageUrl;
    private String extraText;
    private DownloadTask task;
    private boolean downloadDisabled;
    private String readStatus;
    private List<JobsLayer> layers;
    private String readCount;
    private int voteCount;

    /**
     * Starts with an empty sort key, so compareByKey does not throw for items that never get one.
     */
    public ContentItem() {
        this.sortKey = "";
        this.extraText = null;
        this.enabled = true;
        this.iconSet = false;
    }

    /**
     * iconSet stays false even though an icon is passed; only setIcon sets it.
     */
    public ContentItem(long uid, String sKey, Drawable img) {
        this.id = uid;
        this.icon = img;
        this.sortKey = sKey;
        this.iconSet = false;
        this.enabled = true;
    }

    public ContentItem(String sKey, Drawable img) {
        this.icon = img;
        this.sortKey = sKey;
        this.iconSet = false;
        this.enabled = true;
    }

    /**
     * iconSet is left at its default of false.
     */
    public ContentItem(long uid) {
        this.id = uid;
        this.sortKey = "";
        this.enabled = true;
    }

    /**
     * Throws IllegalArgumentException when this item's key is null. A null key on the other item
     * makes String.compareTo throw NullPointerException instead. Example: keys "apple" and
     * "banana" give a negative result, so this item sorts first.
     */
    public int compareByKey(ContentItem another) {
        if (this.sortKey == null) {
            throw new IllegalArgumentException();
        }
        return this.sortKey.compareTo(another.getSortKey());
    }

    public String getUrl() {
        return this.url;
    }

    public void setVoteCount(int count) {
        voteCount = count;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIcon(Drawable dra) {
        this.icon = dra;
        this.iconSet = true;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLayers(List<JobsLayer> layers) {
        this.layers = layers;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public void setDownloadDisabled(boolean disabled) {
        this.downloadDisabled = disabled;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isIconSet() {
        return this.iconSet;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    @Override
    public int compareTo(Object arg0) {
        // This is a raw Comparable, so passing anything other than a ContentItem throws
        // ClassCastException.
        return compareByKey((ContentItem) arg0);
    }

    public DownloadTask getTask() {
        return task;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDownloadDisabled() {
        return downloadDisabled;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getNote() {
        return note;
    }

    public void setReadCount(String readCount) {
        this.readCount = readCount;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return this.description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getExtraText() {
        return extraText;
    }

    public String getReadCount() {
        return readCount;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public List<JobsLayer> getLayers() {
        return layers;
    }

    public String getCategory() {
        return category;
    }

    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            assert (false) : "aaa";
        }

        // Comparing with getClass rather than instanceof means a subclass instance never equals a
        // ContentItem with the same id.
        if (o == null || o.getClass() != getClass()) {
            return false;
        } else {
            ContentItem option = (ContentItem) o;
            return this.id == option.id;
        }
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of id. Equal ids always give equal hashes, as equals
        // requires.
        return (int) this.id;
    }
}
