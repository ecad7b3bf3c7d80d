package net.zenvotro.winbase.device;

import android.graphics.drawable.Drawable;

public class AppInfo {
	private String title;
	private String description;
	private String name;
	private boolean selected;
	private String summary = "";
	private Drawable icon;
	/**
	 * 获得应用标题名称
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置应用Icon图标
	 * @param icon
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * 设置应用包名
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置应用是否选中
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 获取应用Icon图标
	 * @return
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * 设置应用标题名称
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 设置应用描述详细
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;

	}

}
