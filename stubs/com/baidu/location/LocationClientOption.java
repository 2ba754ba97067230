/*
 * Stand-in for the location service's options: whether GPS is used besides the network
 * provider, and whether a fix is reverse-geocoded into an address.
 */
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    boolean needAddress;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
