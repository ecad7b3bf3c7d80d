/*
 * Holds a video's title, URL, cover URL and duration as strings; title and URL have getters and
 * setters, while cover URL and duration have only setters.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

public class VideoInfo {
	private String title;
	private String url;
	private String coverUrl;
	private String duration;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
