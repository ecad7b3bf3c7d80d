package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

/**
 * Product shown on the product info page (FC_3140), passed to it as the "ItemData" extra. A plain
 * holder: every field starts null.
 */
public class ItemData implements Serializable {
	public String id;
	public String name;
	public String title;
	public String imageUrl;
	public String summary;
	public String brand;
	public String origin;
	public String barcode;
	public String vendor;
	public String series;
	public String category;
	public String model;
	public String price;
	public String usage;
	public String remark;
	public String detail;
	public String buyUrl;
}
