/*
 * Stand-in for the web view, the separate program that renders the simulation state which
 * rover.util.WebLogger posts as {"grid":[...],"status":[...],"dim":[...]}. It renders nothing:
 * it listens on this machine (loopback) on the port given as its argument (3000 by default),
 * answers each POST with 200 and prints one line a post: the status and the grid's size.
 *
 * Start: java -cp "$(cat target/cp.txt)" stubs/WebViewStub.java [port]   (see the README)
 */

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            JSONObject post = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray rows = post.getJSONArray("grid").getJSONArray(0);
            String status = post.getJSONArray("status").getString(0).replaceAll("\\s+", " ").trim();
            System.out.println("grid " + rows.getJSONArray(0).length() + "x" + rows.length() + " | " + status);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Web view stand-in listening on http://127.0.0.1:" + port);
    }
}
