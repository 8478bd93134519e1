// Stand-in for the customer-service server (not reachable here): answers the queue check from its own queue, serves the pages and a head icon.
package com.qk.plugin.customservice.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class CustomServiceServer {
    private final HttpServer server;
    private final Set<String> queue = Collections.synchronizedSet(new HashSet<String>());

    public CustomServiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = new HashMap<String, String>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String uid = query.get("uid");
                byte[] body;
                int code = 200;
                if (path.equals("/open/checkPlayerIsUsing.php")) {
                    body = (uid == null || uid.isEmpty() ? "{\"msg\":\"uid is required\"}"
                            : "{\"data\":{\"isQueuing\":"
                            + (queue.contains(query.get("productCode") + "/" + uid) ? 1 : 0) + "}}").getBytes("UTF-8");
                } else if (path.endsWith(".html")) {
                    body = ("<html><body>" + path.substring(1, path.length() - 5) + " <a href=\"/chat.html\">chat</a></body></html>").getBytes("UTF-8");
                } else if (path.equals("/icon.png")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = icon.createGraphics();
                    g.setColor(new Color(0xFFFB8C00));
                    g.fillRect(0, 0, 64, 64);
                    g.dispose();
                    ImageIO.write(icon, "png", out);
                    body = out.toByteArray();
                } else {
                    code = 404;
                    body = "not found".getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(code, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void enqueue(String productCode, String uid) {
        queue.add(productCode + "/" + uid);
    }

    public void stop() {
        server.stop(0);
    }
}
