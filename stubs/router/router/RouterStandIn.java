/*
 * Serves one HTTP/1.1 request per connection on a daemon thread bound to loopback. The request
 * path and query are decoded, then answer() runs under the object lock and sends the request
 * either to a challenge-response login that issues session ids or to a device service. The device
 * service returns the parsed device XML or rewrites a device's state element. Switch changes edit
 * the parsed document, so later list requests and state() see them. close() ends the accept loop.
 */
package router;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the home router's HTTP interface that BackgroundWorker talks to, on loopback:
 * login_sid.lua gives out challenges and session ids for one user and password, and
 * webservices/homeautoswitch.lua lists the devices of a devicelist file and switches them.
 * Plain HTTP, or HTTPS with router.p12 beside this file (a certificate for router.example,
 * also in router.pem). Start: RouterStandIn PORT USER PASSWORD DEVICEFILE [https]
 */
public class RouterStandIn implements Closeable {

    public static final String NO_SID = "0000000000000000";
    public static final String KEY_STORE = "stubs/router/router.p12";

    private final String user;
    private final String password;
    private final Document devices;
    private final Map<String, Element> switches = new HashMap<>();
    private final Set<String> challenges = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;

    public RouterStandIn(int port, String user, String password, File deviceFile, boolean https) throws Exception {
        this.user = user;
        this.password = password;
        devices = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(deviceFile);
        NodeList list = devices.getElementsByTagName("device");
        for (int i = 0; i < list.getLength(); i++) {
            Element device = (Element) list.item(i);
            NodeList state = device.getElementsByTagName("state");
            if (state.getLength() > 0) {
                // Only devices with a state child can be switched; the first state element under
                // each is kept, keyed by its identifier attribute.
                switches.put(device.getAttribute("identifier"), (Element) state.item(0));
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (https) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, "routerpass".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "routerpass".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            server = new ServerSocket(port, 50, loopback);
        }
        Thread thread = new Thread(this::serve, "router stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The state of the device's switch, "1" or "0", or null for an unknown AIN. */
    public synchronized String state(String ain) {
        Element state = switches.get(ain);
        return state == null ? null : state.getTextContent();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers are not needed
                }
                String[] answer = requestLine == null ? new String[] {"400 Bad Request", ""} : answer(requestLine.split(" ")[1]);
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.err.println("router stand-in: " + e);
                }
            }
        }
    }

    /** Status line and body for a request path; the worker's paths come without a leading "/". */
    private synchronized String[] answer(String target) throws Exception {
        String path = target.startsWith("/") ? target.substring(1) : target;
        Map<String, String> query = new HashMap<>();
        int mark = path.indexOf('?');
        if (mark >= 0) {
            for (String pair : path.substring(mark + 1).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            path = path.substring(0, mark);
        }
        if (path.equals("login_sid.lua")) {
            return new String[] {"200 OK", login(query)};
        }
        if (!path.equals("webservices/homeautoswitch.lua")) {
            return new String[] {"404 Not Found", ""};
        }
        if (!sessions.contains(query.get("sid"))) {
            return new String[] {"403 Forbidden", ""};
        }
        String command = String.valueOf(query.get("switchcmd"));
        if (command.equals("getdevicelistinfos")) {
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(devices), new StreamResult(xml));
            return new String[] {"200 OK", xml.toString()};
        }
        Element state = switches.get(query.get("ain"));
        if (state == null) {
            return new String[] {"404 Not Found", ""};
        }
        switch (command) {
            case "setswitchon":
                state.setTextContent("1");
                break;
            case "setswitchoff":
                state.setTextContent("0");
                break;
            case "setswitchtoggle":
                state.setTextContent("1".equals(state.getTextContent()) ? "0" : "1");
                break;
            default:
                return new String[] {"400 Bad Request", ""};
        }
        return new String[] {"200 OK", state.getTextContent() + "\n"};
    }

    private String login(Map<String, String> query) throws Exception {
        String sid = query.get("sid");
        String response = query.get("response");
        if (response != null) {
            int dash = response.indexOf('-');
            String challenge = dash < 0 ? "" : response.substring(0, dash);
            sid = NO_SID;
            // Each challenge works once: remove() uses it up even when the user or hash is wrong,
            // and a failed response yields NO_SID.
            if (challenges.remove(challenge) && user.equals(query.get("username"))
                    && response.equals(challenge + "-" + md5(challenge + "-" + password))) {
                sid = hex(8);
                sessions.add(sid);
            }
        } else if (!sessions.contains(sid)) {
            sid = NO_SID;
        }
        String challenge = hex(4);
        challenges.add(challenge);
        // BlockTime is fixed at 0 here, so repeated failed logins are never delayed.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SessionInfo><SID>" + sid + "</SID><Challenge>" + challenge
                + "</Challenge><BlockTime>0</BlockTime></SessionInfo>";
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_16LE))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String hex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", random.nextInt(256)));
        }
        return hex.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        RouterStandIn router = new RouterStandIn(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
                args.length > 4 && args[4].equals("https"));
        System.out.println("router stand-in on 127.0.0.1:" + router.getPort());
        Thread.currentThread().join();
    }
}
