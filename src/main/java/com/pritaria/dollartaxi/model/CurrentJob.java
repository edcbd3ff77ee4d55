/*
 * Holds one job's pickup address and name, the customer's name and phone, the job status, pickup
 * and driver coordinates, comments and id. Being Serializable, a list of these can ride in the
 * "current_job_info" intent extra that Utility.sendNotification and the start screen fill, and one
 * can ride in the "job_status" entry of the polling broadcast's bundle. The tests read the id, the
 * status and the driver's position back from those extras.
 */
package com.pritaria.dollartaxi.model;

import java.io.Serializable;

/**
 * A customer's job as the dispatch service reports it; travels in intents and broadcasts.
 */
public class CurrentJob implements Serializable {

    /**
     * Each field is a String or a double, so default Java serialization covers every one of them.
     */
    private String address;
    private String addressName;
    private String telephone;
    private String firstName;
    private String lastName;
    /**
     * Status is kept as text, while the preference current_job_status holds it as an int, e.g. 4
     * right after booking.
     */
    private String jobStatus;
    private double latitude;
    private double longitude;
    /**
     * Driver coordinates are separate from the pickup ones; JobsTest compares getDriverLatitude
     * exactly with the value the server moved the driver to, e.g. 40.712.
     */
    private double driverLatitude;
    private double driverLongitude;
    private String comments;
    /**
     * The id is text, e.g. "1002" for the seeded rider who already has a job.
     */
    private String jobID;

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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDriverLatitude() {
        return driverLatitude;
    }

    public void setDriverLatitude(double driverLatitude) {
        this.driverLatitude = driverLatitude;
    }

    public double getDriverLongitude() {
        return driverLongitude;
    }

    public void setDriverLongitude(double driverLongitude) {
        this.driverLongitude = driverLongitude;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }
}
