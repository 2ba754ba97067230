/*
 * Stand-in for the location service's address: the platform Geocoder's answer for a fix.
 */
package com.baidu.location;

/**
 * Copies a platform Geocoder address into fields, and lacks the library's city and country code
 * fields.
 */
public class Address {

    public final String country;
    public final String province;
    public final String city;
    public final String district;
    public final String street;
    public final String streetNumber;
    public final String address;

    Address(android.location.Address from) {
        country = from.getCountryName();
        province = from.getAdminArea();
        city = from.getLocality();
        district = from.getSubLocality();
        street = from.getThoroughfare();
        streetNumber = from.getSubThoroughfare();
        address = from.getMaxAddressLineIndex() >= 0 ? from.getAddressLine(0) : null;
    }
}
