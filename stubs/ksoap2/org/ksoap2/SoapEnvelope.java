/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement of the
 * members the app calls. A SOAP envelope of one version; only SOAP 1.1 is written.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
