/*
 * Wraps an unlock result, where isSuccess requires an exact, case-sensitive string match.
 */
package com.telvovel.locstaraar.bean;

public class OpenLockResultBean {
    public String result;
    public OpenLockLog log;

    public boolean isSuccess() {
        return result.equals("SEOCC");
    }
}
