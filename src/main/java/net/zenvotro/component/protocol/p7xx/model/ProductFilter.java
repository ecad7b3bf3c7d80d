/*
 * Holds the criteria for a product query: keyword, category code and id set, price range, paging,
 * sort settings and a brand id set. addCategoryId and addBrandId create their sets on first use
 * and ignore null or empty ids. The sets can be cleared, or dropped back to null by reset.
 * copyFrom overwrites keyword, category code, prices, paging and both id sets with another
 * filter's values.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class ProductFilter {
	// 搜索的关键字
	private String keyword;
	
	// 分类CODE
	private String categoryCode;

	private Set<String> categoryIds;

	// 最高价
	private double maxPrice;

	//最低价
	private double minPrice;
	
	//分页第几页
	private int pageNo;
	
	//分页查找的纪录数
	private int pageSize;

	private String dealerId;
	
	private String orderType;
	private String sortField;
	private String sortOrder;
	private String searchText;
	private String brandId;

	private Set<String> brandIds;

	public String getBrandId() {
		return brandId;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getDealerId() {
		return dealerId;
	}

	/**
	 * A HashSet drops duplicates and keeps no order, so adding "a" twice stores it once, and
	 * iteration order is not insertion order.
	 */
	public void addBrandId(String brandId) {
		if (TextUtils.isEmpty(brandId) == false) {
			if (this.brandIds == null) {
				this.brandIds = new HashSet<String>();
			}

			this.brandIds.add(brandId);
		}
	}

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getKeyword() {
		return keyword;
	}

	public void addCategoryId(String categoryId) {
		if (TextUtils.isEmpty(categoryId) == false) {
			if (this.categoryIds == null) {
				this.categoryIds = new HashSet<String>();
			}

			this.categoryIds.add(categoryId);
		}
	}

	/**
	 * Clearing keeps the set object, so afterwards getBrandIds returns an empty set, not null;
	 * reset is what sets it to null.
	 */
	public void clearBrandIds() {
		if (this.brandIds != null) {
			this.brandIds.clear();
		}
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public Set<String> getBrandIds() {
		return brandIds;
	}

	/**
	 * Keyword, category code, paging and sort settings are left untouched; afterwards both id
	 * getters return null.
	 */
	public void reset() {
		this.brandIds = null;
		this.categoryIds = null;
		this.maxPrice = 0;
		this.minPrice = 0;
	}

	public void clearCategoryIds() {
		if (categoryIds != null) {
			this.categoryIds.clear();
		}
	}

	public Set<String> getCategoryIds() {
		return categoryIds;
	}

	public String getOrderType() {
		return orderType;
	}

	public double getMinPrice() {
		return minPrice;
	}

	public double getMaxPrice() {
		return maxPrice;
	}

	public String getCategoryCode() {
		return categoryCode;
	}
	
	public int getPageNo() {
		return pageNo;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public String getSortField() {
		return sortField;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * dealerId, orderType, sortField, sortOrder, searchText and brandId are not copied and keep
	 * this filter's values. A null argument changes nothing.
	 */
	public void copyFrom(ProductFilter otherFilter) {
		if (otherFilter != null) {
			this.setKeyword(otherFilter.getKeyword());
			this.setCategoryCode(otherFilter.getCategoryCode());
			this.setMaxPrice(otherFilter.getMaxPrice());
			this.setMinPrice(otherFilter.getMinPrice());
			this.setPageNo(otherFilter.getPageNo());
			this.setPageSize(otherFilter.getPageSize());
			
			// Ids are re-added one by one instead of sharing the other filter's set, so later
			// edits to either set don't reach the other. When the other set is null, this one ends
			// up empty, or stays null if it was never created.
			clearCategoryIds();
			if (otherFilter.getCategoryIds() != null) {
				for (String itemId : otherFilter.getCategoryIds()) {
					this.addCategoryId(itemId);
				}
				
			}

			clearBrandIds();
			if (otherFilter.getBrandIds() != null) {
				for (String brandId : otherFilter.getBrandIds()) {
					this.addBrandId(brandId);
				}
			}
		}
	}
}
