/*
 * Stand-in for the location service's fix: coordinates and, when reverse geocoding found one,
 * the address. A failed fix has neither.
 */
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final Address address;

    BDLocation(double latitude, double longitude, Address address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public boolean hasAddr() {
        return address != null;
    }

    public String getCity() {
        return address == null ? null : address.city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }
}
