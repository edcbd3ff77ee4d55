/*
 * Holds one company's name, service URL, map coordinates, logo and contact number, filled through
 * setters and read back through the matching getters without any checks or conversion.
 */
package com.pritaria.dollartaxi.model;

/**
 * One company row of the GetCompanyInfo reply.
 */
public class CModel {

    private String companyName;
    private String companyURL;
    /**
     * Coordinates are primitive doubles, so a company whose coordinates were never set reads as
     * 0.0 rather than null.
     */
    private double companyLatitude;
    private double companyLongitude;
    /**
     * Logo and URL stay plain strings; nothing here loads, parses or checks them.
     */
    private String companyLogo;
    private String contactNumber;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyURL() {
        return companyURL;
    }

    public void setCompanyURL(String companyURL) {
        this.companyURL = companyURL;
    }

    public double getCompanyLatitude() {
        return companyLatitude;
    }

    public void setCompanyLatitude(double companyLatitude) {
        this.companyLatitude = companyLatitude;
    }

    public double getCompanyLongitude() {
        return companyLongitude;
    }

    public void setCompanyLongitude(double companyLongitude) {
        this.companyLongitude = companyLongitude;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
