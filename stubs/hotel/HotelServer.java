/*
 * Stand-in for the hotel's SOAP web service (LocStar/WebCustomerService/WebCustomerService), which
 * can't be had here. It answers keySetByTelEncryptZip, phoneOpen, batchPhoneOpen and uploadOpen
 * from its data file (hotel.properties beside it), and prints each request with its answer.
 * Start: java stubs/hotel/HotelServer.java PORT [DATA_FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class HotelServer {
    static final String PATH = "/LocStar/WebCustomerService/WebCustomerService";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Properties data = new Properties();

    HotelServer(String dataFile) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HotelServer hotel = new HotelServer(args.length > 1 ? args[1] : "stubs/hotel/hotel.properties");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, hotel::handle);
        server.start();
        System.out.println("HotelServer listening on 127.0.0.1:" + port + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element operation = element(factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
            Map<String, String> args = new TreeMap<>();
            for (Element arg = element(operation.getFirstChild()); arg != null; arg = element(arg.getNextSibling())) {
                args.put(arg.getLocalName(), arg.getTextContent());
            }
            String name = operation.getLocalName();
            String json = answer(name, args);
            System.out.println(name + " " + args + " -> " + json);
            body = "<ns2:" + name + "Response xmlns:ns2=\"" + operation.getNamespaceURI() + "\"><return>"
                    + escape(json) + "</return></ns2:" + name + "Response>";
        } catch (Exception e) {
            code = 500;
            body = "<S:Fault><faultcode>S:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></S:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>"
                + body + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The JSON string {"status":…,"message":…} that the operation answers. */
    String answer(String operation, Map<String, String> args) {
        switch (operation) {
            case "keySetByTelEncryptZip": {
                if (!knownHotel(args.get("arg0"))) return json(0, "酒店编号错误");
                String guest = "guest." + args.get("arg1") + ".";
                if (!data.containsKey(guest + "roomCode")) return json(0, "该手机号没有可用的钥匙");
                return json(1, key(guest));
            }
            case "phoneOpen":
                return upload(args.get("arg0"), args.get("arg4"));
            case "batchPhoneOpen":
                return upload(args.get("arg0"), args.get("arg1"));
            case "uploadOpen": {
                Matcher hotelId = Pattern.compile("\"hotelId\"\\s*:\\s*\"([^\"]*)\"").matcher(args.get("arg0"));
                return upload(hotelId.find() ? hotelId.group(1) : null, null);
            }
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    /** Accepts an upload for a known hotel (and, where given, a known room); handle prints it. */
    private String upload(String hotelId, String roomCode) {
        if (!knownHotel(hotelId)) return json(0, "酒店编号错误");
        if (roomCode != null && !roomCodes().contains(roomCode)) return json(0, "房间不存在");
        return json(1, "上传成功");
    }

    private Set<String> roomCodes() {
        Set<String> rooms = new HashSet<>();
        for (String name : data.stringPropertyNames()) {
            if (name.endsWith(".roomCode")) rooms.add(data.getProperty(name));
        }
        return rooms;
    }

    private boolean knownHotel(String hotelId) {
        return data.getProperty("hotelId").equals(hotelId);
    }

    /** The 364-character key: each field at its fixed width, device lists filled out to five. */
    private String key(String guest) {
        StringBuilder key = new StringBuilder();
        for (String field : new String[]{"header:4", "cardType:2", "flag:2", "data:32", "start:10", "end:10",
                "roomCode:8", "checkCode:4"}) {
            String[] nameWidth = field.split(":");
            key.append(fixed(data.getProperty(guest + nameWidth[0]), Integer.parseInt(nameWidth[1])));
        }
        devices(key, data.getProperty(guest + "door"), 1);
        key.append(fixed(data.getProperty(guest + "liftData"), 32));
        devices(key, data.getProperty(guest + "entrances"), 5);
        devices(key, data.getProperty(guest + "lifts"), 5);
        key.append(fixed(data.getProperty(guest + "roomName"), 16));
        key.append("00"); // two closing characters that the library does not read
        return key.toString();
    }

    /** Appends slots of name (10) and MAC (12), repeating the list to fill them. */
    private static void devices(StringBuilder key, String list, int slots) {
        String[] devices = list.split(";");
        for (int i = 0; i < slots; i++) {
            String[] nameMac = devices[i % devices.length].split(",");
            key.append(fixed(nameMac[0], 10)).append(fixed(nameMac[1], 12));
        }
    }

    private static String fixed(String value, int width) {
        if (value.length() > width) throw new IllegalArgumentException(value + " is longer than " + width);
        return String.format("%-" + width + "s", value);
    }

    private static String json(int status, String message) {
        return "{\"status\":" + status + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
