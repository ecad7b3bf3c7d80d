package net.zenvotro.component.protocol.datamodle;

/**
 * Catalogue item found for a barcode (protocol 439, BarcodeItemQuery). It is the ItemData that the
 * product info page shows, plus the catalogue keys that page does not show.
 */
public class ProductItem extends ItemData {
	public String treeCode;
	public String resSubUrl;
	public String serialDesc;
	public String prodCode;
	public String sapCode;
	public String guideUrl;
	public String mix;
}
