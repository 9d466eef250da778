/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope): the envelope LocStarManager
 * fills; dotNet is kept only as the flag that callers set.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }
}
