/*
 * A location query whose fields are all mapped to JSON through @JsonField. Every field defaults to
 * an empty string except size, which is "200", and page, which is "1".
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

public class LocationParams {

	@JsonField
	public String latitude = "";

	@JsonField
	public String longitude = "";
	
	@JsonField
	public String address = "";
	
	@JsonField
	public String keyword = "";
	
	@JsonField
	public String size = "200";

	@JsonField
	public String page = "1";
	
	@JsonField
	public String sort = "";

	/**
	 * Stores the coordinates as decimal text, so 116.4 becomes "116.4", and the location text as
	 * keyword. Longitude comes before latitude in the parameters, and both are printed to standard
	 * output.
	 */
	public static LocationParams create(String location, double longi, double lati) {
		LocationParams locationParams = new LocationParams();
		locationParams.latitude = String.valueOf(lati);
		locationParams.longitude = String.valueOf(longi);
		locationParams.keyword = location;
		System.out.println(locationParams.latitude);
		System.out.println(locationParams.longitude);
		return locationParams;
	}

}
