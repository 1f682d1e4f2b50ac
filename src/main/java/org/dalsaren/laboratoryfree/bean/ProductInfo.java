/*
 * Mutable holder for one shop product, with plain getters and setters. Nothing here enforces the
 * moneyType rule, so a caller must check getMoneyType() before offering a purchase.
 */
package org.dalsaren.laboratoryfree.bean;

/**
 * A product of the shop list. Only moneyType 0 (paid in leaf coins) can be bought in the app.
 */
public class ProductInfo {

    private String productId;
    private String productName;
    private String productDes;
    private int moneyType;
    /**
     * productPrice and productReallyPrice are separate floats and nothing here relates them, so
     * any difference between them must be worked out by the caller.
     */
    private float productPrice;
    private float productReallyPrice;
    /**
     * A float stored as given, with no range check.
     */
    private float productScale;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDes() {
        return productDes;
    }

    public void setProductDes(String productDes) {
        this.productDes = productDes;
    }

    public int getMoneyType() {
        return moneyType;
    }

    public void setMoneyType(int moneyType) {
        this.moneyType = moneyType;
    }

    public float getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(float productPrice) {
        this.productPrice = productPrice;
    }

    public float getProductReallyPrice() {
        return productReallyPrice;
    }

    public void setProductReallyPrice(float productReallyPrice) {
        this.productReallyPrice = productReallyPrice;
    }

    public float getProductScale() {
        return productScale;
    }

    public void setProductScale(float productScale) {
        this.productScale = productScale;
    }
}
