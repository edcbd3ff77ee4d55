/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement of the
 * members the app calls. An HTTP header sent with a SOAP call.
 */
package org.ksoap2;

public class HeaderProperty {

    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
