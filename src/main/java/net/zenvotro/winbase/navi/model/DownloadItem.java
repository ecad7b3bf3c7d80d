/*
 * Describes one downloadable resource announced by the server: where to fetch it, how to check and
 * name it, when it may be fetched and until when it is valid. parse reads only the keys present in
 * a JSON object, and several values are derived from the url it has already read, so the order of
 * the reads matters. Fields parse never reads, such as category, state, startMillis, endMillis,
 * checkTime, completed, progress and unzipDir, are left for other code to set. isExpired works
 * from the validity string that parse stores.
 */
package net.zenvotro.winbase.navi.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadItem {
	private static final String TAG = DownloadItem.class.getSimpleName();
	
    public String id;
    public int type = 1; // 菜单类型
    public String category; // 下载类别
    public int fileType = 99;// 文件类型
    public String info; // 名称
    public String desc; // 描述
    public int version = 0; // 版本号
    public String url; // 下载路径
    public String md5; // 下载资源MD5值
    public List<String> thumbnails = new ArrayList<String>(); // 缩略图
    public int networkType = 0; // 网络标志
    public long activeTime = 0; // 激活时间
    public String validity; // 有效期
    public long validityTime; // 有效期时间
    public int startTime = -1; // 工作时间起始点
    public int endTime = -1; // 工作时间终点
    public String dst; // 目标路径
    public String replace; // 重命名
    public String vendor; // 区分客户端对应资源
    public String longPress; // 长按2D码
    public String tag;
    public int state;

    public long startMillis = 0; // 工作开始时间点
    public long endMillis = 0; // 工作结束时间点

    public long checkTime = 0;

    public int encrypt = 0; // 加密标志
    public String salt; // 秘钥
    public int length; // 文件长度
    
    public int size = 0; // 长链接message资源数量
    public long completed = 0; // downloaded bytes (res_completed)
    public long progress = 0; // percent done (res_progress)
    public String unzipDir; // folder the package unzips to (res_unzip_dir)
	public String extra;
	
	public String effect = null; // 升级效果

	/**
	 * Returns -1 for a missing or blank validity; otherwise returns TimeUtils.parseTime of the
	 * trimmed text.
	 */
	private long validityMillis() {
		if (validity != null && !"".equals(validity.trim())) {
			return TimeUtils.parseTime(validity.trim());
		}

		return -1;
	}

	public void parse(String jsonInfo) {
		try {
			JSONObject itemJson = new JSONObject(jsonInfo);

			if (itemJson.has("id")) {
				this.id = itemJson.getString("id");
			}
			if (itemJson.has("type")) {
				this.type = itemJson.getInt("type");
			}
			if (itemJson.has("info")) {
				this.info = itemJson.getString("info");
			}
			if (itemJson.has("desc")) {
				this.desc = itemJson.getString("desc");
			}
			if (itemJson.has("version")) {
				this.version = itemJson.getInt("version");
			}
			if (itemJson.has("url")) {
				this.url = itemJson.getString("url");
			}
			// Only the presence of "ft" matters: its value is ignored and the type is derived from
			// url, which must already have been read above.
			if (itemJson.has("ft")) {
				this.fileType = ApkInfoUtils.getFileType(null,
						Uri.parse(this.url));
			}
			if (itemJson.has("md5")) {
				this.md5 = itemJson.getString("md5");
			}
			String thumbPath = "";
			if (itemJson.has("thumbnail")) {
				JSONArray jsonArray = itemJson.getJSONArray("thumbnail");
				// Thumbnails are resolved against url's directory: url "a/b/pkg.zip" with
				// thumbnail "t.png" gives "a/b/t.png", and a url without a separator gives
				// "/t.png". url must already be set here; otherwise the exception ends parsing.
				if (this.url.contains(File.separator)) {
					thumbPath = this.url.substring(0,
							this.url.lastIndexOf(File.separator));
				}
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int index = 0; index < jsonArray.length(); index++) {
						// Each element is cast to JSONObject; any other element type throws and
						// stops parsing.
						JSONObject json = (JSONObject) jsonArray.get(index);
						if (json != null && json.has("url")) {
							String url = json.getString("url");
							if (!TextUtils.isEmpty(url)) {
								this.thumbnails.add(thumbPath + File.separator
										+ url);
							}
						}
					}
				}
			}
			if (itemJson.has("nw")) {
				this.networkType = itemJson.getInt("nw");
			}
			if (itemJson.has("time")) {
				this.activeTime = TimeUtils.parseTime(itemJson.getString("time"));
			}
			if (itemJson.has("twin")) {
				JSONArray jsonArray = itemJson.getJSONArray("twin");
				if (jsonArray != null && jsonArray.length() > 0) {
					// Each entry overwrites the previous one, so only the last start and last end
					// seen survive: [{start: 8, end: 12}, {start: 14}] leaves startTime 14 and
					// endTime 12.
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject json = (JSONObject) jsonArray.get(index);
						if (json != null && json.has("start")) {
							this.startTime = json.getInt("start");
						}
						if (json != null && json.has("end")) {
							this.endTime = json.getInt("end");
						}
					}
				}
			}
			if (itemJson.has("dst")) {
				this.dst = itemJson.getString("dst");
			}
			if (itemJson.has("replace")) {
				this.replace = itemJson.getString("replace");
				// The extension comes from url: an empty replace becomes a random UUID plus that
				// extension, and a name not ending in the extension gets it appended after a dot.
				String extension = FileUtil.getFileExtension(this.url);
				if (TextUtils.isEmpty(this.replace)) {
					this.replace = UUID.randomUUID().toString() + "."
							+ extension;
				} else if (!this.replace.endsWith(extension)) {
					this.replace = this.replace + "." + extension;
				}
			}
			if (itemJson.has("vendor")) {
				this.vendor = itemJson.getString("vendor");
			}
			if (itemJson.has("encrypt")) {
				this.encrypt = itemJson.getInt("encrypt");
			}
			if (itemJson.has("salt")) {
				this.salt = itemJson.getString("salt");
			}
			
			if (itemJson.has("length")) {
				this.length = itemJson.getInt("length");
			}
			
			if (itemJson.has("tag")) {
				this.tag = itemJson.getString("tag");
			}
			
			if (itemJson.has("size")) {
				this.size = itemJson.getInt("size");
			}
			
			if (itemJson.has("validity")) {
				this.validity = itemJson.getString("validity");
			}
			
			if (itemJson.has("longpress")) {
				this.longPress = itemJson.getString("longpress");
			}
			
			if (itemJson.has("effect")) {
				this.effect = itemJson.optString("effect");
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

	public boolean isExpired() {
		long mills = validityMillis();
		// Only a positive validity time can expire an item, so a blank validity never expires;
		// otherwise the item counts as expired from that instant onward.
		if (mills > 0 && Calendar.getInstance().getTimeInMillis() >= mills) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("id:" + id + "\n");
		result.append("category:" + category + "\n");
		result.append("file type:" + fileType + "\n");
		result.append("Info:" + info + "\n");
		result.append("description: " + desc + "\n");
		result.append("version: " + version + "\n");
		result.append("download url:" + url + "\n");

		if (thumbnails.size() > 0) {
			for (String thumbNail : thumbnails) {
				result.append("thumbnail:" + thumbNail + "\n");
			}
		}

		result.append("network type:" + networkType + "\n");
		result.append("active time:" + TimeUtils.formatTime(activeTime) + "\n");
		result.append("start time:" + startTime + "\n");
		result.append("end time:" + endTime + "\n");
		result.append("destination:" + dst + "\n");
		result.append("replace:" + replace + "\n");
		result.append("vendor:" + vendor + "\n");

		return result.toString();
	}
}
