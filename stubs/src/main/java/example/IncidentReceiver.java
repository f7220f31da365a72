/*
 * Stand-in for the REST endpoint the action posts to, for trying the plugin by hand: prints each
 * posted body and answers 201 with how many incidents the posted array held.
 */
package example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IncidentReceiver {

    /** Argument: the port to listen on. */
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            JsonNode incidents = mapper.readTree(exchange.getRequestBody());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + incidents);
            byte[] reply = ("Received " + incidents.size() + " incidents").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Listening on port " + args[0]);
    }
}
