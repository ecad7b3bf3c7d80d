/*
 * Plain Serializable bag of adapter switches, identifiers, version numbers and a channel list, all
 * public and mutable fields.
 */
package net.zenvotro.winbase.libadapter.settings;

import java.io.Serializable;
import java.util.ArrayList;

public class AdapterSettings implements Serializable
{
    public boolean enabled;

    public boolean sandbox;

    public String packageName;

    public boolean debug;

    public boolean logEnabled;

    public String appName;

    public int buildNumber;

    public int versionCode;

    public int minVersion;

    public String appId;

    public ArrayList<String> channels;
}
