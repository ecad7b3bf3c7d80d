/*
 * Mutable holder that pairs a title and subtitle with a list of ProdInfo, filled only through
 * setters.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdInfo;

public class ProductCollection {

    private String title;
    private String subtitle;
    private List<ProdInfo> prodInfos;

    public String getTitle() {
        return title;
    }

    public void setProdInfos(List<ProdInfo> prodInfos) {
        this.prodInfos = prodInfos;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the list reference passed to setProdInfos, or null if that setter was never called.
     */
    public List<ProdInfo> getProdCollection() {
        return prodInfos;
    }
}
