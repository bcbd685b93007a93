// Stand-in for the update server, which is outside this program.
// Run as: java stubs/UpdateServer.java PORT JAR
// GET /launcher answers "<md5 of JAR>;http://localhost:PORT/launcher.jar", GET /launcher.jar sends JAR's bytes.
// It also takes absolute request URIs, so it serves as the HTTP proxy that proxy.ini names.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path jar = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/launcher", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] bytes = Files.readAllBytes(jar);
            if (exchange.getRequestURI().getPath().equals("/launcher")) {
                bytes = (md5(bytes) + ";http://localhost:" + port + "/launcher.jar").getBytes(StandardCharsets.UTF_8);
            } else if (!exchange.getRequestURI().getPath().equals("/launcher.jar")) {
                bytes = null;
            }
            send(exchange, bytes);
        });
        server.start();
        System.out.println("Update server listening on port " + port);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        exchange.close();
    }

    private static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
