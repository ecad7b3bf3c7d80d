/*
 * A mutable holder of a tag's text and its selected flag, read by TagAdapter when it draws a row.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.b;

public class TagItem {
	public boolean selected;
	public String content;
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean getSelected() {
		return this.selected;
	}
	
	public String getContent() {
		return this.content;
	}
}
