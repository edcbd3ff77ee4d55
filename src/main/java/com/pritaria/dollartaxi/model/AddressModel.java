/*
 * Holds a pickup address's display name and its full address text; each is set through its setter
 * and read back unchanged.
 */
package com.pritaria.dollartaxi.model;

/**
 * A pickup address as the picker dialog lists it.
 */
public class AddressModel {

    private String addressName;
    private String address;

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
