/*
 * Stand-in for the LMS (learning management system) server that a course reports to: HTTP on
 * 127.0.0.1 at the given port. GET answers the stored viewed state; POST takes a form
 * (state=..&complete=true|false for a checkpoint, exit=true at the end), stores the state and
 * prints what came: "checkpoint <state>", "completion <state>" or "exit".
 *
 *   java stubs/LmsServer.java 8765
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LmsServer {
    /** the stored viewed state, and what came by POST, in order */
    public volatile String state = "";
    public final List<String> received = new ArrayList<>();
    final HttpServer server;

    public LmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port()   { return server.getAddress().getPort(); }
    public void stop()  { server.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        String answer = state + "\n";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            if (form.containsKey("state"))
                state = form.get("state");
            String what = "true".equals(form.get("exit")) ? "exit"
                    : ("true".equals(form.get("complete")) ? "completion " : "checkpoint ") + state;
            synchronized (received) {
                received.add(what);
            }
            System.out.println(what);
            answer = "ok\n";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LmsServer lms = new LmsServer(Integer.parseInt(args[0]));
        System.out.println("LMS stand-in at http://127.0.0.1:" + lms.port() + "/");
    }
}
