// Stand-in for the release server, which cannot be had here. From a folder of web files and a
// sequence number it builds the signed release manifest that WebUpdates checks and serves it over
// HTTPS on localhost port 443 as /app/updates/latest.json, with each file at
// /app/updates/VERSION/PATH; anything else is 404. Files are read when asked for. Its signing key
// and TLS certificate (CN and SAN localhost) are in stubs/release-server.p12.
// Start it from the project root: java stubs/releaseserver/ReleaseServer.java FOLDER SEQUENCE
package releaseserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
  static final String APP_ID = "ir.melnovel.app";
  static final String PROTOCOL = "1";
  static final int NATIVE_CODE = 1;
  static final char[] PASSWORD = "release-server".toCharArray();

  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]), Long.parseLong(args[1]));
  }

  public static HttpsServer start(Path folder, long sequence) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Path.of("stubs/release-server.p12"))) {
      keys.load(input, PASSWORD);
    }
    List<Path> found;
    try (Stream<Path> walk = Files.walk(folder)) {
      found = walk.filter(Files::isRegularFile).sorted().toList();
    }
    Set<String> paths = new HashSet<>();
    StringBuilder files = new StringBuilder();
    StringBuilder listing = new StringBuilder();
    for (Path file : found) {
      String path = folder.relativize(file).toString().replace('\\', '/');
      byte[] data = Files.readAllBytes(file);
      String sha256 = hash(data);
      paths.add(path);
      files.append(files.length() == 0 ? "" : ",").append(String.format(
          "{\"path\":\"%s\",\"size\":%d,\"sha256\":\"%s\"}", path, data.length, sha256));
      listing.append(path).append('\n').append(sha256).append('\n');
    }
    // The version names the release by its files: each path with its hash.
    String version = hash(listing.toString().getBytes(StandardCharsets.UTF_8));
    byte[] payload = String.format(
        "{\"schema\":1,\"appId\":\"%s\",\"protocol\":\"%s\",\"nativeCode\":%d,\"version\":\"%s\",\"sequence\":%d,\"files\":[%s]}",
        APP_ID, PROTOCOL, NATIVE_CODE, version, sequence, files).getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign((PrivateKey) keys.getKey("release", PASSWORD));
    signer.update(payload);
    byte[] latest = String.format("{\"payload\":\"%s\",\"signature\":\"%s\"}",
        Base64.getEncoder().encodeToString(payload), Base64.getEncoder().encodeToString(signer.sign()))
        .getBytes(StandardCharsets.UTF_8);

    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    String releasePath = "/app/updates/" + version + "/";
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = null;
      if ("/app/updates/latest.json".equals(path)) body = latest;
      else if (path.startsWith(releasePath) && paths.contains(path.substring(releasePath.length())))
        body = Files.readAllBytes(folder.resolve(path.substring(releasePath.length())));
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  static String hash(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
    return hex.toString();
  }
}
