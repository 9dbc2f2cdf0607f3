/*
 * Mutable holder for a game's order parameters, which NB.pay copies field by field into the order
 * request. Every string defaults to "" and the three counts default to 0, so unset fields are sent
 * as "" or "0" rather than as null.
 */
package com.belsano.helper;

/**
 * 支付参数
 */
public class NBPayInfo {
    private String cpOrderId = "";
    private String goodsId = "";
    private String goodsName = "";
    private String goodsDesc = "";
    /**
     * Sent as a decimal string, so 600 goes out as "600".
     */
    private int orderAmount; // 单位分
    private String unitName = "";
    private int goodsNum;
    /**
     * Sent unchanged under the key goin_num.
     */
    private int goinNum;
    /**
     * Passed through as cp_extra without being read or changed.
     */
    private String cpExtra = "";

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getGoodsNum() {
        return goodsNum;
    }

    public void setGoodsNum(int goodsNum) {
        this.goodsNum = goodsNum;
    }

    public int getGoinNum() {
        return goinNum;
    }

    public void setGoinNum(int goinNum) {
        this.goinNum = goinNum;
    }

    public String getCpExtra() {
        return cpExtra;
    }

    public void setCpExtra(String cpExtra) {
        this.cpExtra = cpExtra;
    }

    /**
     * Dumps all nine fields in declaration order, for example for a log line. The values are
     * joined as they are, without quoting.
     */
    @Override
    public String toString() {
        return "NBPayInfo{cpOrderId=" + cpOrderId + ", goodsId=" + goodsId + ", goodsName=" + goodsName
                + ", goodsDesc=" + goodsDesc + ", orderAmount=" + orderAmount + ", unitName=" + unitName
                + ", goodsNum=" + goodsNum + ", goinNum=" + goinNum + ", cpExtra=" + cpExtra + "}";
    }
}
