/*
 * Uploads one diagnostic log record under protocol type 446, taking its content from one of four
 * info objects. buildBody names the file after the current time, then adds a "subtype" code and
 * the fields of the first non-null object, checking app, box, device and download sync in that
 * order. sendForced sends the body both as the text part and as the byte payload through the
 * inherited protocol manager. The four nested classes are plain holders, filled by their setters
 * before the request is built.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.TimeUtils;

public class LogUpload extends BaseRequest {
	/**
	 * Kept apart from the inherited appInfo field, which sendForced reads the app key from.
	 */
	private AppInfo appInfo2;
	private BoxInfo boxInfo;
	private DeviceInfo deviceInfo;
	private DownloadSync downloadSync;

	public LogUpload(Context context, AppInfo appInfo, BoxInfo boxInfo,
			DeviceInfo deviceInfo, DownloadSync downloadSync) {
		super(context);

		this.appInfo2 = appInfo;
		this.boxInfo = boxInfo;
		this.deviceInfo = deviceInfo;
		this.downloadSync = downloadSync;

		this.protocolType = 446;
	}

	@Override
	public void onResult(int errorCode, ResponseParser response, String msg) {
		if (response.error == 0) {

		} else if (response.error == 4466) {

		}
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		JSONObject node = new JSONObject();
		try {
			// Colons in the formatted time are replaced by underscores and ".log" is appended, so
			// a time text such as 12:30:45 gives 12_30_45.log.
			String path = TimeUtils.formatTime(System.currentTimeMillis())
					.replace(":", "_")
					+ ".log";
			node.put("uploadFile", path);
			// uploadFileData holds the formatted time text itself, not file content, and it comes
			// from a second clock read.
			node.put("uploadFileData",
					TimeUtils.formatTime(System.currentTimeMillis()));
			node.put("uploadFileName", path);

			// Only the first non-null object is sent, so passing several info objects still yields
			// a single subtype, with app info taking precedence.
			if (appInfo2 != null) {
				node.put("subtype", "4463");
				node.put("apnsToken", appInfo2.getApnsToken());
				node.put("appVersion", appInfo2.getAppVersion());
				node.put("svnVersion", appInfo2.getSvnVersion());
				node.put("naviURL", appInfo2.getNaviUrl());
				node.put("platform", appInfo2.getPlatform());
				node.put("group", appInfo2.getGroup());
				node.put("src", appInfo2.getSrc());
				node.put("currentAccount", appInfo2.getCurrentAccount());
				node.put("lastCrashView", appInfo2.getLastCrashView());
				// lastCrashLog is sent as an empty string whatever the app info holds.
				node.put("lastCrashLog", "");

			} else if (boxInfo != null) {
				node.put("subtype", "4461");
				node.put("ssid", boxInfo.getSsid());
				node.put("boxType", boxInfo.getBoxType());
				node.put("remindTime", boxInfo.getRemindTime());
				node.put("naviFileInfo", boxInfo.getNaviFileInfo());
				node.put("jsonStrOf398", boxInfo.getJsonStrOf398());

			} else if (deviceInfo != null) {
				node.put("subtype", "4462");
				node.put("identity", deviceInfo.getIdentity());
				node.put("lang", deviceInfo.getLang());
				node.put("ipAddress", deviceInfo.getIpAddress());
				node.put("remindSpace", deviceInfo.getRemindSpace());
				node.put("deviceType", deviceInfo.getDeviceType());
				node.put("OSVersion", deviceInfo.getOsVersion());

			} else if (downloadSync != null) {
				node.put("subtype", "4464");
				node.put("arrDownloadResource",
						downloadSync.getDownloadResources());
				node.put("sync302Result", downloadSync.getSync302Result());
			}

		} catch (Exception ex) {
			Logger.timeTraceArgs(TAG, ex.getMessage());
		}

		// When all four info objects are null, the logged and returned body carries only the three
		// upload file keys and no subtype.
		Logger.debugObjects(TAG, node.toString());
		return node.toString();
	}

	@Override
	public void sendForced() {
		// The key comes from the inherited appInfo, not from appInfo2.
		String appKey = this.appInfo.getAppKey();
		// buildBody runs twice, once for the text and once for the bytes, and each call reads the
		// clock again. getBytes uses the platform default charset, which is UTF-8 on Android.
		this.protocolManager.sendBytesRequest(this.protocolId, this.protocolType,
				appKey, this.buildBody(), this.buildBody().getBytes(), true);
	}

	/**
	 * Holder for the app-level fields that are sent under subtype 4463.
	 */
	public static class AppInfo {
		private String apnsToken;
		private String appVersion;
		private String svnVersion;
		private String naviUrl;
		private String platform;
		private String group;
		private String src;
		private String currentAccount;
		private String lastCrashView;

		public String getApnsToken() {
			return apnsToken;
		}

		public void setApnsToken(String apnsToken) {
			this.apnsToken = apnsToken;
		}

		public String getAppVersion() {
			return appVersion;
		}

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		public String getSvnVersion() {
			return svnVersion;
		}

		public void setSvnVersion(String svnVersion) {
			this.svnVersion = svnVersion;
		}

		public String getNaviUrl() {
			return naviUrl;
		}

		public void setNaviUrl(String naviUrl) {
			this.naviUrl = naviUrl;
		}

		public String getPlatform() {
			return platform;
		}

		public void setPlatform(String platform) {
			this.platform = platform;
		}

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		public String getCurrentAccount() {
			return currentAccount;
		}

		public void setCurrentAccount(String currentAccount) {
			this.lastCrashView = currentAccount;
		}

		public String getLastCrashView() {
			return lastCrashView;
		}

	}

	/**
	 * Holder for the device fields that are sent under subtype 4462; each getter returns null
	 * until its setter has been called.
	 */
	public static class DeviceInfo {
		private String identity;
		private String lang;
		private String ipAddress;
		private String remindSpace;
		private String deviceType;
		private String osVersion;

		public String getLang() {
			return lang;
		}

		public String getIdentity() {
			return identity;
		}

		public void setIdentity(String identity) {
			this.identity = identity;
		}

		public String getIpAddress() {
			return ipAddress;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		public String getRemindSpace() {
			return remindSpace;
		}

		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public void setRemindSpace(String remindSpace) {
			this.remindSpace = remindSpace;
		}

		public String getOsVersion() {
			return osVersion;
		}

		public void setDeviceType(String deviceType) {
			this.deviceType = deviceType;
		}

		public void setOsVersion(String osVersion) {
			this.osVersion = osVersion;
		}
	}

	/**
	 * Holder for the box fields that are sent under subtype 4461.
	 */
	public static class BoxInfo {
		private String ssid;
		private String boxType;
		private String remindTime;
		private String naviFileInfo;
		private String jsonStrOf398;

		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public String getBoxType() {
			return boxType;
		}

		public void setBoxType(String boxType) {
			this.boxType = boxType;
		}

		public String getRemindTime() {
			return remindTime;
		}

		public void setRemindTime(String remindTime) {
			this.remindTime = remindTime;
		}

		public String getNaviFileInfo() {
			return naviFileInfo;
		}

		public void setNaviFileInfo(String naviFileInfo) {
			this.naviFileInfo = naviFileInfo;
		}

		public String getJsonStrOf398() {
			return jsonStrOf398;
		}

		public void setJsonStrOf398(String jsonStrOf398) {
			this.jsonStrOf398 = jsonStrOf398;
		}
	}

	/**
	 * Holder for the download-sync data sent under subtype 4464. The resource array is stored and
	 * returned by reference, so later changes to the caller's array show up in the body.
	 */
	public static class DownloadSync {
		private String[] downloadResources;
		private String sync302Result;

		public void setSync302Result(String sync302Result) {
			this.sync302Result = sync302Result;
		}

		public void setDownloadResources(String[] downloadResources) {
			this.downloadResources = downloadResources;
		}

		public String[] getDownloadResources() {
			return downloadResources;
		}

		public String getSync302Result() {
			return sync302Result;
		}
	}
}
