package net.zenvotro.component.protocol.p7xx.model;

/**
 * Plain holder of four strings with no parsing or checks; each field is null until its setter
 * runs. It implements neither Parcelable nor Serializable, so it cannot be put into an Intent as
 * it stands.
 */
public class PayInfo2 {

    private String text1;
    private String text2;
    private String text3;
    private String text4;

    /**
     * Gets text1.
     *
     * @return Value of text1.
     */
    public String getText1() {
        return this.text1;
    }

    /**
     * Sets new text1.
     *
     * @param text1 New value of text1.
     */
    public void setText1(String text1) {
        this.text1 = text1;
    }

    /**
     * Gets text2.
     *
     * @return Value of text2.
     */
    public String getText2() {
        return this.text2;
    }

    /**
     * Sets new text2.
     *
     * @param text2 New value of text2.
     */
    public void setText2(String text2) {
        this.text2 = text2;
    }

    /**
     * Gets text3.
     *
     * @return Value of text3.
     */
    public String getText3() {
        return this.text3;
    }

    /**
     * Sets new text3.
     *
     * @param text3 New value of text3.
     */
    public void setText3(String text3) {
        this.text3 = text3;
    }

    /**
     * Gets text4.
     *
     * @return Value of text4.
     */
    public String getText4() {
        return this.text4;
    }

    /**
     * Sets new text4.
     *
     * @param text4 New value of text4.
     */
    public void setText4(String text4) {
        this.text4 = text4;
    }
}
