package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the parkapp.example server, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 (the app's URLs name no port) that serves the files of a folder and answers 404
 * for a file that is not there. Its key is the keystore that javax.net.ssl.trustStore names, made
 * by the build with keytool and self-signed for parkapp.example, so the app's side trusts it;
 * stubs/hosts maps the name to 127.0.0.1.
 */
public final class ParkServer implements AutoCloseable {
  private final HttpsServer server;

  public ParkServer(Path folder) throws Exception {
    Path root = folder.toAbsolutePath().normalize();
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      boolean found = file.startsWith(root) && Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
