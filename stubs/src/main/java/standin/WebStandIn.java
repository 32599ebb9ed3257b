// Stand-in for the update site and Discord: one HTTP server on 127.0.0.1. GET answers the newest
// version, given at its start, as plain text; POST prints the body it gets and answers 204 as a
// Discord webhook does.
package standin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class WebStandIn {

    /**
     * Each request as "GET /path" or "POST /path body", in the order they came.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public WebStandIn(int port, String version) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            byte[] answer = version.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                request += " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
            requests.add(request);
            System.out.println(request);
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Usage: java -cp stubs.jar standin.WebStandIn PORT VERSION
     */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        WebStandIn web = new WebStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Web stand-in on http://127.0.0.1:" + web.getPort() + "/ answers version " + args[1]);
    }
}
