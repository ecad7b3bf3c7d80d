/*
 * Holds one customer's profile as strings and string lists, with a nested ReturnVisit holding a
 * time and a remark. The JSON constructor fills fields from snake_case keys, and every field is
 * also reachable through public fields and setters. CartCache reads getCustomerId, getTags and
 * getRemark to build its per-customer lookups.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class CustomerInfo2 implements Serializable {
	
	private static final String TAG = CustomerInfo2.class.getSimpleName();
	
	/**
	 * Time and remark of a return visit; each is null when the JSON object lacked that key.
	 */
	public static class ReturnVisit implements Serializable {

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String time;
		public String remark;
		
	}
	
	public CustomerInfo2() {
	}
	
	/**
	 * Each key is read only when isNull is false, which skips both absent keys and explicit JSON
	 * nulls and leaves the field null. On a JSONException, such as text that is not an object or a
	 * non-array value under liked_Prod or tags, the error is logged and the keys after it are left
	 * unread.
	 */
	public CustomerInfo2(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.isNull("id") == false) {
				setId(obj.getString("id"));
			}
			
			if (obj.isNull("contact_id") == false) {
				setContactId(obj.getString("contact_id"));
			}
			
			if (obj.isNull("customer_id") == false) {
				setCustomerId(obj.getString("customer_id"));
			}
			
			if (obj.isNull("name") == false) {
				setName(obj.getString("name"));
			}
			
			if (obj.isNull("gender") == false) {
				setGender(obj.getString("gender"));
			}
			
			if (obj.isNull("avator") == false) {
				setAvatar(obj.getString("avator"));
			}
			
			if (obj.isNull("level") == false) {
				setLevel(obj.getString("level"));
			}
			
			if (obj.isNull("points") == false) {
				setPoints(obj.getString("points"));
			}
			
			if (obj.isNull("remark") == false) {
				setRemark(obj.getString("remark"));
			}
			
			// An empty array leaves likedProducts null rather than an empty list, so callers see
			// null both for a missing key and for no entries.
			if (obj.isNull("liked_Prod") == false) {
				JSONArray array = obj.getJSONArray("liked_Prod");
				int size = array.length();
				if (size > 0) {
					List<String> products = new ArrayList<String>();
					for (int i = 0; i < size; i++) {
						products.add(array.getString(i));
					}
					setLikedProducts(products);
				}
			}
			
			// Same empty-array rule as liked_Prod; CartCache.putTagsFromCustomers copies this
			// list, so a customer without tags gets a null entry there.
			if (obj.isNull("tags") == false) {
				JSONArray array = obj.getJSONArray("tags");
				if (array != null) {
					int size = array.length();
					if (size > 0) {
						List<String> tags = new ArrayList<String>();
						for (int i = 0; i < size; i++) {
							tags.add(array.getString(i));
						}
						setTags(tags);
					}
				}
			}
			
			if (obj.isNull("card_no") == false) {
				setCardNo(obj.getString("card_no"));
			}
			
			if (obj.isNull("birthday") == false) {
				setBirthday(obj.getString("birthday"));
			}
			
			if (obj.isNull("mobile") == false) {
				setMobile(obj.getString("mobile"));
			}
			
			if (obj.isNull("last_buy_time") == false) {
				setLastBuyTime(obj.getString("last_buy_time"));
			}
			
			if (obj.isNull("last_buy_money") == false) {
				setLastBuyMoney(obj.getString("last_buy_money"));
			}
			
			if (obj.isNull("store_frequency") == false) {
				setStoreFrequency(obj.getString("store_frequency"));
			}
			
			if (obj.isNull("average_price") == false) {
				setAveragePrice(obj.getString("average_price"));
			}
			
			// A present return_visit object produces a ReturnVisit even when it holds neither time
			// nor remark; getJSONObject throws if the value is not an object.
			if (obj.isNull("return_visit") == false) {
				JSONObject rvobj = obj.getJSONObject("return_visit");
				ReturnVisit rv = new ReturnVisit();
				// These inner keys are checked with has, so unlike the outer keys a key holding
				// JSON null is not skipped here.
				if (rvobj.has("time")==true) {
					rv.setTime(rvobj.getString("time"));
				}
				
				if (rvobj.has("remark") == true) {
					rv.setRemark(rvobj.getString("remark"));
				}
				
				setReturnVisit(rv);
			}
		}catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	/**
	 * Fields are public and declared beside their accessors; some, such as lastBuyTime and
	 * lastBuyMoney, have only a setter and are read through the field.
	 */
	public String id = null;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public List<String> tags = null;
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	public ReturnVisit returnVisit = null;
	public void setReturnVisit(ReturnVisit returnVisit) {
		this.returnVisit = returnVisit;
	}
	
	public String customerId = null;
	public String getContactId() {
		return contactId;
	}
	
	public List<String> likedProducts = null;
	public void setLikedProducts(List<String> likedProducts) {
		this.likedProducts = likedProducts;
	}
	
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	public String contactId = null;
	public String getCustomerId() {
		return customerId;
	}
	
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	public String name = null;
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String gender;
	public String getGender() {
		return gender;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String avatar;
	public String getAvatar() {
		return avatar;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public String points;
	public String getPoints() {
		return points;
	}
	
	public void setLevel(String level) {
		this.level = level;
	}
	
	public String level;
	public String getRemark() {
		return remark;
	}
	
	public void setPoints(String points) {
		this.points = points;
	}
	
	public String remark;
	public List<String> getTags() {
		return tags;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String cardNo;
	public String getCardNo() {
		return cardNo;
	}
	
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	
	public String birthday;
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public String mobile;
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public String lastBuyTime;
	public String getStoreFrequency() {
		return storeFrequency;
	}
	public void setLastBuyTime(String time) {
		this.lastBuyTime = time;
	}
	
	public String lastBuyMoney;
	public String averagePrice;
	public String getAveragePrice() {
		return averagePrice;
	}	
	
	public void setLastBuyMoney(String money) {
		this.lastBuyMoney = money;
	}
	
	public ReturnVisit getReturnVisit() {
		return returnVisit;
	}
	
	public String storeFrequency;
	public void setStoreFrequency(String frequency) {
		this.storeFrequency = frequency;
	}
	
	/**
	 * Not filled by the JSON constructor; only setExtraNote or the public field sets it.
	 */
	public String extraNote;
	public String getExtraNote() {
		return extraNote;
	}
	
	public void setAveragePrice(String averagePrice) {
		this.averagePrice = averagePrice;
	}
	
	public List<String> getLikedProducts() {
		return likedProducts;
	}
	
	public void setExtraNote(String extraNote) {
		this.extraNote = extraNote;
	}
	
}
