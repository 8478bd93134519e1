/*
 * Holds six values for one invite entry, set once in the constructor and only read back through
 * getters, with toString for logging. No field has a setter, so an instance does not change after
 * construction.
 */
package com.torrora.android.sdk.facebook.ui.item;

public class InviteItem {

    private String mainText;
    private String subText;
    /**
     * Boxed Integer, so mail and award may be null, and unboxing them into an int would throw.
     */
    private Integer mail;
    private Integer award;

    /**
     * The counts are kept as Strings exactly as passed; no parsing or range check happens here.
     */
    private String curNum;
    private String totalNum;

    public InviteItem(String mainText, String subText, Integer mail, Integer award, String curNum, String totalNum) {
        this.mainText = mainText;
        this.subText = subText;
        this.mail = mail;
        this.award = award;
        this.curNum = curNum;
        this.totalNum = totalNum;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSubText() {
        return subText;
    }

    public Integer getMail() {
        return mail;
    }

    public Integer getAward() {
        return award;
    }

    public String getCurNum() {
        return curNum;
    }

    public String getTotalNum() {
        return totalNum;
    }

    @Override
    public String toString() {
        // The labels main and sub differ from the field names mainText and subText.
        return "InviteItem{" +
                "main='" + mainText + '\'' +
                ", sub='" + subText + '\'' +
                ", mail=" + mail +
                ", award=" + award +
                ", curNum='" + curNum + '\'' +
                ", totalNum='" + totalNum + '\'' +
                '}';
    }
}
