/*
 * Stand-in for the taxi company's SOAP dispatch service (DispatchService.asmx), which can't be had
 * here. A small HTTP server on 127.0.0.1 that answers the five operations the app calls from its
 * own state (companies, customers and their pickup addresses, jobs), seeded from seed.txt beside
 * it. It also stands in for the dispatcher and the driver: GET /job?id=N&status=S&first=F&last=L
 * &lat=X&lon=Y moves a job on. Run: java stubs/dispatch/DispatchServer.java PORT [SEED]
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DispatchServer {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final HttpServer server;
    private final Path logo;
    private final List<String[]> companies = new ArrayList<>();
    private final List<String[]> customers = new ArrayList<>();
    private final List<String[]> addresses = new ArrayList<>();
    /** pkJob, pkCustomer, pkAddress, status, comments, first, last, driver latitude, longitude. */
    private final List<String[]> jobs = new ArrayList<>();
    private int nextJob = 5001;

    public DispatchServer(int port, Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            String[] row = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "company": companies.add(row); break;
                case "customer": customers.add(row); break;
                case "address": addresses.add(row); break;
                case "job": jobs.add(Arrays.copyOf(row, 9)); break;
                default: throw new IOException("Unknown seed record: " + line);
            }
        }
        logo = seed.resolveSibling("logo.png");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/logo.png")) {
                reply(exchange, 200, "image/png", Files.readAllBytes(logo));
            } else if (path.equals("/job")) {
                String row = moveJob(query(exchange.getRequestURI().getRawQuery()));
                reply(exchange, row == null ? 404 : 200, "text/xml", (row == null ? "No such job" : row).getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("POST")) {
                soap(exchange);
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void soap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS(ENV, "Body").item(0);
        Element operation = firstElement(body.getFirstChild());
        Map<String, String> params = new HashMap<>();
        for (Element p = firstElement(operation.getFirstChild()); p != null; p = firstElement(p.getNextSibling()))
            params.put(p.getLocalName(), "true".equals(p.getAttributeNS(XSI, "nil")) ? null : p.getTextContent());
        String op = operation.getLocalName();
        String envelope;
        int status = 200;
        try {
            envelope = "<" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>"
                    + escape(answer(op, params)) + "</" + op + "Result></" + op + "Response>";
        } catch (IllegalArgumentException e) {
            status = 500;
            envelope = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage())
                    + "</faultstring></soap:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + envelope + "</soap:Body></soap:Envelope>";
        reply(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The XML string that operation op returns for these parameters, from the current state; an
     * IllegalArgumentException is answered as a SOAP fault.
     */
    public synchronized String answer(String op, Map<String, String> params) {
        StringBuilder out = new StringBuilder("<NewDataSet>");
        switch (op) {
            case "GetCompanyInfo":
                String base = "http://127.0.0.1:" + port();
                for (String[] c : companies) {
                    if (c[0].equals(params.get("strCompanyName")))
                        out.append("<Table>").append(field("companyName", c[0]))
                                .append(field("WebServiceURL", base + "/webService/DispatchService.asmx"))
                                .append(field("companyLatitude", c[1])).append(field("companyLongitude", c[2]))
                                .append(field("companyLogoURL", base + "/logo.png"))
                                .append(field("contactNumber", c[3])).append("</Table>");
                }
                break;
            case "Client_GetCurrentJob":
                String[] latest = null;
                String[] customer = find(customers, 1, params.get("telephone"));
                for (String[] job : jobs) {
                    if (customer != null && job[1].equals(customer[0]))
                        latest = job;
                }
                if (latest != null)
                    out.append(jobRow(latest));
                break;
            case "Client_GetRecentJobs":
                String[] caller = find(customers, 1, params.get("telephone"));
                for (String[] a : addresses) {
                    if (caller != null && a[1].equals(caller[0]))
                        out.append("<Results>").append(field("pkCustomer", caller[0])).append(field("fkAddress", a[0]))
                                .append(field("name", a[2])).append(field("address1", a[3]))
                                .append(field("telephone1", caller[1])).append(field("comments", a[6]))
                                .append("</Results>");
                }
                break;
            case "Client_RequestTaxi":
                String[] address = find(addresses, 0, params.get("intAddress"));
                if (address == null || !address[1].equals(params.get("pkCustomer")))
                    throw new IllegalArgumentException("No such pickup address for this customer");
                String[] job = {String.valueOf(nextJob++), address[1], address[0], "4", params.get("Comments"),
                        null, null, null, null};
                jobs.add(job);
                out.append(jobRow(job));
                break;
            case "Client_CancelTaxi":
                String[] cancelled = find(jobs, 0, params.get("intJob"));
                if (cancelled != null) {
                    cancelled[3] = "7";
                    out.append(field("Result", "Job " + cancelled[0] + " cancelled"));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
        return out.append("</NewDataSet>").toString();
    }

    /** The dispatcher's and driver's part: sets the given fields of job "id"; null for no such job. */
    public synchronized String moveJob(Map<String, String> params) {
        String[] job = find(jobs, 0, params.get("id"));
        if (job == null)
            return null;
        String[] keys = {null, null, null, "status", null, "first", "last", "lat", "lon"};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && params.containsKey(keys[i]))
                job[i] = params.get(keys[i]);
        }
        return jobRow(job);
    }

    private String jobRow(String[] job) {
        String[] address = find(addresses, 0, job[2]);
        String[] customer = find(customers, 0, job[1]);
        StringBuilder row = new StringBuilder("<Results>").append(field("pkJob", job[0]))
                .append(field("fkJobStatus", job[3])).append(field("address1", address[3]))
                .append(field("addressName", address[2])).append(field("telephone1", customer[1]))
                .append(field("addressLatitude", address[4])).append(field("addressLongitude", address[5]))
                .append(field("comments", job[4] == null ? "" : job[4]));
        if (job[5] != null)
            row.append(field("DriverFirstName", job[5])).append(field("DriverLastName", job[6] == null ? "" : job[6]))
                    .append(field("driverLatitude", job[7] == null ? "0" : job[7]))
                    .append(field("driverLongitude", job[8] == null ? "0" : job[8]));
        return row.append("</Results>").toString();
    }

    private static String[] find(List<String[]> rows, int column, String value) {
        for (String[] row : rows) {
            if (row[column].equals(value))
                return row;
        }
        return null;
    }

    private static String field(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // one request a connection: no client reuses a connection that the server has dropped
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/dispatch/seed.txt");
        DispatchServer server = new DispatchServer(port, seed);
        System.out.println("Dispatch stand-in on http://127.0.0.1:" + server.port() + "/webService/DispatchService.asmx");
    }
}
