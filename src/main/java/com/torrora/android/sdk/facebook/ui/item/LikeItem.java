/*
 * Holds two texts and two int counters for one like entry, fixed at construction and read through
 * getters; toString formats them for logging.
 */
package com.torrora.android.sdk.facebook.ui.item;

public class LikeItem {

    private String mainText;
    private String subText;
    /**
     * Primitive ints, unlike the Integer fields of InviteItem, so these never hold null.
     */
    private int praise;
    private int unfinished;

    public LikeItem(String mainText, String subText, int praise, int unfinished) {
        this.mainText = mainText;
        this.subText = subText;
        this.praise = praise;
        this.unfinished = unfinished;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSubText() {
        return subText;
    }

    public int getPraise() {
        return praise;
    }

    public int getUnfinished() {
        return unfinished;
    }

    @Override
    public String toString() {
        // Prints unfinished under the shorter label unfini.
        return "LikeItem{" +
                "main='" + mainText + '\'' +
                ", sub='" + subText + '\'' +
                ", praise=" + praise +
                ", unfini=" + unfinished +
                '}';
    }

}
