/*
 * A stand-in for the RCCL guest-account API, for running the provider on this machine. It answers
 * the one call the provider makes, GET <any prefix>/guestAccounts/enriched/<id>: 200 with a small
 * JSON body when the AppKey header is the key given at start and Access-Token is the token stored
 * for that id, 401 for a missing or wrong key or token, 404 for anything else.
 *
 * Run: java stubs/RcclApi.java <port> <appKey> <accounts file>, the file holding id=token lines.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class RcclApi {

    private static final String PATH = "/guestAccounts/enriched/";

    public static void main(String[] args) throws IOException {
        String appKey = args[1];
        Properties tokens = new Properties();
        try (Reader reader = new FileReader(args[2])) {
            tokens.load(reader);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1);
            String token = tokens.getProperty(id);
            if (!"GET".equals(exchange.getRequestMethod()) || !path.endsWith(PATH + id)) {
                answer(exchange, 404, "");
            } else if (!appKey.equals(exchange.getRequestHeaders().getFirst("AppKey"))) {
                answer(exchange, 401, "");
            } else if (token == null) {
                answer(exchange, 404, "");
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("Access-Token"))) {
                answer(exchange, 401, "");
            } else {
                answer(exchange, 200, "{\"id\":\"" + id + "\"}");
            }
        });
        server.start();
        System.out.println("RCCL API stand-in listening on " + server.getAddress());
    }

    /**
     * Sends the status with the body, if any.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
