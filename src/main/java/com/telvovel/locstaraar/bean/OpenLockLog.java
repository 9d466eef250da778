/*
 * Plain data holder for one unlock record, with no parcelling or logic.
 */
package com.telvovel.locstaraar.bean;

public class OpenLockLog {
    public String roomId;
    public String openTime;
    public String cardType;
    public String cardNum;
}
