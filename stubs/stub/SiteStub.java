package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the site's servers (the site and its mirrors, the two update hosts and the APK
 * host), which can't be had here. An HTTP file server on 127.0.0.1 at the JVM's http.proxyPort:
 * the app's fixed addresses reach it as a proxy, and it answers GET from a folder holding one
 * subfolder per host name (root/host/path); 404 for what is missing.
 */
public final class SiteStub {
    private static boolean started;

    /** Serves root from now on; starts the server once for this JVM. */
    public static synchronized void serve(File root) throws IOException {
        System.setProperty("stub.root", root.getAbsolutePath());
        if (started) return;
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
            server.createContext("/", exchange -> {
                URI uri = exchange.getRequestURI();   // absolute: the proxied request names its host
                File file = new File(new File(System.getProperty("stub.root"), String.valueOf(uri.getHost())),
                        String.valueOf(uri.getPath()));
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        } catch (BindException e) {
            // already serving: started by another test class loader in this JVM
        }
        started = true;
    }
}
