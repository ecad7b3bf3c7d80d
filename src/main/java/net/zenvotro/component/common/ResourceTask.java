/*
 * Plain holder for one download task: its URL, its title, the tree item it belongs to, a progress
 * value and a file size set separately.
 */
package net.zenvotro.component.common;

import net.zenvotro.component.resmgr.tree.TreeItem;

public class ResourceTask {

    public String url;

    public String title;
    
    public TreeItem resource;
    
    /**
     * Starts at 0 and is public as well as exposed through the getter and setter, so both kinds of
     * access change the same value.
     */
    public int progress = 0;

    private long fileSize;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileSize(long size) {
        fileSize = size;
    }

    public void setTitle(String title) {
        this.title = title;

    }

    public void setResource(TreeItem item) {
        this.resource = item;
    }
    
    public TreeItem getResource() {
        return resource;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

}
