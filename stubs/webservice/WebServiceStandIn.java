/*
 * Stand-in for the app maker's web service, which cannot be had. It is a small JDK-only HTTP
 * server: each web method is a path (POST form-encoded name/value pairs), and
 * the answers are read from the data files beside this one (apps.json, adids.json).
 *
 * Run from the project root:  java stubs/webservice/WebServiceStandIn.java [port]
 * (default port 8765, the port of ClsComman.SERVICE_URL).
 *
 * Methods:
 *   getAPPList          AppID                      -> {"Message":"","Data":[apps from apps.json]}
 *   InsertDeviceID      DeviceID, DeviceType, AppID -> recorded, {"Message":"","Data":[]}
 *   InsertAppClick      ID, Type                    -> recorded, {"Message":"","Data":[]}
 *   getAdvertisementID  AppID                      -> {"Message":"","Data":[ids from adids.json]}
 * Any other method answers [{'Error':'Error'}].
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in web service: serves the app list and the ad ids from its data files and records
 * device registrations and click reports.
 */
public class WebServiceStandIn {

    public static final int DEFAULT_PORT = 8765;

    /** Data files, relative to the project root (the working directory of both the run and the tests). */
    private static final String DATA_DIR = "stubs/webservice/";

    private static final String ERROR = "[{'Error':'Error'}]";

    private static final Map<String, List<Map<String, String>>> records = new HashMap<String, List<Map<String, String>>>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Web service stand-in on http://127.0.0.1:" + port + "/");
    }

    /**
     * Starts a server on 127.0.0.1 at the given port (0 picks a free one) and clears what was
     * recorded before.
     */
    public static HttpServer start(int port) throws IOException {
        synchronized (records) {
            records.clear();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebServiceStandIn::handle);
        server.start();
        return server;
    }

    /**
     * The name/value pairs of each call to a recording method, oldest first.
     */
    public static List<Map<String, String>> received(String method) {
        synchronized (records) {
            List<Map<String, String>> calls = records.get(method);
            return calls == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(calls);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = parse(form);

        String answer;
        switch (method) {
            case "getAPPList":
                answer = "{\"Message\":\"\",\"Data\":" + readData("apps.json") + "}";
                break;
            case "getAdvertisementID":
                answer = "{\"Message\":\"\",\"Data\":" + readData("adids.json") + "}";
                break;
            case "InsertDeviceID":
            case "InsertAppClick":
                record(method, params);
                answer = "{\"Message\":\"\",\"Data\":[]}";
                break;
            default:
                answer = ERROR;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void record(String method, Map<String, String> params) {
        synchronized (records) {
            List<Map<String, String>> calls = records.get(method);
            if (calls == null) {
                calls = new ArrayList<Map<String, String>>();
                records.put(method, calls);
            }
            calls.add(params);
        }
        System.out.println(method + " " + params);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA_DIR + name)), StandardCharsets.UTF_8).trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
