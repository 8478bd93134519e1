/*
 * Carries the order a game hands to payment: the game's order id, goods id, subject, pay type and
 * an extras string, each a plain string with a getter and setter. Every field starts null until
 * set. Being Serializable, an order can travel in an Intent or Bundle.
 */
package com.torrora.android.sdk.bean;

import java.io.Serializable;

public class QGOrderInfo implements Serializable {

    private String productOrderId;
    private String extrasParams;
    private String payType;
    private String orderSubject;
    private String goodsId;

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }
}
