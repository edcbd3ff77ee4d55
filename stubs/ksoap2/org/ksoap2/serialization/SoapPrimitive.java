/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement of the
 * members the app calls. A simple result value; toString() is its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
