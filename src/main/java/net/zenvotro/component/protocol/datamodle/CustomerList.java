/*
 * Parses a response holding a count and an array of customers, each element handed to
 * CustomerInfo2 as a string. The list is assigned only after every element has been built, so a
 * missing or empty array, or a JSONException inside the loop, leaves customers null while count
 * may already be set.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class CustomerList {

	private final static String TAG = CustomerList.class.getSimpleName();
	
	public int count;
	public List<CustomerInfo2> customers;
	
	public CustomerList(String content) {
		try
		{
			JSONObject obj = new JSONObject(content);
			if (obj.has("count"))
			{
				setCount(obj.getInt("count"));
			}
			if (obj.has("customers"))
			{
				JSONArray customerArray = obj.getJSONArray("customers");
				if (customerArray != null) {
					int customerCount = customerArray.length();
					if (customerCount > 0) {
						List<CustomerInfo2> customers = new ArrayList<CustomerInfo2>();
						for (int i = 0; i < customerCount; i++) {
							// getString turns an object element into its JSON text for the
							// CustomerInfo2 constructor.
							customers.add(new CustomerInfo2(customerArray.getString(i)));
						}
						
						setCustomers(customers);
					}
				}
			}
		}
		catch (JSONException e)
		{
			Logger.timeTraceArgs(new String[] {TAG,e.getMessage()});
		}
	}
	
	public List<CustomerInfo2> getCustomers() {
		return customers;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setCustomers(List<CustomerInfo2> customers) {
		this.customers = customers;
	}
}
