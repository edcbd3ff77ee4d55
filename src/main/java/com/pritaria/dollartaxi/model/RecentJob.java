/*
 * Holds one of a customer's earlier pickup addresses with its id, name, phone, comments and
 * customer id. Being Serializable, a list of these travels in the "recent_jobs" extra to
 * ExistingCustomerActivity.
 */
package com.pritaria.dollartaxi.model;

import java.io.Serializable;

/**
 * One recent pickup address of a customer, from Client_GetRecentJobs; travels in intents.
 */
public class RecentJob implements Serializable {

    private String address;
    private String addressName;
    private String telephone;
    /**
     * Ids are text; JobsTest expects "21" as the first recent address of the rider whose only job
     * is completed.
     */
    private String addressID;
    private String comments;
    /**
     * Ties the address to its customer.
     */
    private String customerID;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAddressID() {
        return addressID;
    }

    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }
}
