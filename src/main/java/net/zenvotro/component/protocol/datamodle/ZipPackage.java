package net.zenvotro.component.protocol.datamodle;

/**
 * A topic entry with its packed zip file, posted by TopicPost (protocol 447). ZipDownloader sets
 * the file path; the other values stay null.
 */
public class ZipPackage {
	private String topicId;
	private String latitude;
	private String longitude;
	private String place;
	private String description;
	private String sapCode;
	private String filePath;

	public String getTopicId() {
		return topicId;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getPlace() {
		return place;
	}

	public String getDescription() {
		return description;
	}

	public String getSapCode() {
		return sapCode;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
