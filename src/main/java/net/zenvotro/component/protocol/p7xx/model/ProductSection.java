/*
 * Mutable holder for a titled product section with a subtitle, image URL, description and ProdInfo
 * list; every value starts null and changes only through its setter, with no parsing or
 * validation.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdInfo;

public class ProductSection {

    private String title;
    private String subtitle;
    private String imageUrl;
    private String description;
    private List<ProdInfo> products;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through getProducts.
     */
    public void setProducts(List<ProdInfo> prods) {
        this.products = prods;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<ProdInfo> getProducts() {
        return products;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
