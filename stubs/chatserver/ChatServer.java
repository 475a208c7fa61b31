/*
 * Stand-in for the chat server, which can't be had here: it takes the POST that
 * in.ioss.infinitechat.Network.Messaging sends to <base>chat/send_message, answers 200 when the
 * form holds contactId and message and 400 when either is missing, keeps and prints each message
 * it accepts, and answers 404 to any other path (so the app shows its placeholder pictures).
 * Run alone: java stubs/chatserver/ChatServer.java [port]   (default 8085, on 127.0.0.1)
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

    public final List<Map<String, String>> accepted = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        if (exchange.getRequestURI().getPath().endsWith("/chat/send_message") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            code = form.containsKey("contactId") && form.containsKey("message") ? 200 : 400;
            if (code == 200) {
                accepted.add(form);
                System.out.println("chat server: accepted " + form);
            }
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        ChatServer chatServer = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("chat server stand-in at " + chatServer.baseUrl());
    }
}
