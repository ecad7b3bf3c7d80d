/*
 * Builds the app's directory strings once, when the class is first loaded, from StorageHelper
 * results; each ends with a separator so file names can be appended. Fields initialise from top to
 * bottom, so appRootDir must stay above biresDir, which reads it.
 */
package net.zenvotro.winbase.constant;

import java.io.File;

public class StoragePaths {
	public static String homeDir = StorageHelper.getHomeDir();
	public final static String externalRoot = StorageHelper.getExternalStoragePath();
	/**
	 * For example, externalRoot "/sdcard" and homeDir "wincrm" give "/sdcard/wincrm/". Reassigning
	 * homeDir later does not rebuild this path or any path below.
	 */
	public final static String appRootDir = externalRoot + File.separator + homeDir+File.separator;
	public final static String imagesDir = appRootDir+"images"+File.separator;
	public final static String videosDir = appRootDir+"videos"+File.separator;
	public final static String audiosDir = appRootDir+"audios"+File.separator;
	public final static String filesDir = appRootDir+"files"+File.separator;
	public final static String appsDir = appRootDir+"apps"+File.separator;
	public final static String thumbsDir = appRootDir+"thumbs"+File.separator;
	public final static String websDir = appRootDir+"webs"+File.separator;
	public final static String assetsImageDir = "assets://bizres"+File.separator+"image"+File.separator;
	public final static String biresDir = StorageHelper.getBiresDir();
	public final static String biresTmpDir = appRootDir+"birestmp"+File.separator;
	public final static String logsDir = appRootDir+"logs"+File.separator;
	public final static String infoDir = appRootDir+"info"+File.separator;
	public final static String adDir = appRootDir+"ad"+File.separator;
	public final static String growthLogDir = imagesDir+"growthlog"+File.separator;
	
}
