/*
 * Holds server settings read from one JSON object: endpoint strings, timeouts, encoding and
 * related values, plus a numeric dver. The constructor sets defaults that parse keeps whenever a
 * key is absent, and toString prints the fields one per line. Unlike the TypedBase models, parse
 * does no type check and reads any non-null text.
 */
package net.zenvotro.winbase.navi.model;

import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class ServerConfig {
	private static final String TAG = ServerConfig.class.getSimpleName();
	

	public String id;
	public String url;
	public String platform;
	public String ver;
	public String login;
	public String message;
	public String query;
	public String upload;
	public String longTimeout;
	public String shortTimeout;
	public String encode;
	public String sync;
	public String salt;
	public String smsr;
	public String nsmsr;
	/**
	 * The value "1" holds unless the logintype key is present.
	 */
	public String loginType = "1";
	public String subUrls = null;
	public String distFac;
	/**
	 * This stays -1 unless a digits-only dver value is parsed.
	 */
	public long dver = -1;
	public String navSquare;

	public ServerConfig() {
		// The long timeout defaults to the text of Long.MAX_VALUE, 9223372036854775807, and the
		// short timeout defaults to 3600, both kept as strings.
		this.longTimeout = String.valueOf(Long.MAX_VALUE);
		this.shortTimeout = "3600";
	}

	public void parse(String msg) {
		if (msg == null)
			return;

		try {
			JSONObject j = new JSONObject(msg);
			if (j.has("_id")) {
				this.id = j.getString("_id");
			}

			if (j.has("url")) {
				this.url = j.getString("url");
			}

			if (j.has("platform")) {
				this.platform = j.getString("platform");
			}

			if (j.has("ver")) {
				this.ver = j.getString("ver");
			}

			if (j.has("login")) {
				this.login = j.getString("login");
			}

			if (j.has("message")) {
				this.message = j.getString("message");
			}

			if (j.has("query")) {
				this.query = j.getString("query");
			}
			
			if (j.has("upload")) {
				this.upload = j.getString("upload");
			}

			if (j.has("longtimeout")) {
				this.longTimeout = j.getString("longtimeout");
			}

			if (j.has("shorttimeout")) {
				this.shortTimeout = j.getString("shorttimeout");
			}

			if (j.has("encode")) {
				this.encode = j.getString("encode");
			}

			if (j.has("salt")) {
				this.salt = j.getString("salt");
			}

			if (j.has("sync")) {
				this.sync = j.getString("sync");
			}

			// This value and the next three are trimmed, so " 2 " becomes "2", while the other
			// strings are stored exactly as given.
			if (j.has("smsr")) {
				this.smsr = j.getString("smsr").trim();
			}
			
			if (j.has("logintype")) {
				this.loginType = j.getString("logintype").trim();
			}
			
			if (j.has("suburls")) {
				this.subUrls = j.getString("suburls").trim();
			}

			if (j.has("distfac")) {
				this.distFac = j.getString("distfac").trim();
			}
			
			if(j.has("navSquare")){
				this.navSquare = j.getString("navSquare");
			}

			if(j.has("dver")) {
				String dver = j.getString("dver");
				// Only non-empty, all-digit text is accepted, so "12" gives 12 while "-1" or "1.5"
				// keep the current value. Digits beyond the int range make Integer.valueOf throw,
				// which the catch logs, and nsmsr, read after this, is then not set.
				if(!TextUtils.isEmpty(dver) && TextUtils.isDigitsOnly(dver)) {
					this.dver = Integer.valueOf(dver);
				}
			}

			if(j.has("nsmsr")) {
				this.nsmsr = j.getString("nsmsr");
			}
			
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

	@Override
	public String toString() {
		// Every field is listed except id and url.
		String str = "";
		str += "platform: " + this.platform + "\n";
		str += "ver: " + this.ver + "\n";
		str += "login: " + this.login + "\n";
		str += "message: " + this.message + "\n";
		str += "query: " + this.query + "\n";
		str += "upload: " + this.upload + "\n";
		str += "longtimeout: " + this.longTimeout + "\n";
		str += "shorttimeout: " + this.shortTimeout + "\n";
		str += "encode: " + this.encode + "\n";
		str += "salt: " + this.salt + "\n";
		str += "sync: " + this.sync + "\n";
		str += "smsr: " + this.smsr + "\n";
		str += "logintype: " + this.loginType + "\n";
		str += "suburls: " + this.subUrls + "\n";
		str += "distfac: " + this.distFac + "\n";
		str += "dver: " + this.dver + "\n";
		str += "nsmsr: " + this.nsmsr + "\n";
		str += "navSquare: " + this.navSquare + "\n";
		return str;
	}
}
