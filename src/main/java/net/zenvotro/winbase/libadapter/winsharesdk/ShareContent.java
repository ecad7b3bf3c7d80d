/*
 * Mutable holder for share data (type, text, title, summary, links, image and thumbnail paths,
 * media URLs, description), filled through setters before sharing. type starts at 0 and has no
 * accessor.
 */
package net.zenvotro.winbase.libadapter.winsharesdk;

import java.util.ArrayList;

/**
 * 分享的时候需要用到数据
 * 
 *
 */
public class ShareContent {

    /**
     * 分享类型
     */
    private int type = 0;
    /**
     * 分享图片指定的路径
     */
    private String imagePath;
    /**
     * 分享指定的链接
     */
    private String url;
    /**
     * 概述
     */
    private String summary;
    /**
     * 文本
     */
    private String text;
    /**
     * 标题
     */
    private String title;
    /**
     * 图片列表
     */
    private ArrayList<Image> images;

    private String link;
    /**
     * 缩略图路径
     */
    private String thumbPath;

    private String musicUrl;

    private String videoUrl;

    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * images, musicUrl and videoUrl have getters but no setters, so they stay null on instances
     * filled through this class; callers reading them must handle null.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getLink() {
        return link;
    }
}
