/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement of the
 * members the app calls. Writes the request as a SOAP 1.1 envelope and reads the reply's result.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the properties are qualified with the request's namespace. */
    public boolean dotNet;

    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    /** The text of the first child of the response element, or null when it has none. */
    public Object getResponse() {
        return response;
    }

    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
                .append("\"><soap:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(request.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (String[] property : request.properties) {
            if (property[1] == null)
                xml.append('<').append(property[0]).append(" xsi:nil=\"true\" />");
            else
                xml.append('<').append(property[0]).append('>').append(escape(property[1]))
                        .append("</").append(property[0]).append('>');
        }
        return xml.append("</").append(prefix).append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads a reply envelope; a SOAP fault is thrown as an IOException with its faultstring. */
    public void parse(InputStream in) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
            int event;
            do {
                event = xpp.next();
                if (event == XmlPullParser.END_DOCUMENT)
                    throw new IOException("No SOAP body in the reply");
            } while (!(event == XmlPullParser.START_TAG && xpp.getName().equals("Body") && ENV.equals(xpp.getNamespace())));
            xpp.nextTag();
            if (xpp.getName().equals("Fault") && ENV.equals(xpp.getNamespace())) {
                String fault = "SOAP fault";
                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("faultstring"))
                        fault = xpp.nextText();
                }
                throw new IOException(fault);
            }
            response = xpp.nextTag() == XmlPullParser.START_TAG ? new SoapPrimitive(xpp.nextText()) : null;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
