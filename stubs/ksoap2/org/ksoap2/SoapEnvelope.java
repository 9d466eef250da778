/*
 * Stand-in for the ksoap2 SOAP client, which no registry here serves. It holds only the members
 * that LocStarManager calls, and really writes, posts and reads SOAP 1.0 envelopes.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    /** Only VER10 is written, so the version is not kept. */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
