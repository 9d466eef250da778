/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope): writes the envelope, POSTs
 * it to the URL and reads the reply's Body into bodyIn. An HTTP error, a SOAP fault or no server
 * throws an IOException.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = write((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int code = connection.getResponseCode();
        Element response;
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = element(factory.newDocumentBuilder().parse(in).getDocumentElement().getFirstChild());
            while (body != null && !"Body".equals(body.getLocalName())) {
                body = element(body.getNextSibling());
            }
            response = body == null ? null : element(body.getFirstChild());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("HTTP " + code + ": " + e.getMessage(), e);
        }
        // A fault or error here is a plain IOException carrying only the fault element's text,
        // whereas ksoap2 throws SoapFault, its IOException subclass, with the fault's parts kept
        // apart.
        if (response == null || "Fault".equals(response.getLocalName()) || code >= 400) {
            throw new IOException("HTTP " + code + " SOAP fault: " + (response == null ? "no body" : response.getTextContent()));
        }
        SoapObject result = new SoapObject(response.getNamespaceURI(), response.getLocalName());
        for (Element child = element(response.getFirstChild()); child != null; child = element(child.getNextSibling())) {
            // Each property value here is a plain String holding the child's whole text content,
            // with nested elements flattened into that text, whereas ksoap2 builds SoapPrimitive
            // or nested SoapObject values.
            result.addProperty(child.getLocalName(), child.getTextContent());
        }
        envelope.bodyIn = result;
    }

    private static String write(SoapObject body) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Header/><v:Body>");
        sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
        for (int i = 0; i < body.getPropertyCount(); i++) {
            String name = body.getPropertyName(i);
            Object value = body.getProperty(i);
            sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
        }
        sb.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The first element at or after node among its siblings. */
    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
