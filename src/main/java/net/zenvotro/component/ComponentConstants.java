/*
 * Holds shared constants: two string resource ids, and two image directory paths under the common
 * images directory, each ending in a separator so file names can be appended.
 */
package net.zenvotro.component;

import java.io.File;

import net.zenvotro.winbase.constant.StoragePaths;

public class ComponentConstants {

	// strings资源ID
	public static final int mmbrRegister
			= R.string.mmbr_register;

	public static final int loginLabel
			= R.string.login_label;

	// 墙图片目录
	public static final String photowallDir
			= StoragePaths.imagesDir + "photowall" + File.separator;

	public static final String storepicDir
			= StoragePaths.imagesDir + "storepic" + File.separator;

}
