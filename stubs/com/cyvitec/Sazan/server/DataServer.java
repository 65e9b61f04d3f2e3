// Stand-in for the data server that the app talks to (it hands devices their collection config, takes
// their archive files and upload notices, shows the registration form and lists the plugins). HTTPS on
// 127.0.0.1 with stubs/server/server.p12, whose chain ends at the app's assets/rootCA.crt. It records
// every request it receives; it answers only from the config and plugins stored in it.
package com.cyvitec.Sazan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DataServer {
    public static final String KEY_STORE = "stubs/server/server.p12";
    private static final char[] PASSWORD = "sazan".toCharArray();

    /** One request as received: method, path, decoded query and form parameters, and the body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        Request(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }
    }

    private final HttpsServer m_server;
    private final List<Request> m_received = new ArrayList<>();
    private String m_config = null;
    private final Map<String, String> m_pluginTitles = new LinkedHashMap<>();
    private final Map<String, String> m_pluginPages = new LinkedHashMap<>();

    private DataServer(HttpsServer server) {
        m_server = server;
    }

    /** Starts the server on 127.0.0.1, on a free port, with the key store at KEY_STORE (relative to the project). */
    public static DataServer start() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final DataServer dataServer = new DataServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dataServer.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return dataServer;
    }

    /** https://127.0.0.1:port, the base of every address below. */
    public String baseUrl() {
        return "https://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    /** The collection config handed to devices at /configs/api/config; none (404) until it is set. */
    public synchronized void setConfig(String config) {
        m_config = config;
    }

    /** Adds a plugin: its page is served at /plugins/files/N and linked, with its title, from /plugins/api/list. */
    public synchronized String addPlugin(String title, String page) {
        String path = "/plugins/files/" + m_pluginTitles.size();
        m_pluginTitles.put(path, title);
        m_pluginPages.put(path, "<html><head><title>" + title + "</title></head><body>" + page + "</body></html>");
        return baseUrl() + path;
    }

    /** The requests received so far on the path. */
    public synchronized List<Request> received(String path) {
        List<Request> requests = new ArrayList<>();
        for (Request request : m_received)
            if (request.path.equals(path))
                requests.add(request);
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded") || type == null && "POST".equals(method))
            params.putAll(parse(body.toString(StandardCharsets.UTF_8)));

        synchronized (this) {
            m_received.add(new Request(method, path, params, body.toByteArray()));
            switch (path) {
                case "/forms/api/form":
                    reply(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/forms/api/form\">"
                            + "<input type=\"hidden\" name=\"uid\" value=\"" + escape(params.get("uid")) + "\"/>"
                            + "<input type=\"submit\"/></form></body></html>");
                    return;
                case "/configs/api/config":
                    if (m_config == null)
                        reply(exchange, 404, "text/plain", "no config");
                    else
                        reply(exchange, 200, "application/json", m_config);
                    return;
                case "/userdata/api/dataCollected":
                    answerPost(exchange, method, params.containsKey("uid") && params.containsKey("data_collected"));
                    return;
                case "/userdata/api/archive":
                    answerPost(exchange, method, params.containsKey("uid") && params.containsKey("name") && body.size() > 0);
                    return;
                case "/plugins/api/list":
                    StringBuilder list = new StringBuilder("<html><head><title>Plugins</title></head><body><ul>");
                    for (Map.Entry<String, String> plugin : m_pluginTitles.entrySet())
                        list.append("<li><a href=\"").append(plugin.getKey()).append("\">").append(plugin.getValue()).append("</a></li>");
                    reply(exchange, 200, "text/html", list.append("</ul></body></html>").toString());
                    return;
                default:
                    if (m_pluginPages.containsKey(path))
                        reply(exchange, 200, "text/html", m_pluginPages.get(path));
                    else
                        reply(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private static void answerPost(HttpExchange exchange, String method, boolean complete) throws IOException {
        if (!"POST".equals(method))
            reply(exchange, 405, "text/plain", "POST only");
        else if (!complete)
            reply(exchange, 400, "text/plain", "incomplete");
        else
            reply(exchange, 200, "text/plain", "OK");
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
